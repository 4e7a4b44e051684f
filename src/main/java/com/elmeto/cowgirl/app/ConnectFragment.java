package com.elmeto.cowgirl.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmeto.cowgirl.R;

public class ConnectFragment extends Fragment {


    public ConnectFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    /**
     * When e() is non-null, its result is cast to MainActivity so that subscriptions get disposed.
     * Any other host type would throw ClassCastException here.
     */
    @Override
    public void p() {
        super.p();

        if (e() != null) {
            ((MainActivity) e()).disposeSubscriptions();
        }
    }

}
