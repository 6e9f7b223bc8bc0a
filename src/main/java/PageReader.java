/*
 * Shows one text record, an entry's text or the help, as word-wrapped lines that scroll and whose
 * words can be selected. loadEntry reads a length-prefixed record at a byte offset of a resource
 * and wraps it with the font currently on the canvas graphics, and drawPage and the selection keys
 * then work on the resulting TextLine list. handleKey opens a page from the trailer of the
 * selected dictionary entry, and on closing one it looks up the selected word in the other
 * direction through the canvas. The canvas offers keys here first; false hands a key back to it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PageReader
{
    private DictCanvas canvas;
    /**
     * Wrapped lines of the loaded text, cleared and refilled by each loadEntry.
     */
    private Vector lines ;
    /**
     * scrollPos is the first visible line, kept between 0 and maxScroll, which is the line count
     * minus the lines that fit.
     */
    private int scrollPos, maxScroll;
    // width of the longest line (in pixels)
    private int maxLineWidth;
    private int selectedLine;
    /**
     * -1 means no word is selected; otherwise an index into the words of selectedLine.
     */
    private int selectedWord;
    
    /**
     * While true, direction and other keys go to this reader instead of the list.
     */
    boolean active;

    public PageReader(DictCanvas canvas)
    {
        this.lines = new Vector();
        this.canvas = canvas;
        active = false;
    }

    /**
     * Record layout: at offset, a signed two-byte big-endian length, then that many text bytes; a
     * short resource shortens the text instead of failing.
     */
    public final void loadEntry(String resName, int offset)
    {
        Graphics g = this.canvas.graphics;
        String text;
        int lineHeight = lineHeight();

        try
        {
            InputStream stream = this.canvas.getClass().getResourceAsStream(resName);
            DataInputStream is = new DataInputStream(stream);
            // skip may stop short of the record; what it leaves is read past
            for (int left = offset-is.skipBytes(offset); left > 0; left--)
                is.readByte();
            int len = is.readShort();
            byte[] b = new byte[len+1];
            // one read may return less than the record, so reading goes on until it is whole or
            // the resource ends
            int n = 0, r;
            while (n < len && (r = is.read(b, n, len-n)) > 0)
                n += r;
            is.close();
            if (n < len)
                len = n;
            // Decoded with the platform's default encoding.
            text = new String(b, 0, len);
            
            // Lines are drawn from x = 1, so wrapping leaves a pixel on each side.
            int w = this.canvas.getWidth()-2;
            this.lines.removeAllElements();
            wrapText(text, g, w);
            selectedLine = 0;
            selectedWord = -1;
            
            // 12 pixels are kept for the scroll markers, 6 above and 6 below; with height 160 and
            // line height 14, 10 lines fit, so 25 lines give maxScroll 15.
            int numlines = (this.canvas.getHeight()-12)/lineHeight();
            
            maxScroll = lines.size()-numlines;
            if (maxScroll < 0)
                maxScroll = 0;
            scrollPos = 0;
        }
        catch (IOException ioe)
        {
            // Failures are drawn on the second text row and shown at once; lines keeps whatever
            // was cleared or wrapped before the failure.
            g.drawString(ioe.toString(), 1, lineHeight, Graphics.LEFT | Graphics.TOP);
            this.canvas.flushGraphics();
        }
        catch (Exception e)
        {
            g.drawString(e.toString(), 1, lineHeight, Graphics.LEFT | Graphics.TOP);
            this.canvas.flushGraphics();
        }
        catch (OutOfMemoryError oom)
        {
            g.drawString("out of memory, reading entry", 1, lineHeight, Graphics.LEFT | Graphics.TOP);
            this.canvas.flushGraphics();
        }
    }

    /**
     * Clears the screen, draws the lines that fit from scrollPos with the selected word
     * underlined, adds a triangle at the top when lines are hidden above and at the bottom when
     * more remain below, then flushes.
     */
    public final void drawPage()
    {
        Graphics g = this.canvas.graphics;
        int lineh = lineHeight();
        
        g.setColor(0x00000000);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(0x00ffffff);
        int l;
        
        int numlines = (this.canvas.getHeight()-12)/lineh;
        
        l = scrollPos;
        // Words are drawn one space width apart, matching the single spaces wrapText splits them
        // at.
        int space = g.getFont().charWidth(' ');
        for (int i = 0, p = 6; i < numlines && l < lines.size(); i++, l++)
        {
            TextLine tl = (TextLine)lines.elementAt(l);

            // Only the selected line receives the word index; every other line gets -1 and draws
            // no underline.
            int selected = -1;
            if (selectedLine == l)
            {
                selected = selectedWord;
            }

            // Rows start 6 pixels down, below the up marker.
            int r = p+lineh*(l-scrollPos);
            drawTextLine(g, tl, 1, r, Graphics.LEFT, space, 0x005A6EFB, selected);
        }
        
        int centerx = this.canvas.getWidth()/2;
        int xa = centerx-5;
        g.setColor(0xFF43B2CE);
        // draw up scroll marker if needed
        if (scrollPos > 0)
        {
            g.fillTriangle(xa, 5, xa+10, 5, xa+4, 0);
        }
        
        // draw down scroll marker if needed
        int y = this.canvas.getHeight();
        if (scrollPos < maxScroll)
        {
            g.fillTriangle(xa, y-5, xa+10, y-5, xa+4, y);
        }

        this.canvas.flushGraphics();
    }

    /**
     * Returns true when the key was used here. FIRE toggles the page; other keys are ignored while
     * no page is open, and while one is open up and down scroll, left and right move the word
     * selection, and any other key closes the page.
     */
    public final boolean handleKey(int action)
    {
        if (action == Canvas.FIRE)
        {
            active = !active;
            
            if (active)
            {
                // read file index and position stored after the entry key
            
                int fileIndex = 0xFF & this.canvas.entryData[this.canvas.direction][this.canvas.entryOffsets[this.canvas.direction][this.canvas.currentIndex+1]-3];
                // The three bytes before the next entry's offset are the file number and a
                // big-endian position; bytes 0x02, 0x01, 0x2C in direction 0 open /e2.txt at byte
                // 300.
                int position = (0xFF & this.canvas.entryData[this.canvas.direction][this.canvas.entryOffsets[this.canvas.direction][this.canvas.currentIndex+1]-2]) << 8
                                | (0xFF & this.canvas.entryData[this.canvas.direction][this.canvas.entryOffsets[this.canvas.direction][this.canvas.currentIndex+1]-1]);
            
                loadEntry("/"+this.canvas.langCodes[this.canvas.direction]+fileIndex+".txt", position);
                drawPage();
            }
            else // leave the page; look up the selected word, if any
            {
                // The word is searched in the other direction's list, which toggleLanguage loads
                // if needed.
                boolean wordSelected = (selectedWord >= 0);
                if (wordSelected)
                {
                    // search selected word in dictionary
                    String w;
                    if (selectedWord < 0)
                    {
                        w = null;
                    }
                    else
                    {
                            TextLine tl = (TextLine)lines.elementAt(selectedLine);
                            w = normalizeWord(((String)tl.words.elementAt(selectedWord)).toLowerCase());
                    }

                    // A word made only of leading punctuation gives null, and the page then stays
                    // open.
                    if (w == null)
                    {
                        active = true;
                        return true;
                    }

                    canvas.toggleLanguage();
                    canvas.searchBox.setText(w);
                    canvas.search();
                }
                
                canvas.render();
                canvas.flushGraphics();
            }
            return true;
        }

        // Returning false lets the canvas treat the key as a list key.
        if (!active)
            return false;
        
        // scroll
        if (action == Canvas.DOWN)
        {
            scrollPos++;
            if (scrollPos > maxScroll)
                scrollPos = maxScroll;
        }
        else if (action == Canvas.UP)
        {
            scrollPos--;
            if (scrollPos < 0)
                    scrollPos = 0;
        }

        // Any key without a direction action closes the page, including digits, which the canvas
        // passes as -1.
        if (!(action == Canvas.DOWN || action == Canvas.UP || action == Canvas.LEFT || action == Canvas.RIGHT))
        {
            active = false;
            canvas.render();
            canvas.flushGraphics();
        }
        else
        {
            // Up, down and left move the selection only once a word is selected, and up and down
            // also scroll by a line; right, below, can start a selection at word 0 of
            // selectedLine.
            if (selectedWord > -1)
            {
                // move horizontally or vertically across words list
                if (action == Canvas.DOWN)
                {
                    selectedLine++;
                    if (selectedLine >= lines.size())
                        selectedLine = lines.size()-1;
                    // line may not have word at same position as current selected word
                    clampSelection();
                }
                else if (action == Canvas.UP)
                {
                    selectedLine--;
                    if (selectedLine < 0)
                        selectedLine = 0;
                    // line may not have word at same position as current selected word
                    clampSelection();
                }
                else if (action == Canvas.LEFT)
                {
                    selectedWord--;
                    if (selectedWord < 0)
                    {
                        // Moving left past a line's first word goes to the last word of the line
                        // above; past the first word of the text it clears the selection.
                        if (selectedLine > 0)
                        {
                            selectedLine--;
                            TextLine tl = (TextLine)lines.elementAt(selectedLine);
                            selectedWord = tl.words.size()-1;
                        }
                        else
                        {
                            selectedWord = -1; // no more words to traverse, unselect
                        }
                    }
                }
            }

            // From no selection, right selects word 0; past a line's last word it moves to the
            // next line, and on the last line it stays on the last word.
            if (action == Canvas.RIGHT)
            {
                TextLine tl = (TextLine)lines.elementAt(selectedLine);
                selectedWord++;
                if (selectedWord >= tl.words.size())
                {
                    if (selectedLine < lines.size()-1)
                    {
                        selectedLine++;
                        selectedWord = 0;
                    }
                    else
                    {
                        selectedWord = tl.words.size()-1;
                    }
                }
            }
            
            // if selection, move screen to visible selection
            if (selectedWord > -1)
            {
                int numlines = (this.canvas.getHeight()-12)/lineHeight();
                if (selectedLine < scrollPos)
                {
                    selectedLine = scrollPos;
                }
                else if (selectedLine >= scrollPos+numlines)
                {
                    selectedLine = scrollPos+numlines-1;
                    if (selectedLine >= lines.size())
                    {
                        selectedLine = lines.size()-1;
                    }
                }
                clampSelection();
            }
            
            drawPage();
        }
        return true;
    }

    /**
     * Keeps selectedWord within the words of selectedLine: moving from word 5 onto a 3-word line
     * gives word 2, and a line with no words gives -1, clearing the selection.
     */
    private void clampSelection()
    {
        TextLine tl = (TextLine)lines.elementAt(selectedLine);
        if (this.selectedWord >= tl.words.size())
            this.selectedWord = tl.words.size()-1;
    }
    
    // Strip leading punctuation from word; null if nothing else remains
    private String normalizeWord(String text)
    {
        // Bytes 0 to 47 count as punctuation here: control characters, space and the ASCII signs
        // before the digit 0; non-ASCII bytes are negative and stop the strip, and trailing marks
        // stay. So (casa gives casa and -- gives null.
        int i, j;
        byte[] b = text.getBytes();
        for (j = 0, i = 0; i < b.length; i++)
        {
            if (b[i] >= 0 && b[i] < 48)
                j++;
            else
                break;
        }
        
        if (i == b.length)
            return null;
        
        if (j == 0)
            return text;
        
        return new String(b, j, b.length-j);
    }

    /**
     * Returns line height in pixels.
     */
    private int lineHeight()
    {
        // One pixel of spacing is added to the current font's height; that font is whatever render
        // last set, so pages follow the list's font size.
        Graphics g = this.canvas.graphics;
        Font f = g.getFont(); // get current font
        return f.getHeight()+1;
    }
    
    // draws the words of a line, underlining the selected one
    private int drawTextLine(Graphics g, TextLine tl, int x, int y, int flags, int spaceWidth, int selectionColor, int selectedWord)
    {
            Font f = g.getFont();
            // Centering applies only when HCENTER is passed; drawPage passes LEFT, so lines are
            // left-aligned.
            if ((flags & Graphics.HCENTER) != 0)
            {
                    // tl has offset from left used to center the line
                    x += tl.offset;
            }

            // Each word advances x by its width plus one space width; the underline sits one font
            // height below the word's top, and the final x is returned.
            for (int i = 0; i < tl.words.size(); i++)
            {
                    String word = (String)tl.words.elementAt(i);
                    // normal word
                    g.setColor(0x00DACFBF);
                    g.drawString(word, x, y, Graphics.LEFT | Graphics.TOP);

                    int lastWordWidth = f.stringWidth(word);
                    if (selectedWord == i && selectedWord > -1)
                    {
                            // draw bottom line for selected word
                            g.setColor(selectionColor);
                            g.drawLine(x, y+f.getHeight(), x+lastWordWidth, y+f.getHeight());
                    }
                    x += lastWordWidth+spaceWidth;
            }

            return x;
    }

    /**
     * Divide the input text in wrapped lines.
     * Output is stored in `this.lines' as TextLine objects.
     * The canvas to which draw the text must have proper
     * graphic font loaded.
     */
    private void wrapText(String text, Graphics g, int w)
    {
        Font f = g.getFont(); // get current font

        // The next word starts at lineBreak+1, and breakWidth is the line width up to that break,
        // not counting the space itself.
        int lineBreak = -1; // position of last word break
        int breakWidth = 0; // rendered text string width at current line breaking position
        int width = 0; // current line width
        maxLineWidth = 0;

        // array view of input text
        char[] ca = text.toCharArray();

        TextLine tl = new TextLine();
        int p = 0;
        for (int i = 0; i < ca.length; i++)
        {
            char c = ca[i];
            int cwidth;

            cwidth = f.charWidth(c);            
            width += cwidth;
            
            // A newline ends the line: the text since the last break becomes its last word, a '\r'
            // before it is dropped, and an empty line still adds a TextLine with no words.
            if (c == '\n')
            {
                if (width > maxLineWidth)
                    maxLineWidth = width;
                int tlen = i-lineBreak-1;
                if (ca[i-1] == '\r')
                    tlen--;
                
                tl.offset = (w-width)/2;
                if (tlen > 0)
                {
                    tl.addWord(new String(ca, lineBreak+1, tlen));
                }

                this.lines.addElement(tl);
                tl = new TextLine();
                
                lineBreak = i;
                p = i+1;
                width = 0;
                breakWidth = 0;
            }
            else if (c == ' ' || c == '\t')
            {
                // space or tab
                
                // end of word
                tl.addWord(new String(ca, lineBreak+1, i-lineBreak-1));

                // Consecutive spaces add empty words, each drawn as one extra space width.
                lineBreak = i; // space isn't included in word
                breakWidth = width - cwidth; // substract width of space
            }

            // line not full yet?
            if (width < w)
                continue;

            // A width of w or more means the line is full; with no break seen since the text
            // began, the width count restarts and this character is measured again, so an overlong
            // first word is not split.
            if (lineBreak == -1)
            {
                // current word does not fit in a line
                tl.offset = 0;
                i--;
                p = i;
                width = 0;
                breakWidth = 0;
            }
            else
            {
                // Otherwise the words before the last break become a line and the width after it
                // carries over: with w 40, letters 6 pixels and space 3, uno dost overflows at t
                // with width 45, uno goes out as a line, and 27 carries on for the space and dost.
                if (breakWidth > maxLineWidth)
                    maxLineWidth = breakWidth;
                tl.offset = (w-breakWidth)/2;
                this.lines.addElement(tl);
                tl = new TextLine();
                p = lineBreak+1;
                width -= breakWidth;
            }
        }

        // Text after the last break becomes the final word, without a trailing '\r'.
        if (ca.length-p > 0)
        {
            if (width > maxLineWidth)
                maxLineWidth = width;
            tl.offset = (w-width)/2;
            
            int tlen = ca.length-lineBreak-1;
            if (ca[ca.length-1] == '\r')
                tlen--;
            if (tlen > 0)
                tl.addWord(new String(ca, lineBreak+1, tlen));
        }

        // The last line is added only when it holds a word, so text ending in a newline gets no
        // empty line after it.
        if (tl.words.size() > 0)
            this.lines.addElement(tl);
    }
}
