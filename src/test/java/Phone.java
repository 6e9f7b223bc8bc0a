import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DictMidlet inside MicroEmulator, headless and in-process, and reads the state that
 * decides what its screen shows.
 */
final class Phone
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** Starts a new MIDlet with the given record store kind and waits until its index is loaded. */
    static DictCanvas start(String rms) throws Exception
    {
        // The system class loader lets the emulator load DictMidlet from the test classpath. The
        // rms argument picks records kept in memory or in files.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "DictMidlet"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // After 10 seconds it stops waiting and returns whatever is current, so a slow load fails
        // an assertion rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        while ((display.getCurrent() == null || get(display.getCurrent(), "reader") == null)
            && System.currentTimeMillis() < end)
            Thread.sleep(10);
        DictCanvas canvas = (DictCanvas)display.getCurrent();
        // the canvas's own thread still draws the list after it made the reader
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
        {
            // Any thread inside DictCanvas.run is joined so that the list is fully built before
            // the caller reads it.
            for (StackTraceElement frame : e.getValue())
                if (frame.getClassName().equals("DictCanvas") && frame.getMethodName().equals("run"))
                    e.getKey().join(10000);
        }
        return canvas;
    }

    /**
     * Presses the digit keys of taps, one group of presses a letter ("3 666 4" is "dog"); where a
     * group is on the same key as the one before, waits the second that ends a letter first.
     */
    static void type(DictCanvas canvas, String taps) throws Exception
    {
        char last = 0;
        for (String group : taps.split(" "))
        {
            // Without the pause, a group on the same key would keep cycling the previous letter,
            // and 1100 ms is past the one second letter timeout.
            if (group.charAt(0) == last)
                Thread.sleep(1100);
            for (char key : group.toCharArray())
                canvas.keyPressed(key);
            last = group.charAt(0);
        }
    }

    static void clear(DictCanvas canvas)
    {
        // At most 40 deletions, so a field that stops shrinking cannot loop forever.
        for (int i = 0; i < 40 && canvas.searchBox.getLength() > 0; i++)
            canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
    }

    static String field(DictCanvas canvas)
    {
        return new String(canvas.searchBox.getBuffer(), 0, canvas.searchBox.getLength());
    }

    /** The headword the list shows at index i of the current direction. */
    static String entry(DictCanvas canvas, int i)
    {
        int[] offsets = canvas.entryOffsets[canvas.direction];
        // Entries lie back to back, and the 3 last units of each entry are not part of the
        // headword. For example, offsets 0 and 8 give a headword of length 5.
        return new String(canvas.entryData[canvas.direction], offsets[i], offsets[i + 1] - offsets[i] - 3);
    }

    static String highlighted(DictCanvas canvas)
    {
        return entry(canvas, canvas.currentIndex);
    }

    static int count(DictCanvas canvas)
    {
        // offsets holds one more element than there are entries, and the last one marks the end of
        // the data.
        return canvas.entryOffsets[canvas.direction].length - 1;
    }

    static Object get(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
