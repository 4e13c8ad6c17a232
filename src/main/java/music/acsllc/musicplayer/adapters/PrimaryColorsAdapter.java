/*
 * Shows color swatches in a RecyclerView and tracks which single color is selected. The starting
 * selection is read from the app theme in the constructor. Binding gives the swatch whose color
 * equals it the checked drawable. A click moves the checked drawable from the remembered view to
 * the tapped one, stores the new color and tells the listener.
 */
package music.acsllc.musicplayer.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.e_2;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.ThemeUtils;

public class PrimaryColorsAdapter extends  RecyclerView.Adapter<PrimaryColorsAdapter.PrimaryColorViewHolder> {

    private List<Integer> colors = new ArrayList<>();
    private OnColorSelectedListener listener;
    private int selectedColor;
    /**
     * This is the swatch view last drawn as checked, and a click resets it to normal. It stays
     * null until some bound swatch matches selectedColor.
     */
    private ImageView selectedView;

    public PrimaryColorsAdapter(List<Integer> colors, OnColorSelectedListener listener) {
        this.colors = colors;
        this.listener = listener;
        Context context = AppContext.getInstance().getContext();
        String bgKey = ThemeUtils.getThemeKey(context);
        selectedColor = e_2.d(context, bgKey);
    }

    @Override
    public PrimaryColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return  createColorViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PrimaryColorViewHolder holder, int position) {
        bindColorViewHolder(holder, position);
    }

    public PrimaryColorViewHolder createColorViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_primary_color, parent, false);
        return new PrimaryColorViewHolder(layout);
    }

    public void bindColorViewHolder(PrimaryColorViewHolder holder, int position) {
        int color = colors.get(position);

        // Each swatch is tinted with its own color, so only the drawable differs between the
        // checked and normal states.
        holder.colorView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (color == selectedColor) {
            selectedView = holder.colorView;
            holder.colorView.setImageResource(R.drawable.primary_color_checked);
        } else {
            holder.colorView.setImageResource(R.drawable.primary_color_normal);
        }

        // Tapping the color that is already selected does nothing, so the listener fires only on a
        // real change.
        holder.itemView.setOnClickListener(v -> {
            if (color == selectedColor)
                return;
            holder.colorView.setImageResource(R.drawable.primary_color_checked);

            // Example: red is selected in row 0 and the user taps blue in row 3. Row 0 gets the
            // normal drawable, row 3 the checked one, selectedColor becomes blue and the listener
            // receives blue.
            if (selectedView != null)
                selectedView.setImageResource(R.drawable.primary_color_normal);
            selectedView = holder.colorView;
            selectedColor = color;

            if (listener != null) {
                listener.onColorSelected(colors.get(position));
            }

        });
    }

    @Override
    public int getItemCount() {
        // A null color list gives no rows.
        return colors == null ? 0 : colors.size();
    }

    public class PrimaryColorViewHolder extends RecyclerView.ViewHolder {
      @BindView(R.id.color_image)
      protected ImageView colorView;

        public PrimaryColorViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
