/*
 * Animates and draws one sprite whose frames lie side by side in one image, frame n starting at n
 * times frameWidth. Callers move it in eighth-pixel steps and call advance once per tick, which
 * walks either a frame range or, when playing is nonzero, the sequence bytes. draw places the
 * frame by camera offset and anchor, and skips it when it lies above the top or at or below
 * screenBottom.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite. tileX and tileY hold its position in pixels; fineX and fineY hold it in
 * eighths of a pixel, so fineX = tileX << 3.
 */
public class Sprite {

  public Image image;
  public int frame;
  public int fineX, fineY;
  public int offsetY;
  public int tileX, tileY;
  public int frameWidth, frameHeight;
  public int anchorFlags;
  public int columns;
  public int anchorX, anchorY;
  public int sequenceIndex; 
  public int sequenceEnd;
  public int delayCounter, frameDelay;
  public boolean visible, onScreen;
  public int direction, playMode;
  public byte[] frameData = null;
  public byte[] sequence;
  public int tick, playing, looping;
  public int speed;
  public int screenBottom;
  public int mirrored;

  public Sprite(Image image,int width,int height,int x,int y,int speed,int bottom) {
	  // Flags 6 put the anchor at the bottom centre of the frame.
	  anchorFlags = 6;
	  this.image = image;
	  tileX = x;
	  tileY = y;
	  offsetY = 0;
	  playing = 0;
	  sequenceIndex = 0;
	  sequenceEnd = 0;
	  delayCounter = 0;
	  direction = 0;
	  frameWidth = width;
	  frameHeight = height;
	  visible = true;
	  mirrored = 0;
	  updateFine();

	  columns = (image.getWidth() / frameWidth);

	  applyAnchor();
	  
	  tick = 0;
	  
	  looping = 1;
	  
	  this.speed = speed;
	  
	  screenBottom = bottom;
  }

  public void updateFine() {
    fineX = tileX << 3;
    fineY = tileY << 3;
  }

  public void applyAnchor() {
	  // Bits 0x10, 0x20 and 0x4 set x to left, right or centre, and bits 0x1, 0x2 and 0x8 set y to
	  // top, bottom or middle. Later checks win when bits clash, and 0 becomes top left.
	  if (anchorFlags == 0)	anchorFlags = 17;
	  	  	
	  if ((anchorFlags & 0x10) != 0) anchorX = 0;
	  if ((anchorFlags & 0x20) != 0) anchorX = frameWidth;
	  if ((anchorFlags & 0x4) != 0) anchorX = frameWidth / 2;
	  	  
	  if ((anchorFlags & 0x1) != 0) anchorY = 0;
	  if ((anchorFlags & 0x2) != 0) anchorY = frameHeight;
	  if ((anchorFlags & 0x8) != 0) anchorY = frameHeight / 2;	    	  
   
  }

  public void move(int offX,int offY) {	  
	  fineX+=offX;
	  fineY+=offY;
	  // tileX and tileY are recalculated from the fine position, rounding down by 8.
	  tileX = fineX >> 3;
	  tileY = fineY >> 3;
  }
  
  /**
   * The frame changes once every frameDelay + 1 calls, so a delay of 2 changes it on every third
   * call.
   */
  public void advance() {	  	  
	  if(playing == 0) { 
      if (delayCounter == frameDelay) {
    	  if(direction == 0) {
    		  frame++;
    	  } else {
    		  frame--;
    	  }
        // Past the end, mode 0 wraps to the first frame and mode 1 holds the last frame, hides the
        // sprite and sets looping. Mode 2 turns back, and mode 3 holds the last frame and sets
        // looping. Frames 2 to 4 in mode 2 run 2, 3, 4, 4, 3, 2, 2, 3.
        if (frame > sequenceEnd) {
        	if (playMode == 0) frame = sequenceIndex;
        	if (playMode == 1) { frame--; visible = false; looping = 1; }
        	if (playMode == 2) { frame--; direction = 1; }
        	if (playMode == 3) { frame--; looping = 1; }        	
        }
        if (frame < sequenceIndex) { frame++; direction = 0; }
        delayCounter = 0;
      }
	  else delayCounter++;	  
	  } else {
		  if (delayCounter == frameDelay) {
	    	  if(direction == 0) {
	    		  sequenceIndex++;
	    	  } else {
	    		  sequenceIndex--;
	    	  }
	    	  // The sequence walk uses the same modes, with the array length as its end.
	    	  if(sequenceIndex == sequence.length ) {
	        	if (playMode == 0) sequenceIndex = 0;
	        	if (playMode == 1) { sequenceIndex--; visible = false; looping = 1; }
	        	if (playMode == 2) { sequenceIndex--; direction = 1; }
	        	if (playMode == 3) { sequenceIndex--; looping = 1; }
	    	  	}
		    if (sequenceIndex < 0) { sequenceIndex++; direction = 0; }
			  frame = sequence[sequenceIndex];
		        delayCounter = 0;	    		      
		  }
		  else delayCounter++;		  		  
	  }
  }
  
  public void play(int start,int end,int delay) {
    sequenceIndex = start;
    sequenceEnd = end;
    frameDelay = delay;
    frame = sequenceIndex;
    delayCounter = 0;
    playMode = 0;
    playing = 0;
    looping = 0;
  }

  public void playMode(int start,int end,int delay,int mode) {
    sequenceIndex = start;
    sequenceEnd = end;
    frameDelay = delay;
    frame = sequenceIndex;
    delayCounter = 0;
    playMode = mode;
    direction = 0;
    if (playMode==1) { visible = true; }
    playing = 0;
    looping = 0;
  } 

  public void draw(Graphics g,int offX,int offY) {
    if (visible == true) {
      // With 16 by 16 frames, the default anchor of (8, 16) and zero offsets, a sprite at (100,
      // 50) is drawn from (92, 34).
      int x = tileX-offX-anchorX , y = (tileY-offsetY)-offY-anchorY;
      if (y+frameHeight <= 0 || y >= screenBottom) {
    	  onScreen = false;
    	  return;
      }
      onScreen = true;
      int clipStart = frame*frameWidth;
      g.setClip(x,y,frameWidth,frameHeight);    
      if(mirrored == 0) {
      g.drawImage(image,x-clipStart,y,Graphics.TOP | Graphics.LEFT);
      } else {
    	  DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    	  // In the flipped image, frame n starts at the image width minus its normal start minus
    	  // frameWidth. So frame 0 of a 64-pixel strip of 16-pixel frames is at 48.
    	  dg.drawImage(image,x-(image.getWidth()-clipStart-frameWidth),y,Graphics.TOP | Graphics.LEFT,DirectGraphics.FLIP_HORIZONTAL);
      }
    }
  }

}
