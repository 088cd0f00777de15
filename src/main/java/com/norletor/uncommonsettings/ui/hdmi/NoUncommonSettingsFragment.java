/*
 * Tab page showing a single text line that names a port with no settings. newInstance stores the
 * title in the fragment's arguments, and onCreateView inflates the layout as a TextView and fills
 * the no-settings string with that title.
 */
package com.norletor.uncommonsettings.ui.hdmi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norletor.uncommonsettings.ui.R;

/**
 * Tab page of a port that has no settings
 */
public class NoUncommonSettingsFragment extends Fragment implements ITabbedFragment {

    private static final String ARG_TITLE = "title";

    /**
     * The framework needs this empty public constructor to recreate the fragment. The title
     * survives recreation because it is kept in the arguments rather than in a field.
     */
    public NoUncommonSettingsFragment() {}
    public static NoUncommonSettingsFragment newInstance(String title) {
        NoUncommonSettingsFragment fragment = new NoUncommonSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView result = (TextView) inflater.inflate(R.layout.fragment_no_uncommon_settings, container, false);
        result.setText(getString(R.string.no_uncommon_settings, requireArguments().getString(ARG_TITLE)));
        return result;
    }

    @Override
    public void onTabbedFragmentEnter() {
        // Nothing on this page takes input.
    }
}
