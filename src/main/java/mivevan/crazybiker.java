/*
 * MIDlet entry point. The constructor creates the GameCanvas and shows it, and the lifecycle
 * callbacks forward to the canvas; destroyApp saves progress before exit. The class also owns the
 * single MIDI Player: sound_play maps a sound id to a resource and loops some of them, while
 * sound_stop tears the player down. soundOn gates both methods, and soundPlaying keeps repeated
 * calls with the same id from restarting a track.
 */
package mivevan;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class crazybiker extends MIDlet
{
    private Display display;
    private GameCanvas gameCanvas;
    private Player player;
    /**
     * When false, sound_play creates no player and sound_stop does nothing.
     */
    boolean soundOn;
    /**
     * Id of the last requested sound; a request with a different id stops the current player
     * first.
     */
    private int currentSound;
    private boolean soundPlaying;
    
    public crazybiker() {
        this.soundOn = false;
        this.soundPlaying = false;
        this.display = Display.getDisplay(this);
        this.gameCanvas = new GameCanvas(this);
        this.display.setCurrent(this.gameCanvas);
    }
    
    public Display getDisplay() {
        return this.display;
    }
    
    public void startApp() {
        this.gameCanvas.showNotify();
    }
    
    public void pauseApp() {
        this.gameCanvas.hidden = true;
    }
    
    /**
     * Saves before clearing saveData, then stops sound and tells the platform the MIDlet has
     * ended.
     */
    public void destroyApp(final boolean unconditional) {
        this.gameCanvas.saveData.save();
        this.gameCanvas.saveData = null;
        this.sound_stop();
        this.notifyDestroyed();
    }
    
    /**
     * Id 7 loops gamePlay.mid, 10 plays levelcomplete.mid once, and 9 plays loss.mid once. Ids 2
     * to 6 fall through to 8 and loop menu.mid. Any other id creates no new player, and
     * setLoopCount(-1) loops indefinitely.
     */
    public void sound_play(final int currentSound) {
        try {
        if (this.currentSound != currentSound) {
            this.sound_stop();
            this.currentSound = currentSound;
        }
        // A request for the sound already playing returns here, so that track is not restarted.
        if (!this.soundOn || this.soundPlaying) {
            return;
        }
        switch (currentSound) {
            case 7: {
                try {
                    (this.player = Manager.createPlayer(new DataInputStream(this.getClass().getResourceAsStream("/gamePlay.mid")), "audio/midi")).setLoopCount(-1);
                    break;
                }
                catch (IOException ignored) {}
                catch (MediaException ignored) {}
                break;
            }
            case 10: {
                try {
                    this.player = Manager.createPlayer(new DataInputStream(this.getClass().getResourceAsStream("/levelcomplete.mid")), "audio/midi");
                    break;
                }
                catch (IOException ignored) {}
                catch (MediaException ignored) {}
                break;
            }
            case 9: {
                try {
                    this.player = Manager.createPlayer(new DataInputStream(this.getClass().getResourceAsStream("/loss.mid")), "audio/midi");
                    break;
                }
                catch (IOException ignored) {}
                catch (MediaException ignored) {}
                break;
            }
            case 2: {}
            case 3: {}
            case 4: {}
            case 5: {}
            case 6: {}
            case 8: {
                try {
                    (this.player = Manager.createPlayer(new DataInputStream(this.getClass().getResourceAsStream("/menu.mid")), "audio/midi")).setLoopCount(-1);
                    break;
                }
                catch (IOException ignored) {}
                catch (MediaException ignored) {}
                break;
            }
        }
        try {
            if (this.player != null) {
                // Blocks the calling thread for 750 ms before playback starts.
                Thread.sleep(750L);
                this.player.start();
                this.soundPlaying = true;
            }
        }
        catch (InterruptedException ignored) {
            return;
        }
        catch (MediaException ignored) {
            this.player.close();
            this.player = null;
        }
        }
        catch (Exception e) {
        }
    }
    
    public void sound_stop() {
        // soundPlaying is cleared before stopping, so the flag ends up false even if stop throws.
        if (this.player != null && this.soundOn && this.soundPlaying) {
            this.soundPlaying = false;
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
            catch (MediaException ex) {
                // On failure the player is still closed, and an alert that stays until dismissed
                // is shown before the display returns to the game canvas.
                this.player.close();
                this.player = null;
                final Alert alert = new Alert("sorry for intrruption", " in stopSound", null, null);
                alert.setTimeout(Alert.FOREVER);
                this.display.setCurrent(alert, this.gameCanvas);
                System.out.println("error" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }
}
