package com.elmeto.cowgirl.app;

import android.os.Bundle;
import android.support.v4.a.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmeto.cowgirl.R;

/**
 * Start screen; the layout buttons call MainActivity click handlers by name.
 */
public class MainFragment extends h {
        @Override
        public View a(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main,
                    container, false);
        }
    }
