package com.elmeto.cowgirl.app;

import android.databinding.DataBindingUtil;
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
        return DataBindingUtil.inflate(inflater, R.layout.fragment_connect, container, false).getRoot();
    }

    /**
     * When getActivity() is non-null, its result is cast to MainActivity so that subscriptions get disposed.
     * Any other host type would throw ClassCastException here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).disposeSubscriptions();
        }
    }

}
