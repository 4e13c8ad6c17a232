/*
 * Shows one artist: the name and a themed placeholder in a collapsing toolbar, with the artist's
 * songs hosted by a child ArtistSongsFragment. onCreateView binds the views, sets up the toolbar,
 * starts loadArtwork and attaches the child fragment. loadArtwork asks LastFmClient for the
 * artist, then starts two Glide requests from the reply: a transformed image loaded straight into
 * the header view and a bitmap passed to updateFromBitmap. verticalOffset and pendingArtUpdate,
 * kept in step by onOffsetChanged, hold back that bitmap while the app bar is not fully expanded
 * and fetch it again once it is.
 */
package music.acsllc.musicplayer.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.zjs.glidetransform.ArtworkTransformation;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.http.lastfmapi.LastFmClient;
import music.acsllc.musicplayer.http.lastfmapi.callbacks.ArtistCallback;
import music.acsllc.musicplayer.http.lastfmapi.models.ArtistQuery;
import music.acsllc.musicplayer.http.lastfmapi.models.LastfmArtist;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import music.acsllc.musicplayer.utils.ThemeUtils;

/** Displays an artist's artwork and songs
 * */
public class ArtistDetailFragment extends ToolbarFragment
        implements AppBarLayout.OnOffsetChangedListener {

    ImageView artistArt;
    Toolbar toolbar;
    AppBarLayout appBar;

    /**
     * Set once a bitmap arrives; pendingArtUpdate is raised when that bitmap came in while the app
     * bar was scrolled away from fully expanded.
     */
    boolean imageLoaded = false;
    boolean pendingArtUpdate = false;

    // args
    Artist artist;
    /**
     * True while a Last.fm request is in flight, so repeated loadArtwork calls return early
     * instead of starting overlapping requests.
     */
    boolean loading = false;

    /**
     * Last offset reported by the app bar: 0 when fully expanded and negative as it collapses.
     */
    int verticalOffset = 0;

    /**
     * @param artist an artist
     * @return a new instance of ArtistDetailFragment with the artist included
     */
    public static ArtistDetailFragment newInstance(
            Artist artist, boolean animate, String transitionName) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args1 = new Bundle();
        // The "Extra_Artist" key is read back in onCreate; the transition name is stored only when
        // animate is true.
        args1.putSerializable("Extra_Artist", artist);
        args1.putBoolean("transition", animate);
        if (animate) args1.putString("transition_name",transitionName);
        fragment.setArguments(args1);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            artist = (Artist) getArguments().getSerializable("Extra_Artist");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_artist_detail, container, false);

        artistArt = (ImageView) rootView.findViewById(R.id.artist_art);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        appBar = (AppBarLayout) rootView.findViewById(R.id.app_bar);

        // This fragment receives offset changes until onDestroyView removes it again.
        appBar.addOnOffsetChangedListener(this);

        // setTransitionName exists only from Lollipop on, hence the version check alongside the
        // argument flag.
        if (getArguments().getBoolean("transition") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            artistArt.setTransitionName(getArguments().getString("transition_name"));
        }

        this.toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        setupToolbar();

        loadArtwork(true);

        // The song list is built from artistId, so artist must already have been read from the
        // arguments in onCreate.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, ArtistSongsFragment.newInstance(artist.artistId))
                .commit();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(getActivity(), "Artist详情页面");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.container);
        if(fragment!=null){
            // commitAllowingStateLoss lets the child removal go through even after the activity
            // has saved its state, where commit would throw.
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        appBar.removeOnOffsetChangedListener(this);
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * bindViews is true only from onCreateView, which sets the title and the placeholder icon; the
     * deferred reload from onOffsetChanged passes false so the image already shown is not reset.
     * An artist named "<unknown>" is never queried.
     */
    private void loadArtwork(boolean bindViews) {

        if (loading) return;

        if (bindViews) {
            // display image based on the current theme
            collapsingToolbar.setTitle(artist.artistName);
            artistArt.setImageResource(ThemeHelper.getArtistIcon(getActivity()));
        }

        if ("<unknown>".equals(artist.artistName)) return;

        // Cleared again in onError and, when the activity is still present, in onArtist.
        loading = true;
        LastFmClient repo = LastFmClient.getInstance(
                getActivity().getApplicationContext());
        repo.getArtist(new ArtistQuery(artist.artistName),
                new ArtistCallback() {
                    @Override
                    public void onArtist(LastfmArtist artist) {
                        // In this callback artist is the Last.fm result, which shadows the field
                        // of the same name.
                        if (getActivity() == null) return;

                        loading = false;
                        if (artist != null && artist.mArtwork != null) {
                            loadArtistImage(artist);
                            // The colour bitmap comes from a different artwork entry than the one
                            // loadArtistImage shows in the header.
                            String url = artist.mArtwork.get(4).mUrl;

                            Glide.with(
                                    getActivity().getApplicationContext())
                                    .load(url)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            if (!isAdded()) return;

                                            artistArt.setImageResource(ThemeHelper.getArtistIcon(getActivity()));
                                        }

                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            if (getActivity() == null) return;

                                            // The bitmap is set directly only while fully
                                            // expanded; otherwise pendingArtUpdate makes
                                            // onOffsetChanged call loadArtwork(false) when the
                                            // offset returns to 0, which queries the artist again.
                                            // Colours are updated in both cases.
                                            if (verticalOffset == 0) {
                                                artistArt.setImageBitmap(resource);
                                            } else {
                                                pendingArtUpdate = true;
                                            }
                                            imageLoaded = true;

                                            // update ui based on bitmap
                                            updateFromBitmap(resource);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError() {
                        loading = false;
                    }
                });
    }

    private void loadArtistImage(LastfmArtist artist) {
        // Both listener methods return false, so Glide still sets or fails the target itself; on
        // failure the themed artist icon is set first.
        Glide.with(getActivity().getApplicationContext())
                .load(artist.mArtwork.get(1).mUrl)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (!isAdded()) return false;

                        artistArt.setImageResource(ThemeHelper.getArtistIcon(getActivity()));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model,
                                              Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                }).transform(new ArtworkTransformation(getActivity(), 3))
                .into(artistArt);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar stays transparent over the artwork, and a scrim colour from earlier artwork
        // is applied again.
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        if(scrimColor!=-1 && getActivity()!=null){
            collapsingToolbar.setContentScrimColor(scrimColor);
            ThemeUtils.getThemeKey(getActivity());
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // For example, if the bitmap arrives while the bar is at -300, the update is held;
        // scrolling back to 0 clears the flag and fetches the artwork again without rebinding the
        // title.
        this.verticalOffset = verticalOffset;
        if (this.verticalOffset == 0 && pendingArtUpdate) {
            pendingArtUpdate = false;
            loadArtwork(false);
        }
    }
}
