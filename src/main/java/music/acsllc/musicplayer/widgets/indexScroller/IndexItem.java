/*
 * Contract for list entries that carry a title and an assignable section label.
 */
package music.acsllc.musicplayer.widgets.indexScroller;

public interface IndexItem {

    void setSectionTitle(String sectionTitle);

    String getSection();

    String getTitle();
}
