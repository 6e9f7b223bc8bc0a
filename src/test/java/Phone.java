import java.lang.reflect.Field;
import java.util.Map;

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
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "DictMidlet"});
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        long end = System.currentTimeMillis() + 10000;
        while ((display.getCurrent() == null || get(display.getCurrent(), "reader") == null)
            && System.currentTimeMillis() < end)
            Thread.sleep(10);
        DictCanvas canvas = (DictCanvas)display.getCurrent();
        // the canvas's own thread still draws the list after it made the reader
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
        {
            for (StackTraceElement frame : e.getValue())
                if (frame.getClassName().equals("DictCanvas") && frame.getMethodName().equals("run"))
                    e.getKey().join(10000);
        }
        return canvas;
    }

    /** The headword the list shows at index i of the current direction. */
    static String entry(DictCanvas canvas, int i)
    {
        int[] offsets = canvas.entryOffsets[canvas.direction];
        return new String(canvas.entryData[canvas.direction], offsets[i], offsets[i + 1] - offsets[i] - 3);
    }

    static String highlighted(DictCanvas canvas)
    {
        return entry(canvas, canvas.currentIndex);
    }

    static int count(DictCanvas canvas)
    {
        return canvas.entryOffsets[canvas.direction].length - 1;
    }

    static Object get(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
