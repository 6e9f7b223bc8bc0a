/*
 * Implements a one-line phone-keypad text entry bar drawn at the bottom of a DictCanvas. Digit
 * keys 2 to 9 add letters, and quick repeats of one key cycle the last letter; back or left
 * deletes one letter. After each edit it calls the host's search, render and flushGraphics in that
 * order. The host reads the typed text through getBuffer and getLength.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiTapField {

    public final int getHeight() {
        return height;
    }


	public MultiTapField(DictCanvas host, int x, int width, int screenHeight)
	{
		this.host = host;
		this.x = 0;
		this.width = width;
		this.height = host.graphics.getFont().getHeight() + 5;
		// the bar's own height subtracted from the screen's places it at the bottom
		this.y = screenHeight - this.height;
		this.keyPending = false;
		this.charIndex =0;
		this.length=0;
		lastKey=0;
	}
	
	public final void paint()
	{
		Graphics graphics = host.graphics;

		graphics.setColor(0x181b1b);
		graphics.fillRect(x, y, width, height);

		graphics.setColor(0xdadfff);
		graphics.drawString("switch", x, y+2, Graphics.TOP | Graphics.LEFT);
		Font f = graphics.getFont();
		// The input box spans the gap between the "switch" and "exit" labels.
		int xstart = x + f.stringWidth("switch") + 2;		
		int xend = (width-1) - f.stringWidth("exit") - 3; 
		graphics.drawString("exit", xend + 3, y+2, Graphics.TOP | Graphics.LEFT);
		
		graphics.setColor(0x5a7dfb);
		graphics.drawRect(xstart, y, xend - xstart, f.getHeight() + 2);
		
		graphics.setColor(0x000000);
		graphics.fillRect(xstart+1, y+1, (xend - xstart) - 2, f.getHeight());

		graphics.setColor(0xffffff);
		// Only the first length characters are drawn, so deleted letters left in the buffer stay
		// hidden.
		graphics.drawChars(buffer, 0, length, xstart + 2, y+2, Graphics.TOP|Graphics.LEFT);
	}
	
	public final boolean handleKey(int keyCode, int action)
	{
		
		if (keyCode >= Canvas.KEY_NUM2 && keyCode <= Canvas.KEY_NUM9)
		{
			long timeDiff = System.currentTimeMillis() - this.lastKeyTime;
			this.lastKeyTime = System.currentTimeMillis();
			
			// repeated press of the same key within a second cycles through its letters
			if (timeDiff < 1000L && keyPending &&  this.lastKey == keyCode) 
			{
				charIndex++;
				// Wraps around the key's letters; key 6 has four, so the fifth quick press returns
				// to index 0.
				if ( charIndex >= keyLetters[keyCode - Canvas.KEY_NUM2].length()) charIndex = 0;
			}
			else 
			{
				charIndex = 0;								
				++length;
				// Caps length at 39, so once the buffer is full new letters overwrite position 38.
				if ( length >= buffer.length) length = buffer.length - 1; 
			}
			keyPending = true;
			
			// Length is at least 1 here, so the index is valid.
			buffer[length-1] = keyLetters[keyCode - Canvas.KEY_NUM2].charAt(charIndex) ; //convert digit to letter
			host.search();
			host.render();
			host.flushGraphics();
			this.lastKey = keyCode;
			return true;
			
			
		}
		else
		{
			// Any non-digit key ends the cycle, so the next digit starts a new letter.
			this.lastKey=keyCode;
			keyPending = false;
		}

		// Check for backspace
		if (keyCode == host.backKey || action == Canvas.LEFT)
		{
			length--;
			// Backspace on empty text leaves length at zero.
			if ( length < 0) length=0;
			host.search();
			host.render();
			host.flushGraphics();
			return true;
		}
		
		return false;
	}

	private DictCanvas host;
	private char[] buffer = new char[ 40 ] ;  
	private int length;
	private int x;
	private int y;
	private int width;
	private int height;
	
	private long lastKeyTime;
	private boolean keyPending;
	private int charIndex;
	
	private int lastKey;
	

	public final int getLength() {
		return length;
	}

	public final char[] getBuffer() {
		return buffer;
	}

	public final void setText(String newText) {
		length = newText.length();
		newText.getChars(0, length, buffer, 0);
	}
	
	/**
	 * Indexed by keyCode minus KEY_NUM2, so "abc" is key 2 and "wxyz" is key 9.
	 */
	private static String keyLetters[] = new String[] { "abc", "def", "ghi" , "jkl", "mno\u00f1", "pqrs" , "tuv" , "wxyz" };

}
