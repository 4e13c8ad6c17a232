/*
 * Hosts a seven-page pager of StylePageFragment previews and keeps it positioned on the style
 * saved under "nowplaying_fragment_id". When a page saves a new style it calls refreshStyle. That
 * method rebuilds the pages, scrolls to the new page and finishes the host activity, either at
 * once or through a runnable posted after the scroll. selectorWhat is read from the arguments in
 * onCreate and handed to every page, where it decides whether clicks save anything.
 */
package music.acsllc.musicplayer.subfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.utils.NavigationUtils;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;
import music.acsllc.musicplayer.widgets.MultiViewPager;

public class StyleSelectorFragment extends Fragment {
	public String selectorWhat = "action";
	FragmentStatePagerAdapter pagerAdapter;
	MultiViewPager pager;
	private SharedPreferences prefs;
	private StylePageFragment currentPageFragment;
	/**
	 * Posted to the pager, so finishing the activity waits until work already queued on the
	 * pager's thread has run.
	 */
	Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			finishWithTheme();
		}
	};

	public static StyleSelectorFragment newInstance(String what) {
		StyleSelectorFragment fragment = new StyleSelectorFragment();
		Bundle args = new Bundle();
		args.putString("style_selector_what", what);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments selectorWhat stays "action", so the pages ignore clicks.
		if (getArguments() != null) {
			selectorWhat = getArguments().getString("style_selector_what");
		}
		prefs = getActivity().getSharedPreferences("fragment_id", Context.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_style_selector, container, false);
		if (selectorWhat.equals("style_selector_nowplaying")) {

		} else {
		}

		pager = (MultiViewPager) view.findViewById(R.id.pager);

		// getItem keeps a reference to the most recently created page. refreshStyle uses it only
		// to check that some page has been created.
		pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				currentPageFragment = StylePageFragment.newInstance(position, selectorWhat);
				return currentPageFragment;
			}
			// Returning POSITION_NONE makes notifyDataSetChanged recreate every page, so each
			// rebuilt page reruns updateSelection against the newly saved id.
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}

			@Override
			public int getCount() {
				// Fixed at seven, matching the seven page numbers StylePageFragment handles.
				return 7;
			}
		};

		pager.setAdapter(pagerAdapter);

		// Opens on the saved style's page; whether the pager moved is ignored here.
		moveToNowPlayingPage();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		String themeKey = ThemeUtils.getThemeKey(getActivity());
		// When this check on the current theme key returns false, the root view gets a fixed light
		// grey background.
		if (!(com.afollestad.appthemeengine.a_2.c(getActivity(), themeKey))) {
			view.setBackgroundColor(0xfff5f5f5);
		}
	}
	/**
	 * On each start, clears the background of the first child of the activity's content view.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((ViewGroup) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0)).setBackground(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the adapter when the view is destroyed, so neither the pager nor this fragment
		// keeps the page adapter past the view.
		pager.setAdapter(null);
		pagerAdapter = null;
	}

	/**
	 * Logs an analytics event with the saved theme id appended, then finishes the host activity.
	 * It does nothing once detached from an activity.
	 */
	private void finishWithTheme() {
		if (getActivity() != null) {
			String theme = getActivity().getSharedPreferences("fragment_id", Context.MODE_PRIVATE).getString("nowplaying_fragment_id", "timber7");
			AnalyticsUtils.logEvent(getActivity(),"播放主题","名称"+theme);
			getActivity().finish();
		}
	}


	/**
	 * If no page was created yet, nothing is rebuilt and the activity finishes at once. Otherwise
	 * the pages are rebuilt and the pager is moved. If it moved, the finish is posted, replacing
	 * any pending one; if it was already on that page, the activity finishes immediately.
	 */
	public void refreshStyle() {
		boolean scrolled = false;
		if (currentPageFragment != null) {
			pagerAdapter.notifyDataSetChanged();
			scrolled = moveToNowPlayingPage();
		}
		if (scrolled) {
			pager.removeCallbacks(scrollRunnable);
			pager.post(scrollRunnable);
		} else {
			finishWithTheme();
		}
	}

	/**
	 * Reports whether the pager had to move. For example, if the current item is 2 and the saved
	 * id maps to 5, the pager jumps to 5 and this returns true; if the pager is already at 5, it
	 * returns false.
	 */
	public boolean moveToNowPlayingPage() {
		String nowPlaying = prefs.getString("nowplaying_fragment_id", "timber7");
		int pageToMove = NavigationUtils.nowPlayingStyleIndex(nowPlaying);
		int pageIndex = pager.getCurrentItem();
		pager.setCurrentItem(pageToMove);
		return pageIndex != pageToMove;
	}
}
