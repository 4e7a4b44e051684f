/*
 * Inflates its layout once and returns that same view on every later onCreateView, keeping the
 * host, cast to MainActivity, from the first call; showSuccess in MainActivity adds it under the
 * tag "success".
 */
package com.elmeto.cowgirl.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmeto.cowgirl.R;

public class SuccessFragment extends Fragment {

    private View cachedView = null;
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.fragment_success,
                    container, false);
        }
        return cachedView;
    }

}
