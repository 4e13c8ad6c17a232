/*
 * Base adapter that builds fast-scroll sections from the subclass's getItems list. getSections
 * fills the section array through SectionUtils, using the shared sectionPositions list and
 * getSectionOffset, then calls onSectionsUpdated. getPositionForSection reads that list.
 */
package music.acsllc.musicplayer.adapters;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.widgets.indexScroller.IndexItem;
import music.acsllc.musicplayer.widgets.indexScroller.SectionIndexable;
import music.acsllc.musicplayer.widgets.indexScroller.SectionUtils;

public abstract class SectionedAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> implements SectionIndexable {

    private boolean sectionsEnabled = true;
    /**
     * This list is passed only to SectionUtils.getSections. Before the first getSections call it
     * is empty, so every index maps to -1.
     */
    private ArrayList<Integer> sectionPositions = new ArrayList<>();

    public void setSectionsEnabled(boolean enabled) {
        sectionsEnabled = enabled;
    }

    public boolean getSectionsEnabled() {
        return sectionsEnabled;
    }

    @Override
    public Object[] getSections() {
        // While sections are disabled this returns null and onSectionsUpdated is not called.
        if (getSectionsEnabled()) {
            Object[] sections = SectionUtils.getSections(getItems(), sectionPositions, getSectionOffset());
            onSectionsUpdated();
            return sections;
        }
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= sectionPositions.size()) {
            return -1;
        }
        return sectionPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    protected abstract List<? extends IndexItem> getItems();

    protected void onSectionsUpdated() {
    }

    protected int getSectionOffset() {
        return 0;
    }
}
