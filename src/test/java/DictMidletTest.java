/*
 * These tests start DictMidlet through Phone and check its direction, entry count, highlighted
 * headword, font size and saved settings across an exit. Each test starts a new MIDlet. Most use
 * the "memory" record store kind; the exit test uses "file" so that a setting outlives the MIDlet.
 * The load-failure test hides an index resource on disk and restores it in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DictMidletTest
{
    @Test
    public void startLoadsTheEnglishSpanishIndex() throws Exception
    {
        // Phone.start returns only after the reader exists and the canvas's run thread has ended,
        // so the fields below can be read directly.
        DictCanvas canvas = Phone.start("memory");

        assertEquals(0, canvas.direction);
        // Phone.count is entryOffsets length minus one, so 23 headwords are in direction 0.
        assertEquals(23, Phone.count(canvas));
        assertEquals("also", Phone.highlighted(canvas));
        // The second direction's index is not read at start; it is filled in on the first switch
        // to it.
        assertNull(canvas.entryData[1]);
    }

    @Test
    public void leftSoftKeySwitchesDirection() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");

        canvas.keyPressed(Phone.LEFT_SOFT);
        assertEquals(1, canvas.direction);
        assertEquals(24, Phone.count(canvas));
        // After the switch the highlight is on the first entry of the other list.
        assertEquals("agua", Phone.highlighted(canvas));

        canvas.keyPressed(Phone.LEFT_SOFT);
        assertEquals(0, canvas.direction);
        assertEquals(23, Phone.count(canvas));
        assertEquals("also", Phone.highlighted(canvas));
    }

    @Test
    public void keysPressedWhileTheIndexLoadsAreIgnored() throws Exception
    {
        Phone.start("memory");
        // not shown yet, so its loading thread has not made the list and the reader
        DictCanvas loading = new DictCanvas((DictMidlet)MIDletBridge.getCurrentMIDlet());

        // The canvas's list and reader are still absent here, so these presses must neither throw
        // nor change state.
        loading.keyPressed('2');
        loading.keyPressed(Phone.LEFT_SOFT);
        assertEquals(0, loading.direction);
    }

    @Test
    public void aDirectionWhoseIndexFailsToLoadLeavesTheOtherWorking() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");
        // new File(URI) needs the resource to sit in a directory on disk, since it accepts only
        // file: URIs.
        File index = new File(DictCanvas.class.getResource("/indexs0.dat").toURI());
        File hidden = new File(index.getPath() + ".hidden");
        // With indexs0.dat renamed, the switch to direction 1 cannot read its index.
        index.renameTo(hidden);
        try
        {
            canvas.keyPressed(Phone.LEFT_SOFT);
        }
        finally
        {
            // Restoring in finally keeps the file in place for later tests even if keyPressed
            // throws.
            hidden.renameTo(index);
        }
        assertNull(canvas.entryData[1]);
        canvas.keyPressed(Phone.LEFT_SOFT);
        // Back on direction 0, its list still shows its first entry.
        assertEquals(0, canvas.direction);
        assertEquals("also", Phone.highlighted(canvas));

        // the failed direction loads again on its next use
        canvas.keyPressed(Phone.LEFT_SOFT);
        assertEquals("agua", Phone.highlighted(canvas));
    }

    @Test
    public void keyZeroTogglesTheFontSize() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");
        assertEquals(Font.SIZE_MEDIUM, canvas.graphics.getFont().getSize());

        canvas.keyPressed('0');
        // Each press of '0' swaps between medium and small, starting from medium.
        assertEquals(Font.SIZE_SMALL, canvas.graphics.getFont().getSize());
        canvas.keyPressed('0');
        assertEquals(Font.SIZE_MEDIUM, canvas.graphics.getFont().getSize());
    }

    @Test
    public void rightSoftKeyExitsAndTheNextStartKeepsTheFontSize() throws Exception
    {
        // The loop starts with nothing saved in that directory.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        // the first exit adds record 1, the second overwrites it
        for (int i = 0; i < 2; i++)
        {
            DictCanvas canvas = Phone.start("file");
            DictMidlet midlet = (DictMidlet)MIDletBridge.getCurrentMIDlet();
            canvas.keyPressed('0');
            // First pass: medium becomes small and is saved on exit; second pass starts small and
            // becomes medium.
            int size = canvas.graphics.getFont().getSize();

            canvas.keyPressed(Phone.RIGHT_SOFT);
            // The right soft key ends the MIDlet, so the bridge no longer holds this instance.
            assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);

            // The new start must read back the size saved at exit.
            assertEquals(size, Phone.start("file").graphics.getFont().getSize());
        }
    }

    private static void deleteAll(File f)
    {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        for (int i = 0; children != null && i < children.length; i++)
            deleteAll(children[i]);
        f.delete();
    }
}
