package unnamed;

import javax.microedition.media.Manager;

public class SoundPlayer {
	// the note of each sound: the first (the win) high, the next (the lose) two octaves lower
	private final int[] notes;

	public SoundPlayer(int sounds) {
		notes = new int[sounds];
		for (int i = 0; i < sounds; i++)
			notes[i] = 84 - 24 * i;
	}

	public void play(int sound) {
		try {
			// 300 ms at volume 80.
			Manager.playTone(notes[sound], 300, 80);
		} catch (Exception e) {
			// a phone without sound stays silent
		}
	}
}
