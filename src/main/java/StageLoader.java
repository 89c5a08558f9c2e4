/*
 * Loads a looping MIDI player for each slot in tunes from /res/tuneN.mid, and lets play and stop
 * switch it on and off. The playing flag is shared between them: play starts a tune only when the
 * first sound flag is on, nothing is playing yet and the slot loaded. stop halts every loaded
 * player. load must run before play, or every slot is still null and play does nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The music: a looping MIDI tune, playing while the Sound option is on.
public class StageLoader {

    public Player[] tunes = new Player[1];
    public boolean playing = false;

    public void load() {
        for (int i = 0; i < tunes.length; i++) {
            InputStream stream = null;
            try {
                stream = getClass().getResourceAsStream("/res/tune" + i + ".mid");
                tunes[i] = Manager.createPlayer(stream, "audio/midi");
                tunes[i].realize();
                // A loop count of -1 makes the player repeat the tune indefinitely.
                tunes[i].setLoopCount(-1);
            } catch (Throwable e) {
                // No sound device: the game goes on silent
                System.out.println("no music: " + e);
                try {
                    if (tunes[i] != null) {
                        tunes[i].close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Throwable closing) {
                    System.out.println("no music: " + closing);
                }
                // A null slot makes play return early, so a failed load leaves the game silent and
                // does not make it crash.
                tunes[i] = null;
            }
        }
    }

    public void play(int tune) {
        if (!PowerBabe.soundFlags[0] || playing || tunes[tune] == null) {
            return;
        }
        try {
            tunes[tune].start();
            // The flag is set only after start succeeds, so later play calls return at once until
            // stop clears it.
            playing = true;
        } catch (Throwable e) {
            System.out.println("no music: " + e);
            // A player that cannot start is closed and its slot is cleared, so later play calls
            // skip it.
            tunes[tune].close();
            tunes[tune] = null;
        }
    }

    public void stop() {
        if (!playing) {
            return;
        }
        // The flag is cleared before stopping, so playing is false even when a stop call fails.
        playing = false;
        for (int i = 0; i < tunes.length; i++) {
            try {
                if (tunes[i] != null) {
                    tunes[i].stop();
                }
            } catch (Throwable e) {
                System.out.println("no music: " + e);
            }
        }
    }
}
