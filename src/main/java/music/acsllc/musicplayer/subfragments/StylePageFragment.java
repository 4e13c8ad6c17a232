/*
 * Shows one page of a style picker: a one-based page number and a preview image chosen from the
 * page number, plus a marker and overlay when this page matches the now-playing style saved in the
 * "fragment_id" preferences. Clicking the image writes this page's theme id to those preferences,
 * re-marks the page and asks the parent StyleSelectorFragment to refresh, but only when the page
 * was created for the now-playing selector. The page number and selector kind travel in the
 * argument bundle set by newInstance. onCreateView must run before updateSelection, because it
 * assigns the preferences and views that method reads.
 */
package music.acsllc.musicplayer.subfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.AppPreferences;

public class StylePageFragment extends Fragment {
	ImageView styleImage;
	View foregroundView;
	ImageView lockIcon;
	ImageView currentStyleIcon;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;


	/**
	 * The page number is zero-based; 0 to 6 each map to a preview image and a theme id. The
	 * selector kind is the string onStyleClicked compares against.
	 */
	public static StylePageFragment newInstance(int pageNumber, String what) {
		StylePageFragment fragment = new StylePageFragment();
		Bundle args = new Bundle();
		args.putInt("pageNumber", pageNumber);
		args.putString("what", what);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_style_selector_pager, container, false);
		TextView header = (TextView) view.findViewById(R.id.style_name);

		// The header is one-based, so page 0 reads "1".
		String pageTitle = String.valueOf(getArguments().getInt("pageNumber") + 1);
		header.setText(pageTitle);

		prefs = getActivity().getSharedPreferences("fragment_id", Context.MODE_PRIVATE);

		styleImage = (ImageView) view.findViewById(R.id.style_image);
		lockIcon = (ImageView) view.findViewById(R.id.img_lock);
		styleImage.setOnClickListener(v -> onStyleClicked());

		// A page number outside 0 to 6 keeps whatever image the layout declares.
		switch (getArguments().getInt("pageNumber")) {
			case 0:
				styleImage.setImageResource(R.drawable.theme_0);
				break;
			case 1:
				styleImage.setImageResource(R.drawable.theme_1);
				break;
			case 2:
				styleImage.setImageResource(R.drawable.theme_2);
				break;
			case 3:
				styleImage.setImageResource(R.drawable.theme_3);
				break;
			case 4:
				styleImage.setImageResource(R.drawable.theme_4);
				break;
			case 5:
				styleImage.setImageResource(R.drawable.theme_5);
				break;
			case 6:
				styleImage.setImageResource(R.drawable.theme_6);
				break;
		}

		currentStyleIcon = (ImageView) view.findViewById(R.id.currentStyle);
		foregroundView = view.findViewById(R.id.foreground);


		// This runs last because it reads currentStyleIcon and foregroundView, which are only
		// looked up just above.
		updateSelection();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment resumes, the lock icon and the overlay are hidden, including an
		// overlay that updateSelection showed.
		hideBadges();
	}

	private void hideBadges() {
		lockIcon.setVisibility(View.GONE);
		foregroundView.setVisibility(View.GONE);
	}

	/**
	 * Compares this page's number with the index NavigationUtils derives from the saved theme id,
	 * which defaults to "timber7" when none is stored. The icon and overlay are shown only on a
	 * match.
	 */
	public void updateSelection() {
		String nowPlaying = prefs.getString("nowplaying_fragment_id", "timber7");
		int style = NavigationUtils.nowPlayingStyleIndex(nowPlaying);

		if (getArguments().getInt("pageNumber") == style) {
			currentStyleIcon.setVisibility(View.VISIBLE);
			foregroundView.setVisibility(View.VISIBLE);
		} else {
			currentStyleIcon.setVisibility(View.GONE);
			foregroundView.setVisibility(View.GONE);
		}
	}

	/**
	 * Clicks do nothing unless the selector kind is "style_selector_nowplaying". The edit uses
	 * apply, which updates the in-memory preferences at once, so the parent's refresh reads the
	 * new id straight away.
	 */
	private void onStyleClicked() {
		if (getArguments().getString("what").equals("style_selector_nowplaying")) {
			prefsEditor = getActivity().getSharedPreferences("fragment_id", Context.MODE_PRIVATE).edit();
			prefsEditor.putString("nowplaying_fragment_id", pageThemeId());
			prefsEditor.apply();
			if (getActivity() != null) {
				AppPreferences.getInstance(getActivity()).setNowPlayingTheme(true);
			}
			// Re-marks this page first, then lets the parent rebuild the pager and close.
			updateSelection();
			((StyleSelectorFragment) getParentFragment()).refreshStyle();
		}
	}


	/**
	 * Page 0 gives "timber7", pages 1 to 6 give "timber1" to "timber6", and any other number falls
	 * back to "timber7".
	 */
	private String pageThemeId() {
		switch (getArguments().getInt("pageNumber")) {
			case 0:
				return "timber7";
			case 1:
				return "timber1";
			case 2:
				return "timber2";
			case 3:
				return "timber3";
			case 4:
				return "timber4";
			case 5:
				return "timber5";
			case 6:
				return "timber6";
			default:
				return "timber7";
		}
	}
}
