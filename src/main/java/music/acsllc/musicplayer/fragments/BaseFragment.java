/*
 * Base fragment that keeps the attached Context and a viewVisible flag that is true from
 * onViewCreated until onDestroyView.
 */
package music.acsllc.musicplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {

    protected Context context;

    /**
     * Starts as true, so it also reads true before the first view exists.
     */
    public boolean viewVisible = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewVisible = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewVisible = false;
    }
}
