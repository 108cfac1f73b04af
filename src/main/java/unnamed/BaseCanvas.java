/*
 * Abstract full-screen canvas whose paint first calls the subclass's render and then overlays the
 * left and right messages in red along the bottom edge. The visibility flags decide which messages
 * are drawn. font must be set before paint whenever either flag is true. onTick, onReset and the
 * key handlers are empty hooks for subclasses.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas {
	public Font font;

	public boolean leftVisible = false;
	public boolean rightVisible = false;

	public String leftMessage;
	public String rightMessage;
	public Display display;

	public void vibrate(int time) {
		// Nokia specific
		try {
			// Nokia startVibra takes an intensity from 0 to 100 and a duration in milliseconds,
			// and any exception is swallowed so the caller carries on.
			DeviceControl.startVibra(50, time);
		} catch (Exception e) {
		}
	}
	
	public void onTick(){
		
	}
	
	public abstract void render(Graphics g);
	
	public void paint(Graphics g) {
		render(g);
		drawMessages(g);
	}

	public void hideRight() {
		if (rightVisible)
			rightVisible = false;
	}

	public void setRightMessage(String message) {
		rightMessage = message;
	}

	public void showRight() {
		if (!rightVisible)
			rightVisible = true;
	}

	public void onReset(){
		
	}

	public void drawMessages(Graphics g) {
		// Resets the clip to the whole canvas, because render may have left a narrower clip that
		// would cut off the messages.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(255, 0, 0);
		
			if (leftVisible)
				g.drawString(leftMessage, 0, getHeight()
					- font.getHeight(), Graphics.TOP | Graphics.LEFT);
		// The x position right-aligns the text; e.g. width 128 and string width 40 give x 88.
		if (rightVisible)
			g.drawString(rightMessage,
					getWidth() - font.stringWidth(rightMessage), getHeight()
							- font.getHeight(), Graphics.TOP
							| Graphics.LEFT);
	}

	public void keyPressed(int keyCode) {}

	public void keyReleased(int keyCode) {}
}
