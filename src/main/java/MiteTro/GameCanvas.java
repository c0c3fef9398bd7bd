/*
 * Draws a game's frames into an off-screen image and shows it on a MIDP canvas. Callers run
 * initScreen first, which creates the buffer and its Graphics. They then draw through the helpers
 * (bitmap-font or device-font text, indexed sprites, clipped lines and rectangles) and call flush
 * to present the frame. paint copies the buffer to the screen and, while paused, draws the pause
 * menu over it, so the menu never enters the buffer. Key callbacks keep held-state tables that
 * game code polls, and images and sounds are loaded into numbered slot arrays.
 */
package MiteTro;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class GameCanvas extends Canvas {
	
	// Note on var names: the prefix 'screen' indicates a variable which is 
	// related to the total size of the screen
	
	public boolean paused;
	
	/**
	 * Used by loadSound to open sound resources as streams.
	 */
	private Class canvasClass = this.getClass();
	
	public Graphics graphics;
	public Image buffer;
	public int width;
	public int height;
	public int screenWidth;
	public int screenHeight;
	
	public boolean ready;	
	
	// true if the reported screen height was 146 and has been raised to 160
	public boolean smallScreen;
	
	/**
	 * Held state for positive key codes, which must be below 300; negKeyHeld holds negative codes
	 * by their magnitude.
	 */
	private boolean[] keyHeld = new boolean[300];	
	private boolean[] negKeyHeld = new boolean[300];
	
	public boolean[] gameActionHeld = new boolean[20]; // Indexed by game action
	
	public Image[] sprites = new Image[100];
	
	public javax.microedition.media.Player[] sounds = new javax.microedition.media.Player[10];
	
	public Image fontImage;
	
	/**
	 * Left pixel edge of each glyph in the font strip, indexed by charIndex; a glyph's width is
	 * the next entry minus its own.
	 */
	static final short[] charOffsets = {0,6,11,16,21,26,31,37,43,45,50,55,59,66,71,77,82,88,93,97,102,108,114,121,127,132,137,139,144};	
	
	public void initScreen() {
		
		width = 176; // Set default values
		height = 208;
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// Only a reported height of exactly 146 is changed; every other height is used as
		// reported.
		if (screenHeight == 146) {
			screenHeight = 160;
			smallScreen = true;		
		} else {
			smallScreen = false;
		}
		
		// Update width and height
		
		width = screenWidth;
		height = screenHeight;
		
		System.out.println(screenWidth);
		System.out.println(screenHeight);
		
		// Create the image and the Graphics class
		buffer = Image.createImage(screenWidth, screenHeight);
		// All drawing helpers below write through this Graphics, so they must not run before
		// initScreen.
		graphics = buffer.getGraphics();
		
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));		
	}
	
	public int charIndex(char c) {
		
		// Any character without a match, including digits and capitals, falls back to 27, the
		// space glyph.
		int i = 27;
		
		if (c == 'a') i = 0;
		if (c == 'b') i = 1;
		if (c == 'c') i = 2;
		if (c == 'd') i = 3;
		if (c == 'e') i = 4;
		if (c == 'f') i = 5;
		if (c == 'g') i = 6;
		if (c == 'h') i = 7;
		if (c == 'i') i = 8;
		if (c == 'j') i = 9;
		if (c == 'k') i = 10;
		if (c == 'l') i = 11;
		if (c == 'm') i = 12;
		if (c == 'n') i = 13;
		if (c == 'o') i = 14;
		if (c == 'p') i = 15;
		if (c == 'q') i = 16;
		if (c == 'r') i = 17;
		if (c == 's') i = 18;
		if (c == 't') i = 19;
		if (c == 'u') i = 20;
		if (c == 'v') i = 21;
		if (c == 'w') i = 22;
		if (c == 'x') i = 23;
		if (c == 'y') i = 24;
		if (c == 'z') i = 25;
		
		if (c == '.') i = 26;
		if (c == ' ') i = 27;
		
		return i;
	}
		
	
	public void drawText(int type, int x, int y, String text) {
		
		drawTextLeft(type, x, y, text, graphics);
	}	
	
	public void drawTextLeft(int type, int x, int y, String text, Graphics gc) {
		
		int i = 0, j = 0;
		
		// Type 1 uses the device font set in initScreen; any other type uses the bitmap font from
		// loadFont. The text is lowercased because charIndex matches only lowercase letters.
		if (type != 1) {
			
			String string = text.toLowerCase();
			
			for (i=0; i < string.length(); i++) {				
				j = charIndex(string.charAt(i));				
				drawChar(j, x, y, gc);				
				x += charOffsets[j+1]-charOffsets[j];			
			}
			
			// drawChar leaves the clip narrowed to the last glyph, so it is widened again to the
			// full buffer.
			gc.setClip(0, 0, width+1, height+1);
			
		} else {				
			gc.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);			
		}
		
		
	}	
	
	public void drawCenteredText(int type, int x, int y, String text) {
		
		drawTextCenteredOn(type, x, y, text, graphics);
	}
	
	public void drawTextCenteredOn(int type, int x, int y, String text, Graphics gc) {
		
		int i = 0, j = 0;
		int totalWidth = 0;
		
		if (type != 1) {
			
			String string = text.toLowerCase();
			
			// First pass only adds up glyph widths. For "ab" that is (6-0)+(11-6) = 11, so x moves
			// left by 11/2 = 5 before the second pass draws.
			for (i=0; i < string.length(); i++) {				
				j = charIndex(string.charAt(i));				
				totalWidth += charOffsets[j+1]-charOffsets[j];
			}
			
			x -= totalWidth/2;
			
			for (i=0; i < string.length(); i++) {				
				j = charIndex(string.charAt(i));				
				drawChar(j, x, y, gc);				
				x += charOffsets[j+1]-charOffsets[j];			
			}
			
			gc.setClip(0, 0, width+1, height+1);
			
		} else {				
			gc.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);			
		}
		
	}
	
	public void drawChar(int charIndex, int x, int y, Graphics gc) {		
		// The clip keeps only this glyph's columns, across the full height. The whole strip is
		// then drawn shifted left by the glyph's offset. For index 1 (offsets 6 to 11), strip
		// columns 6..10 land on x..x+4.
		gc.setClip(x, 0, charOffsets[charIndex+1]-charOffsets[charIndex], height);
		gc.drawImage(fontImage, x-charOffsets[charIndex], y, Graphics.LEFT | Graphics.TOP);		
	}

	public void loadFont(String imageName) {
		try {
			fontImage = Image.createImage(imageName);
		} catch (IOException ioe) {
			System.out.println("LoadFont Failed: "+imageName);
		}
	}

	public void loadSprite(int spriteIndex, String imageName) {
		try {
			// On failure the slot keeps whatever image it held before.
			sprites[spriteIndex] = Image.createImage(imageName);
			System.out.println("LoadBob Successful: "+imageName);
		} catch (IOException ioe) {
			System.out.println("LoadBob Failed: "+imageName);
		}
	}
	
	// The content type is left to the device, which reads it from the data
	public void loadSound(int soundIndex, String soundName) {
		try {
			// The null content type lets the device work out the format. prefetch acquires the
			// player's resources at load time rather than when it is first started.
			sounds[soundIndex] = Manager.createPlayer(canvasClass.getResourceAsStream(soundName), null);
			sounds[soundIndex].prefetch();
			System.out.println("LoadSound Successful: "+soundName);
		} catch (Exception e) {
			sounds[soundIndex] = null;
			System.out.println("LoadSound Failed: "+soundName);
		}
	}
	
	public void clearSprite(int spriteIndex) {
		sprites[spriteIndex] = null;
	}
	
	public void drawSprite(int spriteIndex, int x, int y) {
		graphics.drawImage(sprites[spriteIndex], x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void drawSpriteCentered(int spriteIndex, int x, int y) {
		// Offsets by half the sprite's size so that (x, y) is its middle. The slot must hold an
		// image.
		graphics.drawImage(sprites[spriteIndex], x - sprites[spriteIndex].getWidth()/2, y - sprites[spriteIndex].getHeight()/2, Graphics.LEFT | Graphics.TOP);
	}
	
	private void drawPauseMenu(Graphics g) {

		// Places the 93 by 65 box around the screen centre.
		int boxX = width/2-47;
		int boxY = height/2-30;

		// Draw pause menu

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));		

		g.setColor(255, 204, 51);
		g.fillRect(boxX, boxY, 93, 65);

		g.setColor(0, 0, 0);
		g.drawRect(boxX+1, boxY+1, 90, 62);

		// getString returns the literal "NULL" for a missing line, so without translations only a
		// fixed one-line prompt is shown.
		if (MainPRG.textResources.getString(71).equals("NULL")) { // No translated text found

			g.drawString("Pause - Press *", width/2, boxY+26, Graphics.HCENTER | Graphics.TOP);

		} else {

			g.drawRect(boxX+1, boxY+1, 90, 15);

			g.drawString(MainPRG.textResources.getString(71), width/2, boxY+3, Graphics.HCENTER | Graphics.TOP);

			g.drawString("* - "+MainPRG.textResources.getString(73), width/2, boxY+20, Graphics.HCENTER | Graphics.TOP);
			g.drawString("1 - "+MainPRG.textResources.getString(11), width/2, boxY+34, Graphics.HCENTER | Graphics.TOP);
			g.drawString("2 - "+MainPRG.textResources.getString(6), width/2, boxY+48, Graphics.HCENTER | Graphics.TOP);
						
		}
				
	}	
	
	protected void paint(Graphics g) {
		
		g.clipRect(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
				
		// The buffer is copied unchanged; the pause menu goes on top only in this on-screen pass.
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		if (paused ) drawPauseMenu(g);
				
	}
	
	protected void showNotify() {
		System.out.println("showNotify");
	}
	
	protected void hideNotify() {
		System.out.println("hideNotify");
		// Being hidden leaves the game paused, so it does not resume until resume is called.
		paused = true;
	}	
	
	public void setKeyState(int keyCode, boolean state) {
		// Zero and negative codes go to negKeyHeld, with zero at index 0.
		if (keyCode > 0) {
			keyHeld[keyCode] = state;
		} else {
			negKeyHeld[-keyCode] = state;
		}
	}
	
	public boolean getKeyState(int keyCode) {
		if (keyCode > 0) {
			return keyHeld[keyCode];
		} else {
			return negKeyHeld[-keyCode];
		}
	}
	
	protected void keyPressed(int keyCode) {
		// getGameAction gives 0 for keys with no game action, so index 0 also collects those.
		gameActionHeld[getGameAction(keyCode)] = true;		
		setKeyState(keyCode, true);		
	}
	
	protected void keyReleased(int keyCode) {
		
		if (ready) {
			
			// Note: The ready flag prevents a game action being released immediately
			// after it has been asserted. This is vital in preering the navigation commands
			// of a multiple choice screen, before running the next screen
			
			gameActionHeld[getGameAction(keyCode)] = false;
			setKeyState(keyCode, false);
			
		}
	}
	
	
	public void clearKeys() {
		
		int i;
		
		// Resets every key and game-action entry, for example so that a press left over from one
		// screen does not count on the next.
		for (i=0; i<gameActionHeld.length;i++) gameActionHeld[i]=false;
		for (i=0; i<keyHeld.length;i++) keyHeld[i]=false;
		for (i=0; i<negKeyHeld.length;i++) negKeyHeld[i]=false;		
	}
	
	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}
	
	public void flush () {

		repaint (0, 0, screenWidth, screenHeight);
		// serviceRepaints returns only after the pending repaint has been painted, so the caller
		// can safely draw the next frame afterwards.
		serviceRepaints();

	}

	public void handleEvent(int event, String info) {
		// Do Nothing
	}	

	public void drawBorders() {
		
		graphics.setColor(0, 0, 0);
		
		graphics.fillRect(0, 0, screenWidth, 0);
		graphics.fillRect(0, screenHeight, screenWidth, 0);
		graphics.fillRect (0, 0, 0, screenHeight);
		graphics.fillRect (screenWidth, 0, 0, screenHeight);		
	}
	
	public void drawClippedLine(int x1,int y1,int x2,int y2) {
		
		int dx, dy;
		int max_x = width-1, max_y = height-1;

		// Drops lines with both ends beyond the same edge. Lines that cross a corner area still go
		// through the clipping steps.
		if (x1<0 & x2<0 ) return;
		if (x1>max_x & x2>max_x) return;
		if (y1<0 & y2<0) return;
		if (y1>max_y & y2>max_y) return;

		dx = x2-x1;		
		dy = y2-y1;

		if (dx!=0) {
			if (x1<0) { 
				// Moves the end along the line to x = 0. For (-10,0) to (10,20), dx = dy = 20, so
				// y1 becomes 0 + 20*10/20 = 10. Integer division can shift the result by a pixel.
				y1 = y1 + -dy*x1/dx;				
				x1=0;
			}
			if (x1>max_x) {
				y1 = y1 + -dy*(x1-max_x)/dx;				
				x1=max_x;           
			}
			if (x2<0) { 
				y2 = y2 + -dy*x2/dx;				
				x2=0;
			}
			if (x2>max_x) {
				y2 = y2 + -dy*(x2-max_x)/dx;				
				x2=max_x;		
			}
		}

		// The y clipping reuses dx and dy from the original ends, so the slope stays the same
		// after the x clipping.
		if (dy!=0) {
			if (y1<0) {
				x1 = x1 + -dx*y1/dy;				
				y1=0;
			}
			if (y1>max_y) {
				x1 = x1 + -dx*(y1-max_y)/dy;				
				y1=max_y;
			}
			if (y2<0) {
				x2 = x2 + -dx*y2/dy;
				y2 = 0;        
			}
			if (y2>max_y){
				x2 = x2 + -dx*(y2-max_y)/dy;				
				y2=max_y;		
			}
		}
		
		graphics.drawLine(x1,y1,x2,y2);
	}

	public void drawRect(int x,int y,int w,int h) {
		
		// Each edge spans x..x+w or y..y+h inclusive and is clipped on its own to the buffer.
		drawClippedLine(x,y,x+w,y);
		drawClippedLine(x,y+h,x+w,y+h);
		drawClippedLine(x,y,x,y+h);
		drawClippedLine(x+w,y,x+w,y+h);
	}
	
	public void fillColorRect(int x, int y, int width, int height, int r, int g, int b) {
		
		graphics.setColor(r, g, b);
		graphics.fillRect(x, y, width, height);
	}	
	
	public GameCanvas(MainPRG tempMainPRG) {

		// The buffer and graphics stay null until initScreen is called.
		ready = true;
		paused = false;
	}
}
