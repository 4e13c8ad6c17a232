/*
 * Reads the title, artist, album and duration tags of one audio file path into a MetaRecord.Entry,
 * leaving a field null or 0 when its tag is absent or the read fails.
 */
package music.acsllc.musicplayer.data;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Reads the tags of audio files with MediaMetadataRetriever.
 */
public class MetaDataReader {

  private final Context context;

  public MetaDataReader(Context context) {
    this.context = context;
  }

  /**
   * Returns an empty entry when the file cannot be read.
   */
  public MetaRecord.Entry readMetaData(String path) {
    MetaRecord.Entry entry = new MetaRecord.Entry();
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      entry.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      entry.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      entry.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      // A missing duration tag leaves 0. A non-numeric value makes parseLong throw, and the catch
      // below keeps the fields already filled.
      if (!TextUtils.isEmpty(duration)) {
        entry.duration = Long.parseLong(duration);
      }
    } catch (Exception e) {
      ThrowableExtension.printStackTrace(e);
    } finally {
      // Release failures are swallowed so the entry is still returned.
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
    return entry;
  }
}
