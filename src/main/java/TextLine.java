import java.util.Vector;

/**
 * This class contains the separated words of a line of text.
 */
public final class TextLine
{
    Vector words = new Vector();

    // pixel offset: used to center line
    int offset;

    public final void addWord(String w)
    {
        words.addElement(w);
    }

}
