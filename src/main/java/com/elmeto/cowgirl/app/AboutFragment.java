/*
 * A fragment that only inflates the about layout into the given container, passing false so the
 * fragment manager, not the inflater, attaches it.
 */
package com.elmeto.cowgirl.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmeto.cowgirl.R;

public class AboutFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            return inflater.inflate(R.layout.fragment_about,
                    container, false);
        }
    }
