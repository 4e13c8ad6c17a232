/*
 * Plain data for one row of the directory listing. Counts default to -1, which the row text treats
 * as unknown and omits. copy duplicates each field but shares the same meta entry rather than
 * copying it.
 */
package music.acsllc.musicplayer.directory;

import music.acsllc.musicplayer.data.MetaRecord;

public class DirectoryItem {

    public String path;
    public String name;
    public boolean isFolder;
    public boolean isEmpty;
    public int subFolderCount = -1;
    public int mediaFileCount = -1;
    public boolean hasMedia;
    public MetaRecord.Entry meta;

    public DirectoryItem copy() {
        DirectoryItem rec = new DirectoryItem();
        rec.path = path;
        rec.name = name;
        rec.isFolder = isFolder;
        rec.isEmpty = isEmpty;
        rec.subFolderCount = subFolderCount;
        rec.mediaFileCount = mediaFileCount;
        rec.hasMedia = hasMedia;
        rec.meta = meta;
        return rec;
    }


}
