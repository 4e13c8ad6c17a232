/*
 * Groups list items into one-character sections taken from each title's first character and sorts
 * them for a fast-scroll index. sortBySection gives every item a section first: the uppercase
 * ASCII letter, or "#" for anything else or an empty title. It then sorts by section and, within a
 * section, by title using locale-aware collation. getSections walks the sorted list and records
 * each distinct section in first-seen order, together with the list position of its first item.
 * Call sortBySection before getSections so each section is contiguous and each recorded position
 * marks where that section starts.
 */
package music.acsllc.musicplayer.widgets.indexScroller;

import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SectionUtils {

    /**
     * Direction multiplier used by the comparators: at 1 the raw differences keep their sign
     * (ascending), while at -1 they would be negated to reverse the order.
     */
    private static int comparator = 1; // 1 = ascending, -1 = descending

    /**
     * Orders items by the first character of their section, then by title through a Collator.
     * Titles therefore follow the default locale's dictionary order rather than raw char codes, in
     * which every uppercase letter precedes every lowercase one.
     */
    private static class CollatorComparator implements Comparator {

        private Collator collator;

        public CollatorComparator() {

            // Built once per comparator instance; sortBySection creates a new comparator on each
            // call, so the current default locale is picked up on every sort.
            collator = Collator.getInstance(Locale.getDefault());
        }

        @Override
        public int compare(Object object1, Object object2) {

            return compareItems((IndexItem) object1, (IndexItem) object2);
        }

        public int compareItems(IndexItem indexItem1, IndexItem indexItem2) {

            // Sections must be non-empty here; sortBySection always assigns a one-character
            // section before it sorts.
            char c1 = indexItem1.getSection().charAt(0);
            char c2 = indexItem2.getSection().charAt(0);

            // '#' is remapped so it lands after the letters in either direction. Ascending, 'A'
            // against '#' gives 1 * (65 - 255) = -190; descending, it gives -1 * (65 - 0) = -65.
            // Both results put 'A' first.
            if (c1 == '#') {

                c1 = (comparator > 0) ? (char) 255 : (char) 0;
            }

            if (c2 == '#') {

                c2 = (comparator > 0) ? (char) 255 : (char) 0;
            }

            int result = comparator * (c1 - c2);

            // Same section, so the tie is broken by title.
            if (result == 0) {

                String title1 = indexItem1.getTitle();
                String title2 = indexItem2.getTitle();

                boolean title1Empty = TextUtils.isEmpty(title1);
                boolean title2Empty = TextUtils.isEmpty(title2);

                if ((!title1Empty) && (!title2Empty)) {

                    result = comparator * collator.compare(title1, title2);

                } else {

                    // Null or empty titles sort before non-empty ones when ascending, since an
                    // empty title1 returns -1, and after them when descending. Two empty titles
                    // compare equal.
                    if (title1Empty && title2Empty) {

                        return 0;
                    }

                    if (title1Empty) {

                        return -comparator;
                    }

                    return comparator;
                }
            }

            return result;
        }
    }

    private static Comparator<IndexItem> comparator2 = new Comparator<IndexItem>() {

        @Override
        public int compare(IndexItem indexItem1, IndexItem indexItem2) {

            return compareItems(indexItem1, indexItem2);
        }

        public int compareItems(IndexItem indexItem1, IndexItem indexItem2) {

            char c1 = indexItem1.getSection().charAt(0);
            char c2 = indexItem2.getSection().charAt(0);

            if (c1 == '#') {

                c1 = (comparator > 0) ? (char) 255 : (char) 0;
            }

            if (c2 == '#') {

                c2 = (comparator > 0) ? (char) 255 : (char) 0;
            }

            int result = comparator * (c1 - c2);

            if (result == 0) {

                String title1 = indexItem1.getTitle();
                String title2 = indexItem2.getTitle();

                boolean title1Empty = TextUtils.isEmpty(title1);
                boolean title2Empty = TextUtils.isEmpty(title2);

                if ((!title1Empty) && (!title2Empty)) {

                    c1 = title1.charAt(0);
                    c2 = title2.charAt(0);
                    result = comparator * (c1 - c2);

                } else {

                    if (title1Empty && title2Empty) {

                        return 0;
                    }

                    if (title1Empty) {

                        return comparator * -title2.charAt(0);
                    }

                    return comparator * title1.charAt(0);
                }
            }

            return result;
        }
    };

    /**
     * Sort a list by section and within section.
     *
     * @param list          The list to sort.
     */
    public static void sortBySection(List<? extends IndexItem> list) {

        // Each item's section is rebuilt from its title, overwriting any earlier value, so the
        // sort keys are always current.
        for (IndexItem indexItem : list) {

            String title = indexItem.getTitle();
            String sectionTitle = "#";

            if  (!TextUtils.isEmpty(title)) {

                String c = title.substring(0, 1);
                // Only ASCII letters get their own section. Digits, punctuation and accented
                // letters such as 'É' all fall into "#".
                Pattern p = Pattern.compile("[a-zA-Z]");

                if (p.matcher(c).matches()) {

                    // Locale.ROOT keeps the uppercasing independent of the device locale, so "b"
                    // always becomes "B".
                    sectionTitle = c.toUpperCase(Locale.ROOT);
                }
            }

            indexItem.setSectionTitle(sectionTitle);
        }

        // Collections.sort is stable and works in place, so items with equal keys keep their input
        // order and the caller's list must be modifiable.
        Collections.sort(list, new CollatorComparator());
    }

    /**
     * Get the list of sections.
     *
     * @param list              The list to get sections from.
     * @param sectionPositions  A list for storing section positions.
     * @param firstItemOffset   The number of items (if any) preceding the first section.
     * @return                  The list of sections.
     */
    public static String[] getSections(List<? extends IndexItem> list, ArrayList<Integer> sectionPositions, int firstItemOffset) {

        // 27 covers A–Z plus "#", the most sections sortBySection can produce.
        List<String> sectionList = new ArrayList<>(27);

        // Positions are appended rather than reset, so pass an empty list to keep it aligned index
        // for index with the returned array.
        sectionPositions.ensureCapacity(27);

        // Determine number of list items (excluding preceding items).

        int itemCount = list.size();

        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {

            IndexItem item = list.get(itemIndex);

            String section = item.getSection();

            // Items with a null or empty section get no entry.
            if (!TextUtils.isEmpty(section)) {

                // Only the first item of each section is recorded. With firstItemOffset 1 and the
                // first "B" item at index 4, for example, "B" maps to position 5.
                if (!sectionList.contains(section)) {

                    sectionList.add(section);
                    sectionPositions.add(itemIndex + firstItemOffset);
                }
            }
        }

        return sectionList.toArray(new String[sectionList.size()]);
    }
}
