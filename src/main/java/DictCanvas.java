/*
 * Runs a two-direction word lookup screen on a full-screen game canvas. The first showNotify
 * starts a thread that reads the saved font size, loads the current direction's index files into a
 * packed byte array with an offset table, builds the search field and page reader, and draws the
 * list. search() walks the keys by halving steps to set currentIndex, and render() draws a window
 * of keys around it. keyPressed offers each key to the page reader first, then to the soft keys,
 * help, list movement and the search field. PageReader reads entryData, entryOffsets, direction,
 * currentIndex and graphics directly and calls back toggleLanguage, search and render.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Main application canvas.
 */
public final class DictCanvas extends GameCanvas
    implements Runnable
{
    private DictMidlet midlet;
    /**
     * True until the first showNotify, so the loading thread starts once even if the canvas is
     * hidden and shown again.
     */
    private boolean firstShow;

    // dictionary data for each direction (en -> es, es -> en):
    // entry bytes (key followed by file index and 2-byte position),
    // start offset of each entry and number of entries

    byte[][] entryData;
    /**
     * Per direction, one start offset per entry plus a final end offset, so entry i's key spans
     * offsets[i] up to offsets[i+1]-3 and the three bytes before offsets[i+1] are its trailer.
     */
    int[][] entryOffsets;
    /**
     * Stays 0 for a direction until its index header is read, and is set back to 0 when loading
     * fails.
     */
    private int[] entryCounts;

    
    private Settings settings;
    private PageReader reader;
    private int softLeftKey = 0;
    private int softRightKey = 0;
    public int backKey = -8;
    /**
     * Off-screen buffer graphics taken in run(); this class and PageReader draw through it and
     * show it with flushGraphics.
     */
    public Graphics graphics = null;

    // dictionary languages
    int direction = 0;
    /**
     * Indexed by direction, the letter goes into the resource names of both the index files and
     * the entry text files.
     */
    char[] langCodes = {'e', 's'};

    // current selected index on search result list
    int currentIndex = 0;
    
    /**
     * Created in run() after the index loads; render reads its height, so render must not run
     * before it exists.
     */
    MultiTapField searchBox = null;
    
    public DictCanvas(DictMidlet midlet)
    {
        // false keeps key events flowing to keyPressed and keyRepeated instead of suppressing
        // them.
        super(false);

        firstShow = true;
        this.midlet = midlet;
        setFullScreenMode(true);
        entryData = new byte[2][];
        entryOffsets = new int[2][];
        entryCounts = new int[2];
        this.settings = new Settings();

        detectSoftKeys();
    }

    protected final void showNotify()
    {
        if (firstShow)
        {
            // Index loading and the first draw run on their own thread rather than inside this
            // notification callback.
            Thread t = new Thread(this);
            t.start();
            firstShow = false;
        }
    }
    

    /**
     * Load user settings and the dictionary indexes of the
     * current direction, then draw the screen.
     */
    public final void run()
    {
        this.graphics = getGraphics();

        // font size is stored in record 1
        try
        {
            // Creates the store if absent; getRecord(1) throws when nothing has been saved yet,
            // and the catch then leaves fontSize at the int default.
            settings.store = RecordStore.openRecordStore("data", true);
            byte[] record = settings.store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            settings.fontSize = dis.readInt();
            dis.close();
        }
        catch (Exception e) {}
        // The int default 0 equals Font.SIZE_MEDIUM, so a first run starts at medium; any stored
        // value other than small or medium falls back to small.
        if (settings.fontSize != Font.SIZE_SMALL && settings.fontSize != Font.SIZE_MEDIUM)
            settings.fontSize = Font.SIZE_SMALL;

        // Loading draws progress, so it needs the graphics taken above; the reader is created only
        // after it, which keeps keyPressed idle until loading ends.
        loadIndexes();
        this.searchBox = new MultiTapField(this, 0, getWidth(), getHeight());
        this.reader = new PageReader(this);

        render();
        flushGraphics();
    }

    // Load dictionary indexes
    private void loadIndexes()
    {
        entryCounts[direction] = 0;
        int count = 0, i = 0;
        int k = 0; // write position in entry data
        Font f = this.graphics.getFont();
        int lineheight = f.getHeight();
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, getWidth(), getHeight());
        this.graphics.setColor(0x00DACFBF);
        this.graphics.drawString("Loading...", 1, lineheight*5, Graphics.LEFT | Graphics.TOP);
        flushGraphics();
        // Each index file is read whole into this buffer, so no file can be longer than it.
        byte[] fileBuffer = new byte[61000];
        try
        {
            do
            {
                // Files are numbered from 0 per direction, so direction 0 reads /indexe0.dat,
                // /indexe1.dat and so on; a missing file gives a null stream, and the exception
                // from read lands in the Throwable handler.
                InputStream is = getClass().getResourceAsStream("/index"+this.langCodes[this.direction]+i+".dat");
                int totalRead = 0, tempread = 0;
                while ((tempread = is.read(fileBuffer, totalRead, fileBuffer.length - totalRead)) != -1)
                {
                    totalRead += tempread;
                    if (totalRead > fileBuffer.length)
                        System.out.println("buffer overflow");
                }
                is.close();
                
                int j = 0; // read position in input buffer

                // first index file starts with entry count and data size; initialize
                if (i == 0)
                {
                    // entry count
                    this.entryCounts[this.direction] = readInt(fileBuffer, j);
                    j += 4;
                    // data size
                    int dataSize = readInt(fileBuffer, j);
                    j += 4;
                    
                    // Sized as the header's data size plus three bytes per entry for the file
                    // index and position trailers.
                    this.entryData[this.direction] = new byte[dataSize + 3*this.entryCounts[this.direction]];
                    // One slot more than the entry count holds the end offset of the last entry,
                    // written after the loop.
                    this.entryOffsets[this.direction] = new int[this.entryCounts[this.direction]+1];
                }

                // Each record is the key bytes, a ';' and three trailer bytes, and every file must
                // hold whole records, since parsing of a file stops at its end. For example casa;
                // 0x02 0x01 0x2C is stored as casa 0x02 0x01 0x2C, and the next entry starts seven
                // bytes later.
                do
                {
                    this.entryOffsets[this.direction][count] = k;
                    do
                    {
                        this.entryData[this.direction][k] = fileBuffer[j];
                        k++;
                        j++;
                    }
                    while (this.entryData[this.direction][k-1] != ';');
                    if (k >= this.entryData[this.direction].length)
                        System.out.println("buffer overflow");

                    k--; // overwrite the ';' separator

                    // Trailer: one byte of text file number, then the position in that file, high
                    // byte first, as PageReader decodes it.
                    this.entryData[this.direction][k] = fileBuffer[j]; // file index
                    k++;
                    j++;
                    this.entryData[this.direction][k] = fileBuffer[j]; // position in file
                    k++;
                    j++;
                    this.entryData[this.direction][k] = fileBuffer[j];
                    k++;
                    j++;

                    if (count >= this.entryCounts[direction])
                        System.out.println("buffer overflow");
                    count++;
                }
                while (j < totalRead);
                this.graphics.setColor(0);
                int w = f.stringWidth("Loading...") + 2;
                this.graphics.fillRect(w, lineheight*5, getWidth()-w, lineheight);
                this.graphics.setColor(0x00DACFBF);
                this.graphics.drawString(""+count, w, lineheight*5, Graphics.LEFT | Graphics.TOP);
                flushGraphics();
                i++;
            }
            while (count < this.entryCounts[this.direction]); // continue with next index file until all entries are read
        }
        catch (IOException ioe)
        {
            this.graphics.setColor(0x00DACFBF);
            this.graphics.drawString(ioe.getMessage(), 1, 1, Graphics.LEFT | Graphics.TOP);
            flushGraphics();
            return;
        }
        catch (Throwable error)
        {
            // Measured before the array is dropped below, so the figure shows memory in use when
            // loading failed.
            long usedMemory = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
            // only this direction is dropped, to be loaded again on its next use
            this.entryData[this.direction] = null;
            this.entryCounts[this.direction] = 0;
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e) {};

            this.graphics.setColor(0x00DACFBF);
            this.graphics.drawString(error.toString(), 1, 1, Graphics.LEFT | Graphics.TOP);
            this.graphics.drawString("entries read = "+count, 1, lineheight, Graphics.LEFT | Graphics.TOP);
            String m = "Used memory: " + Long.toString(usedMemory);
            this.graphics.drawString(m, 1, 2*lineheight, Graphics.LEFT | Graphics.TOP);
            this.graphics.drawString("index file = "+i, 1, 3*lineheight, Graphics.LEFT | Graphics.TOP);
            flushGraphics();        
            return;
        }

        // offset for the last entry
        this.entryOffsets[this.direction][count] = k;
    }

    /**
     * Reads four bytes as a big-endian int; masking each byte with 0xff stops sign extension, so
     * bytes 00 00 01 2C give 300.
     */
    private static int readInt(byte[] b, int pos)
    {
        return ((b[pos] & 0xff) << 24) + ((b[pos+1] & 0xff) << 16) + ((b[pos+2] & 0xff) << 8) + (b[pos+3] & 0xff);
    }

    /**
     * Sets currentIndex to the entry matching the search text, or to the entry where the walk
     * stops, over keys built by entryText; empty text selects entry 0.
     */
    public final void search()
    {
        char[] input = this.searchBox.getBuffer();
        int len = this.searchBox.getLength();
        
        if (len > 0)
        {
            // result position
            int pos;
            int step;
            int shift;
            int prevShift = 0;
            // number of iterations in search
            int iterations = 0;

            // Position and step both start at half the entry count, but the step is halved before
            // the first move, so the first jump is a quarter of the list.
            pos = entryCounts[this.direction]/2;
            step = entryCounts[this.direction]/2;
            shift = 0;
            // The cap ends the walk even when the step is 1 and it moves one entry at a time.
            while (iterations < 50)
            {
                if (step > 1)
                    step = step / 2;

                // input is search string
                String word = entryText(pos);
                // Query letters get the same shifted mapping entryText applies to keys, so both
                // sides compare under one ordering; 'o' becomes 'p' and 'ñ' becomes 'o', placing ñ
                // right after n, and accented letters fold as entryText folds them.
                String q = "";
                for (int j = 0; j < len; j++)
                {
                    if (input[j] >= 'o' && input[j] <= 'z')
                    {
                        q += (char)(input[j]+1);
                    }
                    else if ("ñáéíóúç".indexOf(input[j]) >= 0)
                    {
                        q += "oaeipvc".charAt("ñáéíóúç".indexOf(input[j]));
                    }
                    else
                    {
                        q += input[j];
                    }
                }

                // compareTo orders by character values and puts a prefix before the longer string,
                // so cas sorts before casa.
                shift = q.compareTo(word);
                // With keys a to h at 0 to 7 and query cz: e at 4 is after it, so pos goes to 2; c
                // is before it, so pos goes to 3 and prevShift is recorded; d is after it, so the
                // walk stops at 3.
                if (step == 1 && shift < 0 && prevShift > 0)
                {
                    break;
                }

                // Only a comparison made one entry away may end the walk above.
                if (step == 1)
                    prevShift = shift;
                
                if (shift < 0)
                {
                    // go below
                    if (pos-step >= 0)
                    {
                        pos = pos - step;
                    }
                    else
                    {
                        break;
                    }
                }
                else if (shift > 0)
                {
                    // go above
                    if (pos+step < this.entryOffsets[this.direction].length-1)
                    {
                        pos = pos + step;
                    }
                    else
                    {
                        break;
                    }
                }
                else // shift == 0
                {
                    break;
                }
                
                iterations++;
            }

            // With no exact match this is the first entry after the query, so the first one with
            // the prefix.
            this.currentIndex = pos;
        }
        else
        {
            this.currentIndex = 0;
        }
    }

    /**
     * Builds the comparison key from the bytes before the trailer: '-' and '/' are dropped, spaces
     * are kept only in the last two key bytes, and letters are lowercased under the same o-to-z
     * shift the query gets. For example Sol becomes tpl, as does the query sol.
     */
    private String entryText(int pos)
    {
        int start = this.entryOffsets[this.direction][pos];
        byte[] buf = new byte[this.entryOffsets[this.direction][pos+1]-3-start];
        int i = 0;
        int e = this.entryOffsets[this.direction][pos+1]-3;
        for (int j = start; j < e; j++)
        {
            byte b = this.entryData[this.direction][j];
            if (b != '-' && b != '/' && (b != ' ' || j >= e-2))
            {
                // Shifting o to z up by one frees o for the letter placed after n; z becomes '{',
                // which the next test still counts as lowercase.
                if (b >= 'o' && b <= 'z')
                    b++;
                if (b >= 'a' && b <= 'z' + 1)
                {
                }
                else
                {
                    if (b >= 'O' && b <= 'Z')
                        b++;
                    // Capitals got the same shift above and move to lowercase here, so S becomes T
                    // and then t; bytes of 128 and above are negative as Java bytes, pass none of
                    // these range tests and reach only the table below.
                    if (b >= 'A' && b <= 'Z' + 1)
                        b += 'a' - 'A';

                    // simulate accent deletion
                    if (b == (byte)225) b = 'a';
                    else if (b == (byte)193) b = 'a';
                    else if (b == (byte)241) b = 'o';
                    else if (b == (byte)243) b = 'p';
                    else if (b == (byte)209) b = 'o';
                    else if (b == (byte)233) b = 'e';
                    else if (b == (byte)201) b = 'e';
                    else if (b == (byte)237) b = 'i';
                    else if (b == (byte)205) b = 'i';
                    else if (b == (byte)231) b = 'c';
                    else if (b == (byte)199) b = 'c';
                    // ú, Ú
                    else if (b == (byte)250) b = 'v';
                    else if (b == (byte)218) b = 'v';
                }

                buf[i] = b;
                i++;
            }
        }
        
        return new String(buf, 0, i);
    }

    protected final void render()
    {
        // The font is rebuilt from settings on every render, so a size change from the 0 key shows
        // on the next draw, and PageReader measures with this same font.
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, this.settings.fontSize);
        graphics.setFont(f);
        int lineheight = f.getHeight();
        
        // title bar background
        graphics.setColor(0x0018232B);
        graphics.fillRect(0, 0, getWidth(), lineheight);
        graphics.setColor(0x00000000);
        graphics.fillRect(0, lineheight, getWidth(), getHeight()-this.searchBox.getHeight()-lineheight); 
        graphics.setColor(0x00FFFFFF);
        String t;
        if (this.direction == 0)
            t = "English - Spanish";
        else
            t = "Spanish - English ";
        graphics.drawString(t, (getWidth()-f.stringWidth(t))/2, 1, Graphics.LEFT | Graphics.TOP);
        
        int numlines = (getHeight()-this.searchBox.getHeight()-lineheight)/lineheight;
        
        // center current selection
        int pos = this.currentIndex-(numlines/2);
        // With 10 rows and currentIndex 100 the window shows entries 95 to 104, the selection in
        // the sixth row under the title; near the top pos clamps to 0, and near the end fewer rows
        // are filled.
        if (pos < 0)
            pos = 0;
        
        int to = pos+numlines;
        if (to > entryCounts[this.direction])
            to = entryCounts[this.direction];

        for (int i = pos; i < to; i++)
        {
            if (i == this.currentIndex)
            {
                graphics.setColor(0x005A6EFB);
            }
            else
            {
                graphics.setColor(0x00ffffff);
            }
            
            // Shows the stored key bytes, not the folded form from entryText; the length is the
            // gap to the next offset minus the three trailer bytes.
            String entry = new String(this.entryData[this.direction], this.entryOffsets[this.direction][i], this.entryOffsets[this.direction][i+1]-this.entryOffsets[this.direction][i]-3);
            
            graphics.drawString(entry, 1, (i-pos+1)*lineheight, Graphics.LEFT | Graphics.TOP);
        }

        this.searchBox.paint();
    }

    // Handle key presses that are common to all different menu displays.
    public final void keyPressed(int keyCode)
    {
        int action = -1;
        // digit keys are not mapped to game actions
        if (keyCode < '0' || keyCode > '9')
        {
            // Skipping digits keeps keys such as 2 and 8 from becoming up and down on devices that
            // map them to game actions, so they reach the search field as text.
            try
            {
                action = getGameAction(keyCode);
            }
            catch (Exception e) {}
        }

        // keys pressed while the indexes are still loading are ignored
        if (this.reader == null)
            return;

        // give page reader the opportunity to process key pressed
        if (this.reader.handleKey(action))
            return;
        
        // Soft left switches direction and reruns the current query against the other index, so
        // the list shows its match there.
        if (keyCode == this.softLeftKey)
        {
            toggleLanguage();
            search(); // refresh list
            render();
            flushGraphics();
            return;
        }
        else if (keyCode == this.softRightKey)
        {
            // exit, storing font size in record 1
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(this.settings.fontSize);
                dos.close();
                byte[] data = bos.toByteArray();
                // A store with no records gets one added, which in a new store takes ID 1;
                // otherwise record 1 is overwritten.
                if (this.settings.store.getNumRecords() == 0)
                    this.settings.store.addRecord(data, 0, data.length);
                else
                    this.settings.store.setRecord(1, data, 0, data.length);
            }
            catch (Exception e) {}
            midlet.notifyDestroyed();
            return;
        }
        else if (keyCode == '1')
        {
            // Help is read like an entry, a length-prefixed record at offset 0; marking the reader
            // active sends later keys to it.
            this.reader.loadEntry("/help.txt", 0);
            this.reader.active = true;
            this.reader.drawPage();
            return;
        }

        if (action == Canvas.DOWN)
        {
            this.currentIndex = this.currentIndex + 1;
            if (this.currentIndex >= this.entryCounts[this.direction])
                this.currentIndex = this.entryCounts[this.direction]-1;
        }
        else if (action == Canvas.UP)
        {
            this.currentIndex = this.currentIndex - 1;
            if (this.currentIndex < 0)
                this.currentIndex = 0;
        }
        
        // Every key that gets here goes to the search field, including after an up or down move;
        // when the field reports the key handled, this method returns without the redraw below.
        if (this.searchBox.handleKey(keyCode, action))
            return;

        if (keyCode == '0')
        {
            if (this.settings.fontSize == Font.SIZE_SMALL)
                this.settings.fontSize = Font.SIZE_MEDIUM;
            else
                this.settings.fontSize = Font.SIZE_SMALL;
        }

        render();

        flushGraphics();
    }

    /**
     * Switches direction, loads that direction's index on first use or after a failed load, and
     * resets the selection; both callers run search afterwards.
     */
    void toggleLanguage()
    {
        if (this.direction == 0)
            this.direction = 1;
        else
            this.direction = 0;
        
        if (this.entryData[this.direction] == null)
        {
            loadIndexes();
        }
        
        this.currentIndex = 0;
    }
    
    /**
     * Only held up and down keys repeat, through keyPressed, so holding them scrolls the list or
     * an open page.
     */
    protected final void keyRepeated(int keyCode)
    {
        int action = -1;
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception e) {};

        if (action == Canvas.UP || action == Canvas.DOWN)
            keyPressed(keyCode);
    }

        /**
         * Chooses soft key codes: first by checking for two vendor UI classes with fixed codes,
         * then by probing candidate pairs and taking the first left code whose key name contains
         * SOFT, together with the right code at the same index.
         */
        private void detectSoftKeys()
        {
                this.softLeftKey = 0;
                this.softRightKey = 0;

                // detect Nokia Series 60 FullCanvas class
                try
                {
                        Class.forName("com.nokia.mid.ui.FullCanvas");
                        this.softLeftKey = -6;
                        this.softRightKey = -7;
                        return;
                }
                catch (ClassNotFoundException noNokia) {};

                // detect Siemens Gamelib Light class
                try
                {
                        Class.forName("com.siemens.mp.game.Light");
                        this.softLeftKey = -1;
                        this.softRightKey = -4;
                        return;
                }
                catch (ClassNotFoundException noSiemens) {};

                // other devices may name their soft keys "SOFT..."
                // use Canvas.getKeyName() to detect them
                int[] tryLeftKeys = { -6, -21, 21, -202 };
                int[] tryRightKeys = { -7, -22, 22, -203 };

                for (int i = 0; i < tryLeftKeys.length; i++)
                {
                        try
                        {
                                // getKeyName throws for codes the device does not know, and the
                                // catch moves on; if -21 is named SOFT1, the pair -21 and -22 is
                                // taken.
                                String softName = getKeyName(tryLeftKeys[i]).toUpperCase();
                                if (softName.indexOf("SOFT") >= 0)
                                {
                                        this.softLeftKey = tryLeftKeys[i];
                                        this.softRightKey = tryRightKeys[i];
                                        if (this.softRightKey == -203)
                                            backKey = -204;
                                        break;
                                }
                        }
                        catch (Exception e) {}
                }
        }
}
