package music.acsllc.musicplayer.model.folder;

/**
 * A folder that holds music: its full path, its name and the number of audio files in it.
 */
public class FolderItem {
	public String path;
	public String name;
	public int count;

	public FolderItem(String path, String name, int count) {
		this.path = path;
		this.name = name;
		this.count = count;
	}
}
