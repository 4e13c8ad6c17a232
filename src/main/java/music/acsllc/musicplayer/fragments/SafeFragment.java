/*
 * Keeps two lifecycle flags that subclasses can check before touching the UI. isActive is true
 * only while the fragment is attached to an activity that exists and is not finishing. isStopped
 * becomes true on onStop or onSaveInstanceState, and false again on onStart or onResume.
 */
package music.acsllc.musicplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class SafeFragment extends Fragment {

    protected Context context;

    private boolean stopped = false;
    private boolean detached;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        detached = false;
        this.context = context;
    }

    @Override
    public void onDetach() {
        detached = true;
        super.onDetach();
    }

    public boolean isActive() {
        return !detached && getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        stopped = false;
        super.onResume();
    }

    /**
     * Saving state sets stopped before onStop arrives, so work gated on isStopped is skipped from
     * that point.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        stopped = true;
        super.onSaveInstanceState(outState);
    }

    protected boolean isStopped() {
        return stopped;
    }

}
