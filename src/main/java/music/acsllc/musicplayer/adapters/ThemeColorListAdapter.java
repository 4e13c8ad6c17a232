/*
 * Shows theme colour swatches, each a pair of a colour value and its drawable. It marks the
 * current colour, tags dark-theme entries and applies the colour that is tapped. currentColor
 * comes from e_2.h for the current theme key, and binding marks the row whose value matches it and
 * records that row in selectedIndex. A tap rebinds the old selection, then either calls the
 * listener for the special values -2 and 0 or applies the colour through ThemeHelper.updateTheme.
 */
package music.acsllc.musicplayer.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.e_2;

import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class ThemeColorListAdapter extends RecyclerView.Adapter {
    private List<Pair<Integer, Drawable>> colors;
    private Context context;
    private String themeKey;
    private int currentColor;
    private ThemeListener listener;

    /**
     * -1 means nothing is selected. The constructor replaces it with the caller's value, and
     * bindItemHolder replaces it again when a row matches currentColor.
     */
    private int selectedIndex = -1;

    public ThemeColorListAdapter(Context context, List<Pair<Integer, Drawable>> colors, ThemeListener listener, int selected) {
        this.context = context;
        this.themeKey = ThemeUtils.getThemeKey(context);
        this.listener = listener;
        this.selectedIndex = selected;
        this.colors = colors;
        this.currentColor = e_2.h(context, themeKey);
    }

    /**
     * Reads the current colour again and rebinds every row, so the marker moves to whichever
     * swatch now matches.
     */
    public void refresh() {
        this.currentColor = e_2.h(context, themeKey);
        notifyItemRangeChanged(0, colors.size());
    }

    public List<Pair<Integer, Drawable>> getColors() {
        return colors;
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_color, parent, false);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        return new ItemHolder(view);
    }

    public void bindItemHolder(ItemHolder holder, int position) {
        Pair<Integer, Drawable> pair = colors.get(position);
        holder.theme_color.setImageDrawable(colors.get(position).second);
        // pair.first is unboxed for this comparison. The row that matches also becomes
        // selectedIndex, so the next tap knows which row to clear.
        if (currentColor == pair.first) {
            selectedIndex = position;
            holder.theme_selector.setVisibility(View.VISIBLE);
        } else {
            holder.theme_selector.setVisibility(View.GONE);
        }
        if (ThemeHelper.isDarkThemeIndex(pair.first)) {
            holder.premiumTag.setVisibility(View.VISIBLE);
        } else {
            holder.premiumTag.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ItemHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.iv_color)
        protected ImageView theme_color;
        @BindView(R.id.iv_selector)
        protected ImageView theme_selector;
        @BindView(R.id.premium_icon)
        protected ImageView premiumTag;

        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            if (position == -1) {
                return;
            }

            // The old row is rebound after currentColor is updated below, so when it binds it no
            // longer matches and its marker is hidden.
            if (selectedIndex >= 0) {
                notifyItemChanged(selectedIndex);
            }

            // The entry with value -2 opens the custom choice and returns before selectedIndex or
            // currentColor changes.
            if (colors.get(position).first == -2 && listener != null) {
                listener.onCustomClick();
                return;
            }

            // Tapping the row that is already selected changes nothing further.
            if (selectedIndex != position) {

                selectedIndex = position;
                currentColor = colors.get(position).first;
                notifyItemChanged(position);
                // Value 0 only notifies onDefaultSelected and skips updateTheme; any other value
                // is applied first, and then onColorSelected receives the position.
                if (currentColor == 0 && listener != null) {
                    listener.onDefaultSelected();
                } else {
                    ThemeHelper.updateTheme(context, currentColor);
                    if (listener != null) {
                        listener.onColorSelected(position);
                    }
                }
            }
        }
    }

    /**
     * Callbacks from a swatch tap: a regular colour that has just been applied, the default entry
     * (0), or the custom entry (-2).
     */
    public interface ThemeListener {
        void onColorSelected(int position);
        void onDefaultSelected();
        void onCustomClick();
    }
}
