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
        DictCanvas canvas = Phone.start("memory");

        assertEquals(0, canvas.direction);
        assertEquals(23, Phone.count(canvas));
        assertEquals("also", Phone.highlighted(canvas));
        assertNull(canvas.entryData[1]);
    }

    @Test
    public void leftSoftKeySwitchesDirection() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");

        canvas.keyPressed(Phone.LEFT_SOFT);
        assertEquals(1, canvas.direction);
        assertEquals(24, Phone.count(canvas));
        assertEquals("agua", Phone.highlighted(canvas));

        canvas.keyPressed(Phone.LEFT_SOFT);
        assertEquals(0, canvas.direction);
        assertEquals(23, Phone.count(canvas));
        assertEquals("also", Phone.highlighted(canvas));
    }

    @Test
    public void keyZeroTogglesTheFontSize() throws Exception
    {
        DictCanvas canvas = Phone.start("memory");
        assertEquals(Font.SIZE_MEDIUM, canvas.graphics.getFont().getSize());

        canvas.keyPressed('0');
        assertEquals(Font.SIZE_SMALL, canvas.graphics.getFont().getSize());
        canvas.keyPressed('0');
        assertEquals(Font.SIZE_MEDIUM, canvas.graphics.getFont().getSize());
    }

    @Test
    public void rightSoftKeyExitsAndTheNextStartKeepsTheFontSize() throws Exception
    {
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        // the first exit adds record 1, the second overwrites it
        for (int i = 0; i < 2; i++)
        {
            DictCanvas canvas = Phone.start("file");
            DictMidlet midlet = (DictMidlet)MIDletBridge.getCurrentMIDlet();
            canvas.keyPressed('0');
            int size = canvas.graphics.getFont().getSize();

            canvas.keyPressed(Phone.RIGHT_SOFT);
            assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);

            assertEquals(size, Phone.start("file").graphics.getFont().getSize());
        }
    }

    private static void deleteAll(File f)
    {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteAll(children[i]);
        f.delete();
    }
}
