/*
 * Plays MIDI tracks through the media API. A low-priority background thread stops the requested
 * track and starts the queued one about every 50 ms. loadTracks builds one realized, prefetched
 * Player for each name that has a ".mid" resource. play and stop only record indexes under the
 * class lock, and run applies them while holding the same lock. Constructing the single instance
 * starts the thread; unloadTracks ends its loop and closes the players.
 */
package unnamed;

import boot.CarM;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable {

    private static final String[] mimeTypes = {"audio/midi"};
    private static final String[] fileExtensions = {".mid"};

    /**
     * An entry stays null when no resource exists for that name.
     */
    private static Player[] players;
    private static boolean[] loopFlags;
    private static int playerCount;
    private static int playingIndex;
    /**
     * Track to start on the next pass, or -1 for none.
     */
    private static int pendingIndex;
    /**
     * Track to stop and rewind on the next pass, or -1 for none.
     */
    private static int activeIndex;
    /**
     * Starts are spaced at least 200 ms apart.
     */
    private static long nextStartTime;
    private static boolean running = false;
    private static boolean paused = false;
    /**
     * Set after a failed start; from then on, each stop also deallocates every player.
     */
    private static boolean needsReset = false;
    public static Thread thread;
    private static MusicPlayer instance;

    public MusicPlayer() {
        pendingIndex = -1;
        activeIndex = -1;
        running = true;
        paused = false;
        instance = this;
        thread = new Thread(instance);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * loops must have at least as many entries as names; each value goes to setLoopCount, and
     * loopFlags is true only when it is above 1.
     */
    public static final void loadTracks(String[] names, int[] loops) {
        playerCount = names.length;
        players = new Player[playerCount];
        loopFlags = new boolean[playerCount];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < playerCount; i++) {
            sb.append(names[i]);
            // The name length is kept so the extension can be cut off again after the resource
            // check.
            int baseLen = sb.length();
            for (int ext = 0; ext < 1; ext++) {
                sb.append(fileExtensions[ext]);
                if (TileMap.resourceExists(sb.toString())) {
                    try {
                        players[i] = Manager.createPlayer(TileMap.openResource(sb.toString()), mimeTypes[ext]);
                        players[i].realize();
                        players[i].prefetch();
                        players[i].realize();
                        players[i].setLoopCount(loops[i]);
                        loopFlags[i] = loops[i] > 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sb.setLength(baseLen);
            }
            sb.setLength(0);
        }
        System.gc();
        // With no track playing, the first play queues its track and leaves nothing to stop.
        playingIndex = -1;
        applyVolume();
    }

    public static final void unloadTracks() {
        running = false;
        paused = false;
        for (int i = 0; i < playerCount; i++) {
            try {
                players[i].close();
                players[i] = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    /**
     * Requests are dropped while volume is 0. Otherwise the current track is marked for stopping
     * and the new one is queued for run.
     */
    public static final synchronized void play(int index) {
        if (GameMenu.volume > 0) {
            setActiveIndex(playingIndex);
            pendingIndex = index;
        }
    }

    private static final void startPending() {
        if (pendingIndex != -1 && nextStartTime < System.currentTimeMillis()) {
            try {
                players[pendingIndex].start();
            } catch (Exception e) {
                e.printStackTrace();
                // After a failed start, every player is deallocated and the start is tried once
                // more.
                for (int i = 0; i < playerCount; i++) {
                    try {
                        players[i].deallocate();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                Thread.yield();
                try {
                    players[pendingIndex].start();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                needsReset = true;
            }
            // The timer and playingIndex advance even if the retry failed.
            nextStartTime = System.currentTimeMillis() + 200L;
            playingIndex = pendingIndex;
            pendingIndex = -1;
        }
    }

    private static void setActiveIndex(int index) {
        activeIndex = index;
    }

    public static final synchronized void stop() {
        setActiveIndex(playingIndex);
    }

    private static final void stopActive() {
        if (activeIndex != -1) {
            try {
                players[activeIndex].stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Rewinding means a later start plays the track from the beginning.
                players[activeIndex].setMediaTime(0L);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (needsReset) {
                for (int i = 0; i < playerCount; i++) {
                    try {
                        players[i].deallocate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            activeIndex = -1;
            playingIndex = -1;
        }
    }

    public final void run() {
        while (running) {
            // While volume is 0, queued requests wait and are applied once volume rises.
            if (GameMenu.volume != 0) {
                // play() and stop() wait until this pass has stopped and started its tracks.
                synchronized (MusicPlayer.class) {
                    stopActive();
                    if (!paused) {
                        startPending();
                    }
                }
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Thread.yield();
        }
    }

    public static final void applyVolume() {
        for (int i = 0; i < playerCount; i++) {
            try {
                VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
                // VolumeControl levels run from 0 to 100, so the menu value is scaled by 10; for
                // example, 5 gives 50.
                vc.setLevel(GameMenu.volume * 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final void vibrate() {
        if (GameMenu.soundEnabled) {
            try {
                // Vibrates for 500 ms; any failure is ignored.
                Display.getDisplay(CarM.instance).vibrate(500);
            } catch (Exception e) {
            }
        }
    }

}
