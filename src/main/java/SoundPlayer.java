/*
 * Wraps one MMAPI Player built from a bundled resource named by a number, with ids below 100
 * loaded as MIDI and the rest as WAV. GameCanvas calls prepare before each start, which realizes
 * and prefetches the player and applies the shared volume, then starts it once or looped, and
 * release stops it and frees its resources.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private Player player;

    public SoundPlayer(int resourceId) throws Exception {
        String resourcePath = new StringBuffer().append("/a").append(resourceId).toString();
        // The class object of a String is used only to reach getResourceAsStream, so the path is
        // resolved from the root of the application's resources.
        InputStream audioStream = "".getClass().getResourceAsStream(resourcePath);

        String mimeType;
        if (resourceId < 100) {
            mimeType = "audio/midi";
        } else {
            mimeType = "audio/x-wav";
        }

        player = Manager.createPlayer(audioStream, mimeType);
    }

    public final boolean prepare() throws Exception {
        if (player == null) {
            return false;
        }
        player.realize();
        player.prefetch();

        VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");
        if (volCtrl != null) {
            volCtrl.setLevel(GameCanvas.volume);
        }
        return true;
    }

    public final void release() throws Exception {
        if (player == null) {
            return;
        }
        player.stop();
        player.deallocate();
    }

    public final boolean startLoop() throws Exception {
        // A count of 10000 repeats the clip enough times to act as continuous background play.
        player.setLoopCount(10000);
        player.start();
        return true;
    }

    public final boolean playOnce() throws Exception {
        player.setLoopCount(1);
        player.start();
        return true;
    }
}
