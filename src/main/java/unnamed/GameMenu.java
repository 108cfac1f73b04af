/*
 * Runs the menu canvas as a state machine: 6 is the logo splash, 0 the main menu, 1 and 5
 * scrolling text pages, 2 the high score, 3 the options, 4 the rolling credits, and 10 a slide
 * that ends in state 0. A timer task every 60 ms advances the animations, blinks the selected row
 * and repaints. keyPressed changes state and render draws the current one. Text comes from
 * gameentry.strings by index. The high score, the level and the music and sound switches persist
 * as four ints in one record.
 */
package unnamed;

import Game.gameentry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameMenu extends BaseCanvas implements Startable {
	
	public MusicPlayer musicPlayer;
	public int musicOn = 1;
	public int soundOn = 1;

	public int state, tick;
	public int screenWidth, screenHeight;
	public int centerX, centerY;
	public Transition transition = new Transition(this);	
	public Image titleImage, logoImage, webImage, fontImage;

	private int logoY;
	
	public Timer timer;
	
	private int menuIndex;
	public int highScore;
	public int highLevel;
	public boolean painting = false;

	/**
	 * Row that render leaves out. The timer sets it to menuIndex while tick, which cycles from 0
	 * to 3, is 2 or 3, and to 10 otherwise, which matches no row. So the current row is hidden and
	 * shown for 120 ms each.
	 */
	public int selected;
	public Quittable quitHandler;
	
	public RecordStore storage;

    /**
     * Left edge in pixels of each glyph within fontImage. Glyph gc spans from entry gc to entry
     * gc+1, so 'B', glyph 1, is 17 - 9 = 8 pixels wide.
     */
    public static int[] glyphOffsets = {
	    	   0,  9, 17, 25,
	          33, 40, 47, 55,
	          63, 67, 75, 84,
	          91,100,108,116,
	         123,131,140,147,
	         155,163,172,183, 
	         192,202,209,218,
	         222,227,232,236,
	         242,249,256,265,
	         272,279,286,293,
	         300,307
    };

    
    public String[] creditsLines = new String[] {
    		"CREDITS","",
    		"PROGRAMMED BY","SAM CARTER","ALEX MORROW","",
    		"ART BY","JO BRENNAN","",
    		"MUSIC","CHRIS WALDEN","",
    		"SPECIAL THANKS","","PAT ELLERY","ROBIN HALE"
    	};
	    
	    
	    public int creditsOffset; 
	    /**
	     * In state 4 this is the first credits line to draw. In states 1 and 5 it is the pixel
	     * scroll offset of the text page.
	     */
	    public int creditsIndex = 0;
	    public int creditsLineCount = 6;	    
	                      
	public GameMenu() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		screenWidth = getWidth();
		screenHeight = getHeight();
		highScore = 0;
		highLevel = 0;
		loadSettings();
		musicPlayer = new MusicPlayer("/Game/music",-1);
		try {
			titleImage = Image.createImage("/Game/title.png");
			logoImage = Image.createImage("/Game/logo.png");
			webImage = Image.createImage("/Game/web.png");
			fontImage = Image.createImage("/Game/font.png");
		} catch(IOException ioe)  {
			System.err.println("Failed to load Title");
		}
	}
	
	public void softKey() {

	}

	public void goBack()  {
		  
		// Right soft key: the text pages and the high score go back to the main menu, the options
		// save the switches first, and the credits go back to the options.
		if(state == 1 || state == 2|| state == 5) {
		    state = 0; 
		    hideRight();           
		} else if(state ==3) {
			menuIndex=0;
		    state = 0;			
		    saveSettings();
			hideRight(); 		
		} else if(state == 4) {
		    state = 3; 
		}
	}
	
	/**
	 * Fills the background and then draws the current state. States 6, 4, 1, 5 and 2 return early,
	 * while state 0 also reaches the white flash overlay at the end.
	 */
	public void render(Graphics g) {
	    
		int dist = 12;
		painting = true;

		g.setFont(font);

		g.setColor(145,189,183);
	    g.fillRect(0, 0, getWidth(), getHeight()+20);

	    g.setColor(0,0,0);

	    if(state == 6) {
		    g.setColor(255,255,255);
		    g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(255,255,255);
		    if(logoImage != null) {
				g.drawImage(logoImage, centerX, logoY, Graphics.HCENTER | Graphics.VCENTER);				
				// The web image appears only once the logo has risen to the centre.
				if(logoY <= centerY) {
					g.drawImage(webImage, centerX, screenHeight-10, Graphics.HCENTER | Graphics.VCENTER);
				}
		    }

		    painting = false;
	    	return;
	    }
		
		if(state == 4) {
		    g.setColor(145,189,183);
			g.setClip(0, 0,screenWidth,screenHeight);
			g.setColor(0, 0, 0);
			creditsLineCount = creditsLines.length; 
			// Restarts after the last line has scrolled off the top. For the 16 lines with a
			// 12-pixel font on a 208-pixel screen, that is once the offset passes 16*12+208 = 400.
			if( creditsOffset > (creditsLineCount * g.getFont().getHeight() + getHeight()) ) {
				creditsOffset = 0;
			}

			for(int j=0;j<creditsLineCount;j++) {
				int vpos = (j*g.getFont().getHeight());
				g.drawString(creditsLines[j+creditsIndex],1, getHeight() -  creditsOffset + vpos, Graphics.TOP | Graphics.LEFT);
			}
		    painting = false;
			return;
		}

		if (state == 2) {
			g.drawImage(titleImage, centerX, 0, Graphics.HCENTER | Graphics.TOP);
		    g.setColor(0,0,0);
		    drawFont(g,gameentry.strings[8] + highScore,255,60);
		    drawFont(g,gameentry.strings[9] + (highLevel+1),255,75);
		    g.setColor(0xff,0,0);
		    return;
		}
        
		if (state == 0) {
			g.drawImage(titleImage, centerX, 0, Graphics.HCENTER | Graphics.TOP);
		    int y = centerY;
		    // Five rows a fifth of centerY apart, so with centerY 104 they sit at 104, 124, 144,
		    // 164 and 184.
		    int menuSep = centerY/5;
		    if (!(selected==0)) {
		    	drawFont(g,gameentry.strings[2], 1, y);        	
		    }
		    if (!(selected==1)) {
		    	drawFont(g,gameentry.strings[3], 1, y+menuSep);			    	
		    }
		    if (!(selected==2)) {
		    	drawFont(g,gameentry.strings[4], 1, y+(menuSep*2));			    	
		    }
		    if (!(selected==3)) {
		    	drawFont(g,gameentry.strings[5], 1, y+(menuSep*3));			    	
		    }
		    if (!(selected==4)) {
		    	drawFont(g,gameentry.strings[6], 1, y+(menuSep*4));			    	
		    }
		}
    	if(state == 1 || state == 5) {
	    	g.setClip(0,0,getWidth(),getHeight());
	    	g.setColor(0,0,0);			    	
	    	// Rows move up as the pixel scroll offset grows. Only lines with text that fall
	    	// roughly on screen are cut from the source string and drawn.
	    	int y = -creditsIndex;
	    	for(int j=0;j!=lineCount;j++) {
	    		if (lineLengths[j] >= 1 && lineStarts[j] > -1 && y+(j*super.font.getHeight()) > -10 && y+(j*super.font.getHeight()) < getHeight()) {
	    			String text;
		    		// State 1 shows strings[0] and state 5 shows strings[1]. The line table must
		    		// come from wrapLines on that same string.
		    		if (state == 1) {
		    			text = gameentry.strings[0].substring(lineStarts[j],lineStarts[j]+lineLengths[j]);
		    		} else {
		    			text = gameentry.strings[1].substring(lineStarts[j],lineStarts[j]+lineLengths[j]);
		    		}
					g.drawString(text,2,y+(j*super.font.getHeight()),Graphics.TOP | Graphics.LEFT); 
	    		}
	    	}
	    	painting = false;
	    	return;
	    }    	

    	if(state == 3) {    		
    		g.drawImage(titleImage, getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
			int y = centerY;
			int menuSep = centerY/4;
			String text;
			if(musicOn == 1 ) text=gameentry.strings[18]; else text=gameentry.strings[19];
			if (!(selected==0)) {
				drawFont(g,text,0,y+(menuSep*1));				    	
			}

			if(soundOn == 1) text=gameentry.strings[20]; else text=gameentry.strings[21];
			if (!(selected==1)) {
				drawFont(g,text,0,y+(menuSep*2));				    	
			}

			text=gameentry.strings[7];
			if (!(selected==2)) {
				drawFont(g,text,0,y+(menuSep*3));				    	
			}
			
		} else {
			if (flashOn == 1) {
			    g.setColor(0xff,0xff,0xff);
			    g.fillRect(0, 0, getWidth(), getHeight());    
			}		    
		}
    	
	}
	
	/* Line store */
	public int lineStarts[];
	/**
	 * Start offset and length in the source string of each wrapped line, filled by wrapLines.
	 * lineCount says how many entries are valid.
	 */
	public int lineLengths[];
	public int lineCount;
	 
	/**
	 * Splits text into lines no wider than the canvas, breaking at the last space or at '$' or a
	 * newline, and records each line's start and length. Each character counts its font width plus
	 * one pixel of padding. The tables hold 100 lines.
	 */
	public void wrapLines(String text, int mode) {
		Font f = super.font;
		int pos = 0;
		int start = 0;
		int chars = 0;
		int length = 0;
		int lastSpace = 0;
		char c[] = text.toCharArray();
		int width = 0;
		int pad = 1;
		int y = 0;

        lineStarts = new int[100];
        lineLengths = new int[100];

		lineCount = 0;
		
 		for(pos = 0;pos!=text.length();pos++) {
 			// record the position of spaces
 			if (c[pos] == ' ') {
 				lastSpace = pos;
 			} //if
 			// line break detected - force width over edge of canvas
 			if (c[pos] == '$' || c[pos] == '\n') {
 				width = getWidth()+1;
 				lastSpace = pos;
 			} else {
 				// update character width - 1 pixel padding
 				chars++;
				width += f.charWidth(c[pos])+pad;
 			}
 			// test to see if the line is too long
			if( width > getWidth()) {
				// The line ends at the last space, which is dropped. If start is 0 and the last
				// space is at 5, the line is characters 0 to 4 and the next line starts at 6.
				length = lastSpace - start;
				lineStarts[lineCount] = start;
				lineLengths[lineCount] = length;
				lineCount++;
				y = (y+10);

				// Scanning resumes at the next line's first character, so characters already
				// measured past the last space are measured again on the next line.
				start = lastSpace + 1;
				// skip a line break at the start of the next line
				if (start < text.length() && (c[start] == '$' || c[start] == '\n')) {
					start +=1;
				}
				// the loop's increment moves pos on to start
				pos = start - 1;
				chars = 0;
				width = 0;
			}//if
		}//for
		if( chars != 0 ) {
			lastSpace = pos;
			length = lastSpace - start;
			lineStarts[lineCount] = start;
			lineLengths[lineCount] = length;
			lineCount++;
			y = (y+10);
		}		
	}
	
	/**
	 * Draws with the bitmap font by clipping to one glyph and drawing the whole fontImage shifted
	 * left by that glyph's offset. An xx of 255 centres the text: a first pass only measures, then
	 * x becomes half the screen minus half the text. So 40 pixels of text on a 176-pixel screen
	 * start at 68.
	 */
	public void drawFont(Graphics g, String text, int xx, int yy) {
		boolean centered = false;
		int x = 0;
		int y = yy;
		if (xx != 255) {
			x = xx;
		} else {
			centered = true;
		}
		// centred text takes a measuring pass before the drawing pass
		for(int a = centered ? 0 : 1;a!=2;a++) {
			for(int i=0;i!=text.length();i++) {
				char c = text.charAt(i);
				// Uppercase letters are glyphs 0 to 25 by their distance from 'A'. Digits 1 to 9
				// map to 31 to 39, '0' to 40, '.' to 30 and '!' to 27.
				int gc = c-'A';
				if (c >= '1' && c <= '9') {
					gc = (c - '1') + 31;
				}
				if (c == '0') {
					gc = 40;
				}
				if (c == '.') {
					gc = 30;
				}
				if (c == '!') {
					gc = 27;
				}
				// A space gives ' ' - 'A' = -33 and only moves x on by 10 pixels.
				if (gc == -33) {
					x+=10;
				} else {
					if (a == 1) {
						if (x < ((getWidth()-3))) {
							g.setClip(x,y,glyphOffsets[gc+1]-glyphOffsets[gc],fontImage.getHeight());
							g.drawImage(fontImage,x-(glyphOffsets[gc]),y,0);
						}
					}
					x+=(glyphOffsets[gc+1]-glyphOffsets[gc]);
				}
			}
			if (centered) {
				if (a == 0) {
					x = (getWidth()/2)-(x/2);	
				} else {
					break;					
				}
			} else {
				break;
			}
		}
	}

	public int flashOn = 0;
	public int animCounter, blinkCount, blinkPhase;


	/**
	 * Arms three flash toggles. tickFlash then shows white for one tick, clear for two, white for
	 * one, and clear from then on.
	 */
	public void resetFlash() {
		animCounter = 0;
		blinkCount = 3;
		blinkPhase = 0;
		flashOn = 0;
	}
	
	public void tickFlash() {
		if (blinkCount == 0) {
			flashOn = 0;
			return;
		}
		// blinkPhase adds one extra waiting tick after the flash turns off and none after it turns
		// on.
		if (animCounter != blinkPhase) {
			animCounter++;			
		} else {
			animCounter = 0;
			blinkCount--;
			flashOn = 1-flashOn;
			if (flashOn == 0) {
				blinkPhase = 1;				
			} else {
				blinkPhase = 0;
			}
		}
	}
	
	public int slideY;
		
	/**
	 * Starts the splash with the logo 20 pixels below the screen. start then shows the canvas and
	 * runs the timer.
	 */
	public void open(Display display,Quittable quitHandler) {
		state = 6;
		logoY = screenHeight + 20;
		slideY = this.getHeight();
		this.quitHandler = quitHandler;
		this.display = display;
		start();
	}
	
	/**
	 * Replaces the first record with the score, level and switches, written in the order
	 * loadSettings reads them. storage must already have been opened by loadSettings.
	 */
	public void saveSettings() {
		try {
			RecordEnumeration renum = null;
			renum = storage.enumerateRecords(null,null,false);
			ByteArrayOutputStream obyte = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(obyte);
			out.writeInt(this.highScore);
			out.writeInt(this.highLevel);
			out.writeInt(this.musicOn);
			out.writeInt(this.soundOn);
			out.flush();
			byte[] obytearray = obyte.toByteArray();
			out.close();
			renum.reset();
			// The id is read before the enumeration is destroyed, and deleting before adding keeps
			// a single record.
			int id = renum.nextRecordId();
			renum.destroy();
			storage.deleteRecord(id);
			storage.addRecord(obytearray,0,obytearray.length);
		} catch(Exception e) {
		}
	}
	
	public void loadSettings() {	    
		try {
			String name = "castlenasty";
			DataInputStream in = null;
			// Opens the store, creating it if absent, and seeds an empty store with the current
			// fields, so a first run writes 0, 0, 1 and 1.
			storage = RecordStore.openRecordStore(name, true);
			System.err.println("records "+storage.getNumRecords());
			if( storage.getNumRecords() == 0) {
				   ByteArrayOutputStream obyte = new ByteArrayOutputStream();
				   DataOutputStream out = new DataOutputStream(obyte);
				   out.writeInt(this.highScore);
				   out.writeInt(this.highLevel);
				   out.writeInt(this.musicOn);
				   out.writeInt(this.soundOn);
				   out.flush();
				   byte[] obytearray = obyte.toByteArray();
				   out.close();
				   obyte.close();
				   storage.addRecord(obytearray,0,obytearray.length);
				}
			System.err.println("records2 "+storage.getNumRecords());
			RecordEnumeration renum = null;
			renum = storage.enumerateRecords(null,null,false);
			renum.reset();
			int id = renum.nextRecordId();
			System.err.println("id "+id);
			renum.reset();
			ByteArrayInputStream bytein = new ByteArrayInputStream(renum.nextRecord());
			renum.destroy();
			in = new DataInputStream(bytein);
			this.highScore = in.readInt();
			this.highLevel = in.readInt();					
			this.musicOn = in.readInt();
			this.soundOn = in.readInt();
			in.close();
		} catch(Exception e2) {
			System.err.println("Failed to open RMS");
		}
	}	
	
	/**
	 * Saves only when the score beats the stored one, so an equal score keeps the earlier level.
	 */
	public void submitScore(int score,int level) {
		if (score > this.highScore) {
			this.highScore = score;
			this.highLevel = level;
			saveSettings();
		}
	}
	
	/**
	 * Shows the canvas and schedules the task every 60 ms. Music starts here unless the splash is
	 * showing, in which case the first key press starts it.
	 */
	public void start() {
		display.setCurrent(this);
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
						public void run() {
							if (tick >= 2) {
								selected = menuIndex;
							} else {
								selected = 10;
							}
							tick++;
							if (tick == 4) {	
								tick = 0;								
							}
							if (state == 6) {
								if(logoY > centerY) logoY -= 2;
								repaint();
								return;								
							}
							if (state == 4) {
								creditsOffset++;  
							}
							// The slide moves up 8 pixels per tick, settles at 10, then hands over
							// to the main menu with a fresh flash.
							if (state == 10) {
								if (slideY > 10) {
									slideY-=8;
								} else {
									slideY = 10;
									state = 0;
									resetFlash();
								}
							}
									tickFlash();
									repaint();
								}		
							};
	    final long milliSecond = 60;
	    timer.schedule(timerTask,0,milliSecond);		
	    setRightMessage(gameentry.strings[10]);
	    onReset();
	    if(state != 6 ) {
	    	if(musicOn == 1) musicPlayer.play();
	    }
	}
	 
	/**
	 * Any key leaves the splash and drops its images. The soft keys are handled before any state.
	 */
	public void keyPressed(int keyCode) {

	    int playerAction = getGameAction(keyCode);
	    if (state == 6) {
	    	state = 0;
	    	logoImage = null;
	    	webImage = null;
	    	if(musicOn == 1) musicPlayer.play();  
	    	return;		    	
	    }
	    // left soft key
	    if (keyCode == -6) {
	    	softKey();
	    	return;
	    }
	    
	    // right soft key
	    if (keyCode == -7) {
			goBack();
			return;		
	    }

	    if (state == 0) {
	    	
			if(((keyCode == Canvas.KEY_NUM5) || (playerAction == Canvas.FIRE) || (keyCode == -7))) {
					// Starting the game stops the music and cancels the timer before the
					// transition takes over the display.
					if (menuIndex == 0) {
					    if(musicOn == 1) musicPlayer.stop();
						timer.cancel();
						transition.start(display,this);
					}
					if (menuIndex == 1) {
					    state = 1;
					    creditsIndex = 0;
					    wrapLines(gameentry.strings[0], 0);
					    setRightMessage(gameentry.strings[10]);			
					    showRight();
					    return;
					}
					if (menuIndex == 2) {
					    state = 2;
					    showRight();
					    return;
					}
					if (menuIndex == 3) {
					    state = 3;
					    showRight();
					    menuIndex = 0;
					    return;
					}
					if (menuIndex == 4) {
						timer.cancel();       						
					    quitHandler.quit();
					}
			}
		    switch (playerAction) {
			case UP:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 4;
				}
				break;		    	

			case DOWN:		        	
				menuIndex++;
				if (menuIndex > 4) { 
					menuIndex = 0;
				
				}
				break;
		    }		    		    	
	    }
		if (state == 1 || state == 5) {
			if ((keyCode == -6)) {		            	
				state = 0;
			}
			if ((keyCode == -7)) {		            	
				state = 0;
			}
	    	if (lineCount*font.getHeight() < getHeight()) {
	    		return;	    		
	    	}
	    	if (playerAction == UP) {
	    		creditsIndex-=font.getHeight();
	    	}
	    	if (playerAction == DOWN) {
	    		creditsIndex+=font.getHeight();
	    	}
	    	// creditsIndex stays between 0 and the text height minus the screen height, so 30
	    	// lines of 12 pixels on a 208-pixel screen allow up to 152.
	    	if (creditsIndex < 0) {
	    		creditsIndex = 0;
	    	}
	    	if (creditsIndex > (lineCount*font.getHeight())-getHeight()) {
	    		creditsIndex = (lineCount*font.getHeight())-getHeight();
	    	}
		}		
	    
	    if (state == 3) {
			if(((keyCode == Canvas.KEY_NUM5) || (playerAction == Canvas.FIRE) || (keyCode == -7))) {
				// Row 0 toggles music and starts or stops the player, row 1 toggles sound, and row
				// 2 opens the credits from the top.
				if(menuIndex==1) soundOn = 1 - soundOn;
				if(menuIndex==2) {
				    state = 4;    
				    creditsOffset = 0;
				    creditsIndex = 0;
				    showRight();
				    return;
				}
				if(menuIndex == 0) {
					if(musicOn == 0) {
						musicOn = 1;   
						musicPlayer.play();
					} else {
						musicOn = 0;
						musicPlayer.stop();					
					}
				}
			} else {
			    switch (playerAction) {
				case UP:
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 2;
					}
					break;		    	
	
				case DOWN:		        	
					menuIndex++;
					if (menuIndex > 2) { 
						menuIndex = 0;
					}
					break;
			    }		    		    	
		    }
	    }
	    
	}
}
