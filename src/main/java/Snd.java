/**
 * Plays named sound cues and returns a diagnostic string for a name.
 */
interface Snd {
	void play(String cue);
	String diag(String name);
}
