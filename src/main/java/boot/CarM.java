/*
 * Entry point: the constructor gets the Display, creates and shows the CarCanvas, whose thread
 * calls destroyApp when its loop ends, and reads the SiteURL property with a fallback. Pausing
 * opens the race menu and stops music.
 */
package boot;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;
import unnamed.CarGame;
import unnamed.MusicPlayer;

public class CarM
  extends MIDlet
{
  public static CarM instance;
  public static Display display;
  public static CarCanvas canvas;
  public static String url;

  public void startApp()
  {
  }

  public CarM()
  {
    Bootstrap.init(this);
    display = Display.getDisplay(this);
    canvas = new CarCanvas();
    display.setCurrent(canvas);
    // Set after the canvas starts its thread, which reads it only after its loop ends.
    instance = this;
    url = this.getAppProperty("SiteURL");

    if (url == null)
    {
      url = "http://site.example";
    }
  }

  public void pauseApp()
  {
    if (CarCanvas.state == 1)
    {
      CarGame.menuShown = true;
    }

    MusicPlayer.stop();
    this.notifyPaused();
  }

  public void destroyApp(boolean unconditional)
  {
    try
    {
      MusicPlayer.unloadTracks();
    }
    catch (Exception e)
    {
    }

    try
    {
      this.notifyDestroyed();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
