/*
 * Loads a Nokia tone resource named by the given name plus ".ott" into memory, wraps it in a
 * Sound, and plays it the requested number of times.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MusicPlayer{


	public int defaultLoops = 2;
	public int loops;
	public byte[] musicData;
	public Sound sound;

	public MusicPlayer(String name, int loops) {
		try {
			musicData = readResource(name + ".ott");
			sound = new Sound(musicData, Sound.FORMAT_TONE);
			sound.init(musicData, Sound.FORMAT_TONE);
			this.loops = loops;
			// -1 means loop forever, which the Sound API expresses as 0
			if(this.loops == -1){
				this.loops = 0;
			}
		} catch (Exception e) {
			// On failure sound stays null, and play and stop then do nothing.
			System.err.println("problem Playing music");
		}
	}
	
	public void stop(){
		if (sound != null) sound.stop();
	}
	
	public void play(){
		if (sound != null) sound.play(loops);
	}

	public byte[] readResource(String name) {
		byte[] data = null;
		try {
			// getResourceAsStream returns null for a missing resource, and the read below then
			// throws; that exception is caught.
			InputStream input = this.getClass().getResourceAsStream(name);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Copies the stream one byte at a time until read returns -1.
			int i = input.read();
			while (i >= 0) {
				output.write(i);
				i = input.read();
			}
			input.close();
			data = output.toByteArray();
		} catch (Exception e) {
			System.err.println("Failed to load music");
		}

		// Null whenever loading failed; the Sound creation in the constructor receives this value.
		return data;
	}

}
