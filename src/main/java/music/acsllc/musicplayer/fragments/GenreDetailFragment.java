/*
 * Shows one genre as a collapsing header with its artwork and name, with the genre's songs listed
 * below in a child GenreSongsFragment. The Genre comes from the arguments in serialized form and
 * is read in onCreate. onCreateView then wires the app bar, toolbar and optional shared-element
 * transition name, requests the artwork through Glide and attaches the child list. artLoaded stops
 * loadArtwork from running again once it has finished for a named genre. onOffsetChanged runs a
 * pending load once the app bar is fully expanded.
 */
package music.acsllc.musicplayer.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.support.v7.content.res.AppCompatResources;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.animation.GlideAnimation;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

/**
 * Shows the songs of a particular genre
 */

public class GenreDetailFragment extends ToolbarFragment
        implements AppBarLayout.OnOffsetChangedListener {

    /**
     * The Bundle key under which newInstance stores the serialized Genre.
     */
    public static String argKey = "GenreArg";
    Toolbar toolbar;
    ImageView artImage;
    AppBarLayout appBar;
    boolean expanded = false;
    boolean pendingCollapseLoad = false;
    boolean artLoaded = false;
    /**
     * The app bar offset last reported to onOffsetChanged; 0 means the bar is fully expanded.
     */
    int verticalOffset = 0;
    private Genre genre;

    public GenreDetailFragment() {
    }

    /**
     * The static factory method
     *
     * @param genre The genre to show all songs of
     * @return An instance of this class
     */
    public static GenreDetailFragment newInstance(Genre genre, boolean transition,
                                                  String transitionName) {
        GenreDetailFragment fragment = new GenreDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(argKey, genre);
        args.putBoolean("transition", transition);
        // The transition name is stored only when a transition is requested, and onCreateView
        // reads it only in that case.
        if (transition) {
            args.putString("transition_name", transitionName);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            genre = (Genre) getArguments().getSerializable(argKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist_detail, container, false);
        artImage = (ImageView) view.findViewById(R.id.artist_art);
        // collapsingToolbar is not declared in this class; the field is inherited from
        // ToolbarFragment.
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        appBar = (AppBarLayout) view.findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(this);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (getArguments().getBoolean("transition")) {
            // setTransitionName exists only from API 21 (Lollipop), so older devices skip the
            // shared-element name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                artImage.setTransitionName(getArguments().getString("transition_name"));
            }
        }
        setupToolbar();
        artLoaded = false;
        loadArtwork(true);
        // replace, and not add, keeps at most one song list in the container when the view is
        // recreated; genre must be non-null by this point.
        getChildFragmentManager().beginTransaction().replace(R.id.container,
                GenreSongsFragment.newInstance(genre.genreId)).commit();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(getActivity(), "Genres详情页面");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.container);
        if (f != null) {
            // commitAllowingStateLoss lets the child be removed even after the state has been
            // saved, where a plain commit would throw.
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
        }
        // Unregistering keeps the app bar from calling back into this fragment after its view is
        // gone.
        appBar.removeOnOffsetChangedListener(this);
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only the animate path sets the title and requests the image; animate set to false only
     * updates the flag. A genre named "<unknown>" never sets artLoaded, so a later call can run
     * again.
     */
    private void loadArtwork(boolean animate) {
        if (artLoaded) {
            return;
        }
        if (animate) {
            collapsingToolbar.setTitle(genre.genreName);
            // The same themed song icon serves as the loading image, the error image and the
            // drawable set in onLoadFailed.
            final Drawable placeholder = AppCompatResources.getDrawable(getActivity(),
                    ThemeHelper.getDefaultSongIcon(getActivity(), true));
            Glide.with(getActivity())
                    .load(genre.firstSong)
                    .asBitmap()
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            artImage.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            // A failed load leaves the header showing the placeholder instead of
                            // an empty image.
                            artImage.setImageDrawable(placeholder);
                        }
                    });
        }

        if ("<unknown>".equals(genre.genreName)) {
            return;
        }
        artLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A colour value of 0 makes the toolbar transparent, so the collapsing header shows
        // through it.
        toolbar.setBackgroundColor(0);
        // scrimColor comes from ToolbarFragment; the value -1 leaves the scrim colour alone.
        if (scrimColor != -1 && getActivity() != null) {
            collapsingToolbar.setContentScrimColor(scrimColor);
            ThemeUtils.getThemeKey(getActivity());
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        verticalOffset = offset;
        // A pending artwork load runs only when the app bar reaches offset 0, and the flag is
        // cleared first so it runs once.
        if (verticalOffset == 0) {
            if (pendingCollapseLoad) {
                pendingCollapseLoad = false;
                loadArtwork(false);
            }
        }
    }
}
