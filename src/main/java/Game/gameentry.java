/*
 * Starts the application as a MIDlet. Construction loads the shared text table into the static
 * strings array. The first start opens the menu on the display, with this object as the quit
 * handler. Quitting runs destroyApp, tells the platform the MIDlet is done and clears the static
 * instance.
 */
package Game;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMenu;
import unnamed.Quittable;

public class gameentry extends MIDlet implements Quittable {
	public static gameentry instance = null;
	
	public GameMenu menu = new GameMenu();

	private static Display display;
	public static String[] strings;
	
	public boolean started = false;

	public gameentry() {
		instance = this;

		try {
			strings = loadStrings("/Game/Strings.txt");
		} catch(Exception e) {
			System.err.println("Failed to load Strings");
		}
		
	}

	public void startApp() {
		// startApp runs again after a pause, and the started flag keeps the menu from being opened
		// twice.
		if(started == false) {
			display = Display.getDisplay(this);
			menu.open(display,this);
			started = true;
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

	}
	
	public static void destroy() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;		
	}

	public void quit() {
		destroy();
		
	}

	public static String[] loadStrings(String instrings ) throws Exception {

		String[] outstrings = null;
		int len = 0;
		int out = -1;
		char[] chars = new char[1024];
		int inp, pinp;

		pinp = 0;
		System.gc();
		InputStream input = instrings.getClass().getResourceAsStream(instrings);
		while ((inp = input.read ()) != -1) {
			// end of line reached
			if (pinp == '#') {
				if (inp == '\n') {
					System.gc();
					if (out == -1) {
						outstrings = new String[Integer.parseInt(new String(chars,0,len-1))];
					} else {
						outstrings[out] = new String(chars,0,len-1);
					}
					len = 0;
					out++;
				} else if (inp == '#') {
					// A second '#' right after a '#' is dropped and clears pinp, so '##' keeps one
					// '#' in the text instead of ending the line.
					inp = 0;
				}
			} else {
				// other characters set
				chars[len] = (char)inp;
				len++;
			}
			// save previous character to test for line end
			pinp = inp;
		}
		input.close();
		return outstrings;

	}
}
