import javax.microedition.rms.RecordStore;

/**
 * User settings (content is stored in record 1 of private record store).
 */
public final class Settings
{
    /**
    * Private record store used to store user settings.
    */
    RecordStore store;

    // font size
    int fontSize;
}
