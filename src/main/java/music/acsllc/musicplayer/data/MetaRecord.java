package music.acsllc.musicplayer.data;

/**
 * Tag values read from an audio file.
 */
public class MetaRecord {

  private MetaRecord() {}

  /**
   * Null fields were missing from the file; duration is in milliseconds, 0 when unknown.
   */
  public static class Entry {
    public String title;
    public String artist;
    public String album;
    public long duration;
  }
}
