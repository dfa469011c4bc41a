/*
 * Wraps one MMAPI Player for a sound resource of the jar. load() first closes any earlier player,
 * then creates and realizes a new one from the resource stream with the given MIME type. play(),
 * setVolume() and close() act on it only while it exists. A missing resource or a failed creation
 * leaves player null, so the later calls do nothing.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/** Plays one music file from the jar, looping; a file that cannot be played is logged and skipped. */
public class MidiPlayer {
    public String path;
    javax.microedition.media.Player player;
    int volume = 100;

    public MidiPlayer(String path, String mime, boolean loop) {
        load(path, mime, loop);
    }

    public void load(String path, String mime, boolean loop) {
        close();
        this.path = path;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                System.out.println("No music: " + path);
                return;
            }
            player = Manager.createPlayer(in, mime);
            player.realize();
            // -1 loops without end, and 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
        } catch (Exception e) {
            System.out.println("Cannot play " + path + ": " + e);
            player = null;
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // A player without a VolumeControl keeps its own level.
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            System.out.println("Cannot play " + path + ": " + e);
        }
    }

    public void close() {
        if (player != null) {
            player.close();
            // Clearing the field lets close() be called again, and makes play() do nothing until
            // the next load.
            player = null;
        }
    }
}
