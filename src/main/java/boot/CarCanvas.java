/*
 * Runs the game screen: the constructor starts a thread that shows splash images and then repaints
 * in a loop, while paint dispatches on the static state to the menu (0) or the race with its HUD
 * (1). Key and pointer handlers write pressed flags into the shared keys array, indexed by the
 * KEY_ constants. loadLevel builds a level in steps, redrawing the loading bar between them;
 * calling it again for the same level only resets the cars. Nearly all state is static and shared
 * with the other game classes.
 */
package boot;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Audio;
import unnamed.Bootstrap;
import unnamed.CarGame;
import unnamed.CarPhysics;
import unnamed.GameMenu;
import unnamed.GameScene;
import unnamed.HitArea;
import unnamed.Hud;
import unnamed.MusicPlayer;
import unnamed.TileMap;

public class CarCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Passed together to MusicPlayer.loadTracks, so entry i of trackCounts pairs with entry i of
   * trackNames.
   */
  public static String[] trackNames = { "intro", "win", "loose", "boom", "chpoint" };
  public static int[] trackCounts = { 10, 1, 1, 1, 1 };
  public static boolean nightLevel = false;
  public static Image splash;
  /**
   * -1 shows the first image centered on black, 0 and 1 show images centered on white, 2 shows an
   * image top-aligned on black, and 3 or more shows the loading bar.
   */
  public static int splashStep = -1;
  public static CarCanvas instance;
  /**
   * 0 selects the menu and 1 the race, in paint, updateGame and the input handlers.
   */
  public static int state = 0;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * While false, paint draws the splash or loading bar instead of the menu or race.
   */
  public static boolean ready = false;
  public static boolean carAnim = false;
  public static int flipAngle = 0;
  public static int mode = 0;
  public static int difficulty = 0;
  public static int level = 0;
  /**
   * The loading bar fills loadStep/loadSteps of its width.
   */
  public static int loadStep = 0;
  public static int loadSteps = 10;
  public static float scrollStep = 0.0F;
  /**
   * Starts at -1 so the first loadLevel call always takes the full build path.
   */
  public static int loadedLevel = -1;
  private boolean drawHud;
  public static boolean running = true;
  public static boolean[] keys = new boolean[7];
  public static int KEY_UP = 0;
  public static int KEY_DOWN = 1;
  public static int KEY_LEFT = 2;
  public static int KEY_RIGHT = 3;
  public static int KEY_FIRE = 4;
  public static int KEY_SOFT_LEFT = 5;
  public static int KEY_SOFT_RIGHT = 6;
  public static boolean firstCheat = false;
  public static boolean secondCheat = false;
  /**
   * Count how many keys of each sequence have matched in a row.
   */
  public static int firstCheatPos = 0;
  public static int secondCheatPos = 0;
  public static int[] firstCheatKeys = { KEY_NUM6, KEY_NUM6, KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM6 };
  public static int[] secondCheatKeys = { KEY_NUM6, KEY_NUM6, KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM6 };
  /**
   * Index in keys set by the last pointer press, or -1; the next press or a race-time release
   * clears that flag.
   */
  public static int pointerKey = -1;
  /**
   * Every area starts at -100 for position and size; hitAreaAt tests points against them.
   */
  public static HitArea[] hitAreas = null;
  /**
   * Set when a menu press lands in a hit area; some releases act only if it is set.
   */
  public boolean pointerDown;


  /**
   * Fills CarGame.checkpointDistances with 12 equal steps scaled by level. The factor
   * 28*(lvl+1)^2/(lvl+2)^2 is 7 for level 0 and about 12.44 for level 1, so higher levels get
   * larger steps.
   */
  private static final void initCheckpointDistances(int lvl)
  {
    CarGame.checkpointDistances = new int[12];
    // The arithmetic stays in float and truncates once at the end; for level 2 the factor is
    // 28*9/16 = 15.75 times the last gear's top speed.
    int step = (int)(CarGame.gearMaxSpeed[CarGame.gearMaxSpeed.length - 1] * 28.0F * (lvl + 1) * (lvl + 1) / (lvl + 2) / (lvl + 2));

    for (int index = 0; index < 12; index++)
    {
      // Index 0 is always zero, so CarGame.distance starts at 0 after a level load.
      CarGame.checkpointDistances[index] = step * index;
    }

    CarGame.distance = CarGame.checkpointDistances[0];
  }

  /**
   * Exceptions in the splash path are printed so one failed draw does not end the paint call.
   */
  public final void paint(Graphics g)
  {
    int color;
    if (ready)
    {
      switch (state)
      {
        case 0:
          GameMenu.update();
          GameMenu.paintMenu(g);
          return;

        case 1:
          // The simulation advances inside paint, so its rate follows the repaint loop in run.
          updateGame();
          GameScene.render(g);

          // While the pause menu is shown, Hud.update is skipped, so the HUD freezes but is still
          // drawn.
          if (mode == 1 && this.drawHud)
          {
            if (!CarGame.menuShown)
            {
              Hud.update();
            }

            Hud.drawPanel(g);
            Hud.render(g);
          }

          // Drawn after the scene and HUD, so it lies on top.
          CarGame.paint(g);
          break;

        default:
          break;
      }
    }
    else
    {
      // splash screens, then the loading bar
      try
      {
        if (splashStep >= 2)
        {
          color = 0;
        }
        else
        {
          color = -1;
        }

        // At -1 color would be -1, so this forces black behind the first image.
        if (splashStep == -1)
        {
          g.setColor(0);
        }
        else
        {
          g.setColor(color);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (splashStep < 2)
        {
          if (splash != null)
          {
            g.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
          }
        }
        else if (splashStep == 2)
        {
          if (splash != null)
          {
            g.drawImage(splash, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
          }
        }
        else
        {
          g.setColor(16777215);
          // Multiplying before dividing keeps precision: width 176 and step 5 of 10 give 156*5/10
          // = 78 pixels.
          g.fillRect(10, screenHeight - 30, (screenWidth - 20) * loadStep / loadSteps, 20);

          try
          {
            TileMap.drawText(g, 18, screenWidth / 2, screenHeight / 2, 5, CarGame.fontClip);
            TileMap.drawBytes(g, TileMap.toDigits(loadStep), screenWidth / 2, screenHeight / 2 + 20, 5, CarGame.fontClip, 0);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public final void run()
  {
    try
    {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();

      try
      {
        // Interrupts during these sleeps are ignored; the sequence simply continues.
        Thread.sleep(100L);
      }
      catch (Exception e)
      {
      }

      GameMenu.loadImages();
      int startScreen;

      // With the saved record, settings are loaded and the menu opens at screen 0; without it, at
      // screen 8, where keyPressed tracks the key sequences.
      if (TileMap.recordExists("LR3DG"))
      {
        TileMap.loadSettings();
        new MusicPlayer();
        MusicPlayer.loadTracks(trackNames, trackCounts);
        startScreen = 0;
      }
      else
      {
        new MusicPlayer();
        MusicPlayer.loadTracks(trackNames, trackCounts);
        startScreen = 8;
      }

      // Screens narrower than 176 pixels get TileMap.gap reduced by one.
      if (screenWidth < 176)
      {
        --TileMap.gap;
      }

      new CarGame();
      Hud.init();

      try
      {
        // The image loaded by the constructor stays up for three seconds with splashStep still -1.
        Thread.sleep(3000L);
      }
      catch (Exception e)
      {
      }

      try
      {
        splashStep = 0;

        // Shows /l0.png to /l2.png for three seconds each; splashStep ends at 3, the loading bar
        // phase.
        for (int index = 0; index < 3; ++index)
        {
          splash = Image.createImage("/l" + index + ".png");
          this.repaint();

          try
          {
            Thread.sleep(3000L);
          }
          catch (Exception e)
          {
          }

          ++splashStep;
        }

        // Drops the last image and requests collection before the menu loads its content.
        splash = null;
        System.gc();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      GameMenu.changeScreen(startScreen);
      // Set after the screen change, so paint never draws the menu before its screen is chosen.
      ready = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // serviceRepaints waits for the paint, so each pass is one frame; only the menu sleeps, so
    // races run as fast as painting allows.
    while (running)
    {
      this.repaint();
      this.serviceRepaints();

      if (state == 0)
      {
        try
        {
          Thread.sleep(25L);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    CarM.instance.destroyApp(false);
  }

  public CarCanvas()
  {
    Bootstrap.init(this);
    this.pointerDown = false;
    this.drawHud = true;
    instance = this;
    this.setFullScreenMode(true);

    try
    {
      splash = Image.createImage("/l.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    Thread thread = new Thread(this);
    thread.start();
    // Runs after the thread starts; until it does, hitAreas is null and hitAreaAt returns -1.
    initHitAreas();
  }

  public static void initHitAreas()
  {
    hitAreas = new HitArea[10];

    for (int index = 0; index < hitAreas.length; ++index)
    {
      hitAreas[index] = new HitArea(-100, -100, -100, -100);
    }
  }

  /**
   * Edges are excluded and the first match wins: for x 10 and width 20, only x from 11 to 29 hits.
   * The -100 placeholders never match, since x would need to be above -100 and below -200.
   */
  public static int hitAreaAt(int x, int y)
  {
    if (hitAreas == null)
    {
      return -1;
    }
    else
    {
      for (int index = 0; index < hitAreas.length; ++index)
      {
        if (x > hitAreas[index].x && x < hitAreas[index].x + hitAreas[index].width && y > hitAreas[index].y && y < hitAreas[index].y + hitAreas[index].height)
        {
          return index;
        }
      }

      return -1;
    }
  }

  /**
   * The negative code and the number key for a direction clear the same slot.
   */
  public void keyReleased(int key)
  {
    switch (key)
    {
      case -7:
        keys[KEY_SOFT_RIGHT] = false;
        break;

      case -6:
        keys[KEY_SOFT_LEFT] = false;
        break;

      case -5:
      case KEY_NUM5:
        keys[KEY_FIRE] = false;
        break;

      case -4:
      case KEY_NUM6:
        keys[KEY_RIGHT] = false;
        break;

      case -3:
      case KEY_NUM4:
        keys[KEY_LEFT] = false;
        break;

      case -2:
      case KEY_NUM8:
        keys[KEY_DOWN] = false;
        break;

      case -1:
      case KEY_NUM2:
        keys[KEY_UP] = false;
        break;
    }
  }

  public void keyPressed(int key)
  {
    // key sequences tracked on menu screen 8
    if (GameMenu.screen == 8)
    {
      // A mismatch resets to 0 without retesting the key: pressing 6, 6, 6 reaches 2, then the
      // third 6 fails against the expected 2 and does not start a new run.
      if (key == firstCheatKeys[firstCheatPos])
      {
        firstCheatPos++;

        if (firstCheatPos == firstCheatKeys.length)
        {
          firstCheatPos = 0;
          firstCheat = true;
        }
      }
      else
      {
        firstCheatPos = 0;
      }

      if (key == secondCheatKeys[secondCheatPos])
      {
        secondCheatPos++;

        if (secondCheatPos == secondCheatKeys.length)
        {
          secondCheatPos = 0;
          secondCheat = true;
        }
      }
      else
      {
        secondCheatPos = 0;
      }
    }

    // The number keys act alongside the negative codes.
    switch (key)
    {
      case -7:
        keys[KEY_SOFT_RIGHT] = true;

        // In a race the flag is cleared at once; the key only toggles the pause menu, which cannot
        // open during the countdown, and closing it zeroes lastFrameTime.
        if (state == 1)
        {
          keys[KEY_SOFT_RIGHT] = false;

          if (CarGame.menuShown)
          {
            CarGame.menuShown = false;
            CarGame.lastFrameTime = 0L;
          }
          else if (!CarGame.countingDown)
          {
            CarGame.menuShown = true;
          }
        }

        break;

      case -6:
        keys[KEY_SOFT_LEFT] = true;

        // Soft left with the pause menu open leaves the race for menu screen 0.
        if (state == 1 && CarGame.menuShown)
        {
          keys[KEY_SOFT_LEFT] = false;
          state = 0;
          GameMenu.changeScreen(0);
        }

        break;

      case -5:
      case KEY_NUM5:
        keys[KEY_FIRE] = true;
        break;

      case -4:
      case KEY_NUM6:
        keys[KEY_RIGHT] = true;
        break;

      case -3:
      case KEY_NUM4:
        keys[KEY_LEFT] = true;
        break;

      case -2:
      case KEY_NUM8:
        keys[KEY_DOWN] = true;
        break;

      case -1:
      case KEY_NUM2:
        keys[KEY_UP] = true;
        break;

      default:
        // 7 has no case of its own, so it is tested here to toggle the HUD.
        if (key == KEY_NUM7)
        {
          CarGame.showHud = !CarGame.showHud;
        }
    }
  }

  /**
   * CarGame.update returns the step that audio and physics then use; while the menu is shown
   * nothing advances, which pauses the race.
   */
  private static void updateGame()
  {
    if (!CarGame.menuShown)
    {
      scrollStep = CarGame.update();
      Audio.scroll(scrollStep);
      CarPhysics.step(scrollStep);
    }
  }

  /**
   * Opens the pause menu and stops music; showNotify restarts nothing, so play resumes only
   * through the menu.
   */
  public void hideNotify()
  {
    if (state == 1)
    {
      CarGame.menuShown = true;
    }

    MusicPlayer.stop();
  }

  public void showNotify()
  {
  }

  /**
   * The mode argument is applied only when the level is rebuilt; the shared tail resets the game
   * and starts a 5000 ms countdown at time scale 2.
   */
  public static final void loadLevel(int mode)
  {
    if (loadedLevel != level)
    {
      // Levels 2, 5, 6 and any above 9 are night levels.
      nightLevel = level == 2 || level == 5 || level == 6 || level > 9;
      // Clearing ready makes paint show the loading bar while the steps run.
      ready = false;
      loadStep = 0;
      loadSteps = 10;
      CarCanvas.mode = mode;
      GameScene.initGraphics();
      // Six advanceLoading calls follow, so the bar reaches 6 of 10 during the build.
      advanceLoading();
      GameScene.loadTextures(CarCanvas.mode);
      advanceLoading();
      GameScene.loadTrack(CarCanvas.mode);
      advanceLoading();
      advanceLoading();
      GameScene.resetScene();
      advanceLoading();
      GameScene.setupView();
      advanceLoading();
      initCheckpointDistances(level);
      GameScene.initSprites();
    }
    else
    {
      // same level again: only reset the cars
      for (int index = 0; index < CarPhysics.carCount; ++index)
      {
        CarPhysics.cars[index].resetPosition();
      }
    }

    CarGame.newLevel = true;
    GameScene.playerCar.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
    System.gc();
    CarGame.reset();
    CarGame.timeScale = 2.0F;
    CarGame.countdownEnd = System.currentTimeMillis() + 5000L;
    ready = true;
    CarGame.menuShown = false;
    CarGame.countingDown = true;
    // Recorded last, so the next call with the same level takes the reset path.
    loadedLevel = level;
    CarGame.countdownFrames = 0;
  }

  /**
   * Repaints and waits so the bar updates while the loading thread is busy, then requests
   * collection between steps.
   */
  public static final void advanceLoading()
  {
    ++loadStep;
    instance.repaint();
    instance.serviceRepaints();
    System.gc();
  }

  public void pointerPressed(int x, int y)
  {
    // Releases the key held by the previous press before a new one is chosen.
    if (pointerKey != -1)
    {
      keys[pointerKey] = false;
    }

    // The bottom bar scales with height: 25 pixels at 320, 18 at 240. Its middle third does
    // nothing.
    int barHeight = (25 * screenHeight) / 320;

    if (y > screenHeight - barHeight)
    {
      if (x < screenWidth / 3)
      {
        keys[KEY_SOFT_LEFT] = true;
        pointerKey = KEY_SOFT_LEFT;
        this.keyPressed(-6);
        return;
      }

      if (x > screenWidth - screenWidth / 3)
      {
        keys[KEY_SOFT_RIGHT] = true;
        pointerKey = KEY_SOFT_RIGHT;
        this.keyPressed(-7);
        return;
      }
    }
    else if (state == 1)
    {
      // The split follows the car: width 240 and posX 0 give center 110, so left needs x below 100
      // and right x above 110, within the band where y is between 190 and 260 at height 320. Above
      // the band is up, below is down, and anything else, such as x from 100 to 110 in the band,
      // is fire.
      int center = screenWidth / 2 + (int)(CarGame.posX * 50.0F) - 10;
      int upperEdge = (130 * screenHeight) / 320;
      int lowerEdge = (60 * screenHeight) / 320;
      int key;

      if (x < center - 10 && y > screenHeight - upperEdge && y < screenHeight - lowerEdge)
      {
        keys[KEY_LEFT] = true;
        key = KEY_LEFT;
      }
      else if (x > center && y > screenHeight - upperEdge && y < screenHeight - lowerEdge)
      {
        keys[KEY_RIGHT] = true;
        key = KEY_RIGHT;
      }
      else if (y < screenHeight - upperEdge)
      {
        keys[KEY_UP] = true;
        key = KEY_UP;
      }
      else if (y > screenHeight - lowerEdge)
      {
        keys[KEY_DOWN] = true;
        key = KEY_DOWN;
      }
      else
      {
        keys[KEY_FIRE] = true;
        key = KEY_FIRE;
      }

      pointerKey = key;
    }
    else
    {
      // In the menu a press only moves the cursor, except on screen 6; the action happens on
      // release.
      if (state == 0 && ready)
      {
        int area = hitAreaAt(x, y);

        if (area >= 0)
        {
          pointerDown = true;

          if (GameMenu.screen == 10 || GameMenu.screen == 11)
          {
            GameMenu.cursor = area;
          }
          else if (GameMenu.screen != 6)
          {
            GameMenu.cursor = area;
          }
        }
      }
    }
  }

  public void pointerReleased(int x, int y)
  {
    // Screens 10 and 11 select on release; on screen 6 areas 0 and 1 act as left and right;
    // elsewhere release confirms only on the cursor's area, and screens 6 and the rest need the
    // press to have started in an area.
    if (state == 0 && ready)
    {
      int area = hitAreaAt(x, y);

      if (area >= 0)
      {
        if (GameMenu.screen == 10 || GameMenu.screen == 11)
        {
          keys[KEY_FIRE] = true;
          pointerKey = KEY_FIRE;
          this.keyPressed(-5);
        }
        else if (GameMenu.screen == 6)
        {
          if (pointerDown)
          {
            if (area == 0)
            {
              keys[KEY_LEFT] = true;
              pointerKey = KEY_LEFT;
              this.keyPressed(-3);
            }
            else if (area == 1)
            {
              keys[KEY_RIGHT] = true;
              pointerKey = KEY_RIGHT;
              this.keyPressed(-4);
            }
          }
        }
        else if (GameMenu.cursor == area)
        {
          if (pointerDown)
          {
            keys[KEY_SOFT_LEFT] = true;
            pointerKey = KEY_SOFT_LEFT;
            this.keyPressed(-6);
          }
        }
      }

      pointerDown = false;
    }
    else
    {
      // During a race, releasing clears the held key.
      if (pointerKey != -1)
      {
        keys[pointerKey] = false;
        pointerKey = -1;
      }
    }
  }
}
