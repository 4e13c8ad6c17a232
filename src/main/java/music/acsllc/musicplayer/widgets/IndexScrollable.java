package music.acsllc.musicplayer.widgets;

/**
 * Adapters whose rows have a short label (usually the first letter of the title), shown by
 * IndexFastScrollRecyclerView while the user drags along its index bar. The section list itself
 * comes from indexScroller.SectionIndexable.
 */
public interface IndexScrollable {

    String getSectionName(int position);
}
