import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDP 2.0 sounds via MMAPI. Plays WAV effects from /res/.
 */
class MMSnd implements Snd {
    private Player cur;

    private Player make(String name) throws Exception {
        InputStream in = getClass().getResourceAsStream("/res/" + name);
        if (in == null) throw new Exception("missing /res/" + name);
        // Try "audio/x-wav" first; fall back to "audio/wav" with a fresh stream.
        try {
            return Manager.createPlayer(in, "audio/x-wav");
        } catch (Throwable firstTry) {
            try { in.close(); } catch (Throwable x) { }
            return Manager.createPlayer(
                    getClass().getResourceAsStream("/res/" + name), "audio/wav");
        }
    }

    /**
     * The previous player is closed first, so at most one player is held at a time.
     */
    public void play(String name) {
        try {
            replace(null);
            Player p = make(name);
            // cur is set before realize, so if realize, prefetch or start throws, the catch closes
            // this player too.
            cur = p;
            p.realize();
            p.prefetch();
            p.start();
        } catch (Throwable t) { replace(null); /* sound is optional */ }
    }

    /** Closes the current player and keeps p (or none) in its place. */
    private void replace(Player p) {
        Player old = cur; cur = p;
        if (old != null) { try { old.close(); } catch (Throwable x) { } }
    }

    /** Plays a tone and the given WAV, reporting per-step success. */
    public String diag(String name) {
        StringBuffer b = new StringBuffer();
        // MMAPI playTone takes a MIDI note, a duration in milliseconds and a volume from 0 to 100.
        try { Manager.playTone(76, 350, 100);
              b.append("tone=BEEP-played\n"); }
        catch (Throwable t) { b.append("tone=ERR ").append(t).append("\n"); }
        try {
            Player p = make(name);
            replace(p); // closed by the next cue, like play's
            p.realize(); p.prefetch(); p.start();
            // The duration is read right after start and is reported as the player returns it.
            b.append("wav=PLAYED ok (dur=").append(p.getDuration()).append(")");
        } catch (Throwable t) { replace(null); b.append("wav=ERR ").append(t); }
        return b.toString();
    }
}
