/*
 * Starts the dictionary: each startApp call builds a new DictCanvas and makes it current, pausing
 * does nothing, and destroying only signals the end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DictMidlet extends MIDlet
{
    private Display display = null;

    public DictMidlet()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void startApp()
    {
        display = Display.getDisplay(this);

        DictCanvas canvas = new DictCanvas(this);
        display.setCurrent(canvas);
    }

}
