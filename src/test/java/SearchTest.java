/*
 * These tests check multi-tap search on the list. Each group of taps on one digit key makes one
 * letter of the search field. After every change, the highlight moves to the first headword at or
 * after the field's text. LEFT deletes the last letter, and UP and DOWN move one entry and stop at
 * either end. They also check that ñ and accented letters sort where the search expects.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SearchTest
{
    @Test
    public void typingMovesToTheFirstEntryAtOrAfterTheText() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");

        // The taps give d, o, g.
        Phone.type(canvas, "3 666 4");

        assertEquals("dog", Phone.field(canvas));
        assertEquals("dog", Phone.highlighted(canvas));
    }

    @Test
    public void leftDeletesTheLastLetterAndSearchesAgain() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");
        // The field is "ho", and "home" is the first entry at or after it.
        Phone.type(canvas, "44 666");
        assertEquals("home", Phone.highlighted(canvas));

        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        assertEquals("h", Phone.field(canvas));
        assertEquals("heart", Phone.highlighted(canvas));

        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        assertEquals("", Phone.field(canvas));
        // An empty field moves the highlight to the first entry.
        assertEquals("also", Phone.highlighted(canvas));

        // an empty field stays empty, and the next letter is its first
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        Phone.type(canvas, "22");
        assertEquals("b", Phone.field(canvas));
        assertEquals("book", Phone.highlighted(canvas));
    }

    @Test
    public void upAndDownMoveOneEntryAndStopAtBothEnds() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");
        int up = canvas.getKeyCode(Canvas.UP);
        int down = canvas.getKeyCode(Canvas.DOWN);

        canvas.keyPressed(down);
        // keyRepeated moves like keyPressed, so these two steps go from "also" to "book".
        canvas.keyRepeated(down);
        assertEquals("book", Phone.highlighted(canvas));
        canvas.keyRepeated(up);
        canvas.keyPressed(up);
        // The third step up finds the list's first entry and goes no further.
        canvas.keyPressed(up);
        assertEquals("also", Phone.highlighted(canvas));

        // Thirty steps is more than the 23 entries, so the highlight stops on the last one.
        for (int i = 0; i < 30; i++)
            canvas.keyRepeated(down);
        assertEquals("year", Phone.highlighted(canvas));
    }

    @Test
    public void aPrefixAndAnExactWordLandOnTheirOwnFirstEntry() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");
        // The field "son" is a prefix, and "song" is the first entry after it.
        Phone.type(canvas, "7777 666 66");
        assertEquals("song", Phone.highlighted(canvas));

        Phone.clear(canvas);
        // The field is cleared before switching so the Spanish search starts empty.
        canvas.keyPressed(Phone.LEFT_SOFT);
        // Four taps on 6 give ñ, so this spells pequeño.
        Phone.type(canvas, "7 33 77 88 33 6666 666");
        assertEquals("pequeño", Phone.field(canvas));
        assertEquals("pequeño", Phone.highlighted(canvas));
    }

    @Test
    public void enyeAndAccentedHeadwordsSortAsTheSearchCompares() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");
        canvas.keyPressed(Phone.LEFT_SOFT);

        Phone.type(canvas, "66 444 6666");
        assertEquals("niño", Phone.highlighted(canvas));

        Phone.clear(canvas);
        // "arb" lands on "árbol", so á sorts with a.
        Phone.type(canvas, "2 777 22");
        assertEquals("árbol", Phone.highlighted(canvas));
    }

    @Test
    public void keyLettersWrapAndAPauseStartsANewLetter() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");

        // Key 2 cycles through three letters, so the fourth tap wraps back to a.
        Phone.type(canvas, "2222");
        assertEquals("a", Phone.field(canvas));
        // Key 6 cycles through four letters (m, n, o, ñ), so the fifth tap is m again. After the
        // pause, one more tap starts a second m.
        Phone.type(canvas, "66666 6");
        assertEquals("amm", Phone.field(canvas));
    }
}
