/*
 * These tests drive the article and help reader that opens over the list. They read the reader's
 * private fields (active, lines, scrollPos, selectedLine, selectedWord) by reflection through
 * Phone.get. The lines helper turns each TextLine into its words vector so that an article can be
 * compared as text. A selectedWord of -1 means no word is picked. RIGHT from there picks the first
 * word, and LEFT from the first word returns to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PageReaderTest
{
    /**
     * Each test sets this before calling the helpers, which all press keys on it or read from it.
     */
    private DictCanvas canvas;

    @Test
    public void fireOpensTheHighlightedArticleAndAnotherKeyClosesIt() throws Exception
    {
        canvas = Phone.start("memory");
        // Types b, o, y; each group is taps on one digit key.
        Phone.type(canvas, "22 666 999");

        press(Canvas.FIRE);
        assertTrue(isOpen());
        assertEquals("[[boy], [chico], [niño]]", lines().toString());

        // FIRE with no word picked only closes the reader.
        press(Canvas.FIRE);
        assertFalse(isOpen());
        press(Canvas.FIRE);
        // Any other key, here '5', also closes it and keeps the search field and highlight as they
        // were.
        canvas.keyPressed('5');
        assertFalse(isOpen());
        assertEquals("boy", Phone.field(canvas));
        assertEquals("boy", Phone.highlighted(canvas));
    }

    @Test
    public void fireOnAPickedWordLooksItUpInTheOtherDirection() throws Exception
    {
        canvas = Phone.start("memory");
        Phone.type(canvas, "7777 666 66 4");
        press(Canvas.FIRE);

        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        assertEquals("canción", selectedWord());
        // FIRE on a picked word closes the reader, switches direction and searches for that word.
        press(Canvas.FIRE);

        assertFalse(isOpen());
        assertEquals(1, canvas.direction);
        assertEquals("canción", Phone.highlighted(canvas));
    }

    @Test
    public void keyOneShowsTheHelpPageWhichScrollsAndCloses() throws Exception
    {
        canvas = Phone.start("memory");

        canvas.keyPressed('1');
        assertTrue(isOpen());
        // The help text is longer than one page, so it can scroll.
        assertTrue(lines().size() > visibleLines());
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.UP);
        // Scroll goes 0, 1, 2, then back to 1: one line per press.
        assertEquals(1, reader("scrollPos"));

        press(Canvas.FIRE);
        assertFalse(isOpen());
        // Closing help with no word picked leaves the direction as it was.
        assertEquals(0, canvas.direction);
    }

    @Test
    public void theSelectionStaysOnADrawnLine() throws Exception
    {
        canvas = Phone.start("memory");
        canvas.keyPressed('1');
        int bottom = visibleLines() - 1;
        // Walks to the last word of the bottom visible line. The 100-press cap ends the loop if
        // the selection never gets there.
        for (int i = 0; i < 100 && (reader("selectedLine") < bottom || reader("selectedWord") < words(bottom).size() - 1); i++)
            press(Canvas.RIGHT);

        // past the last word of the bottom line
        press(Canvas.RIGHT);
        assertSelectionDrawn();

        // from the first word of the top line of a scrolled page
        canvas.keyPressed('5');
        canvas.keyPressed('1');
        press(Canvas.RIGHT);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.LEFT);
        assertSelectionDrawn();
        // The search field holds the word in lower case, so the word is lowered before comparing.
        String word = selectedWord().toLowerCase();
        press(Canvas.FIRE);
        // Help was opened from direction 0, so the looked-up word lands in direction 1.
        assertEquals(1, canvas.direction);
        assertEquals(word, Phone.field(canvas));
    }

    @Test
    public void closingWithNoWordSelectedLooksNothingUp() throws Exception
    {
        canvas = Phone.start("memory");
        Phone.type(canvas, "7777 666 66 4");
        press(Canvas.FIRE);

        press(Canvas.RIGHT);
        press(Canvas.LEFT);
        assertEquals(-1, reader("selectedWord"));
        press(Canvas.FIRE);

        assertFalse(isOpen());
        assertEquals(0, canvas.direction);
        // The highlight stays on the entry whose article was open.
        assertEquals("song", Phone.highlighted(canvas));
    }

    private void assertSelectionDrawn() throws Exception
    {
        int line = reader("selectedLine");
        int scrollPos = reader("scrollPos");
        assertTrue(line >= scrollPos && line < scrollPos + visibleLines());
        assertTrue(reader("selectedWord") >= 0 && reader("selectedWord") < words(line).size());
    }

    private void press(int gameAction)
    {
        // getKeyCode maps the game action to this device's key code, which is what keyPressed
        // expects.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Lines drawPage fits between the scroll markers. */
    private int visibleLines()
    {
        // The 12 pixels are kept for the markers, and each line takes the font height plus 1. E.g.
        // height 320 with a 15-pixel font gives 308 / 16 = 19 lines.
        return (canvas.getHeight() - 12) / (canvas.graphics.getFont().getHeight() + 1);
    }

    private boolean isOpen() throws Exception
    {
        return ((PageReader)Phone.get(canvas, "reader")).active;
    }

    private int reader(String field) throws Exception
    {
        return ((Integer)Phone.get(Phone.get(canvas, "reader"), field)).intValue();
    }

    private Vector lines() throws Exception
    {
        Vector words = new Vector();
        Vector lines = (Vector)Phone.get(Phone.get(canvas, "reader"), "lines");
        for (int i = 0; i < lines.size(); i++)
            words.addElement(((TextLine)lines.elementAt(i)).words);
        return words;
    }

    private Vector words(int line) throws Exception
    {
        return (Vector)lines().elementAt(line);
    }

    private String selectedWord() throws Exception
    {
        return (String)words(reader("selectedLine")).elementAt(reader("selectedWord"));
    }
}
