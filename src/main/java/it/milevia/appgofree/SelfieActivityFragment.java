/*
 * Fragment that only inflates the fragment_selfie layout as its view, holding no state or logic.
 */
package it.milevia.appgofree;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A placeholder fragment containing a simple view.
 */
public class SelfieActivityFragment extends Fragment {

    public SelfieActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(R.layout.fragment_selfie, container, false);
    }
}
