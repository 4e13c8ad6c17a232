package music.acsllc.musicplayer.widgets.indexScroller;

import android.widget.SectionIndexer;

/**
 * Implementers provide getSections, getPositionForSection and getSectionForPosition from
 * SectionIndexer.
 */
public interface SectionIndexable extends SectionIndexer {

    // Adds nothing to SectionIndexer.
}
