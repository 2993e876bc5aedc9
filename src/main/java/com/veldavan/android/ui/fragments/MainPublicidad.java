package com.veldavan.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldavan.android.R;

/**
 * The "Remove Ads" screen of the drawer menu: a title and a line saying that the premium
 * membership removes the ads. It has no purchase flow.
 */
public class MainPublicidad extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.publicidad_fragment, container, false);
    }
}
