/*
 * Shows the settings tab for one HDMI input. newInstance stores the input's name in the arguments,
 * onCreate maps that name back to an entry of HDMI.INPUTS, and onViewCreated binds a per-port
 * wrapper for the HDMI version setting to that input. The wrapper is unbound before it is replaced
 * and when the view is destroyed. onTabbedFragmentEnter makes any bound wrappers interactive when
 * the tab becomes current.
 */
package com.norletor.uncommonsettings.ui.hdmi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norletor.uncommonsettings.HDMI;
import com.norletor.uncommonsettings.ui.R;
import com.norletor.uncommonsettings.ui.UncommonSettingWrapper;

/**
 * Port Specific Tab Fragment
 */
public class PortSpecificHdmiSettingsFragment extends Fragment implements ITabbedFragment {

    static final String TAG = "UncommonSettings.Hdmi";

    private static final String ARG_PORT = "port";

    // Live references
    private UncommonSettingWrapper mHdmiVersion;
    private UncommonSettingWrapper mHdmiInputHpd;
    private UncommonSettingWrapper mHdmirxTermDelay;

    // state
    private HDMI.Input mPort;

    public PortSpecificHdmiSettingsFragment() {}
    public static PortSpecificHdmiSettingsFragment newInstance(HDMI.Input port) {
        PortSpecificHdmiSettingsFragment fragment = new PortSpecificHdmiSettingsFragment();
        Bundle args = new Bundle();
        // Only the name is stored, so onCreate has to find the input again by its name.
        args.putString(ARG_PORT, port.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HDMI.Input port = null;
        String portStr = null;
        if (getArguments() != null) {
            portStr = getArguments().getString(ARG_PORT);
        }
        // Names are compared exactly, and the first matching input is used.
        if (portStr != null) {
            for (HDMI.Input p : HDMI.INPUTS) {
                if (p.name().equals(portStr)) {
                    port = p;
                    break;
                }
            }
        }
        // A missing argument or an unknown name falls back to the first input, so mPort is set
        // whenever onCreate returns.
        if (port == null) port = HDMI.INPUTS.get(0);
        mPort = port;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_port_specific_hdmi_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The activity and mPort both feed the wrapper, so if either is missing the method stops
        // here with an exception.
        if (getActivity() == null) throw new IllegalStateException("activity is null");
        if (mPort == null) throw new IllegalStateException("port is null");

        if (mHdmiVersion != null) mHdmiVersion.unbind();
        // Passing mPort first makes this wrapper work on the chosen input's HDMI_VERSION value.
        mHdmiVersion = new UncommonSettingWrapper(mPort, HDMI.Input.HDMI_VERSION, R.id.hdmi_version, R.id.hdmi_version_help, R.string.hdmi_version, R.string.hdmi_version_help_text);
        mHdmiVersion.bindViews((ViewGroup)view, getActivity());
    }

    @Override
    public void onDestroyView() {
        // The shared manager would otherwise keep the wrapper and, through it, this view.
        if (mHdmiVersion != null) mHdmiVersion.unbind();
        super.onDestroyView();
    }

    @Override
    public void onTabbedFragmentEnter() {
        if (mHdmiVersion != null) mHdmiVersion.setInteractive();
        if (mHdmiInputHpd != null) mHdmiInputHpd.setInteractive();
        if (mHdmirxTermDelay != null) mHdmirxTermDelay.setInteractive();
    }
}
