package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MusicPlayer{


	public int defaultLoops = 2;
	public int loops;
	public byte[] musicData;
	public Sound sound;

	public MusicPlayer(String string, int loops) {
		try {
			musicData = readResource(string + ".ott");
			sound = new Sound(musicData, Sound.FORMAT_TONE);
			// Sound is prepared with the same tone data passed to the constructor.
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

	public byte[] readResource(String s) {
		byte[] array = null;
		try {
			InputStream inputstream = this.getClass().getResourceAsStream(s);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			// Reads one byte at a time until read returns -1 at end of stream.
			int i = inputstream.read();
			while (i >= 0) {
				bytearrayoutputstream.write(i);
				i = inputstream.read();
			}
			inputstream.close();
			array = bytearrayoutputstream.toByteArray();
		} catch (Exception exception) {
			System.err.println("Failed to load music");
		}

		// Returns null if the resource is missing or unreadable.
		return array;
	}

}
