/*
 * Inflates the first screen's layout and returns it unattached; MainActivity adds it to the
 * container only on a fresh launch with no saved state.
 */
package com.elmeto.cowgirl.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmeto.cowgirl.R;

public class MainFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main,
                    container, false);
        }
    }
