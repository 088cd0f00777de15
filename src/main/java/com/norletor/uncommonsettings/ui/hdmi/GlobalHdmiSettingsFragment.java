/*
 * Shows the global HDMI tab. onCreateView inflates the layout, and onViewCreated builds two
 * wrappers: one for HDMI.STRICT_DDC_SDA_TIMING and one on/off wrapper for HDMI.NO_OLD_HDCP22, each
 * tied to a view id, a help view id and two strings. Each wrapper is unbound before it is replaced
 * and again when the view is destroyed. When the tab becomes current, onTabbedFragmentEnter asks
 * each bound wrapper to become interactive.
 */
package com.norletor.uncommonsettings.ui.hdmi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norletor.uncommonsettings.HDMI;
import com.norletor.uncommonsettings.ui.OnOffSettingWrapper;
import com.norletor.uncommonsettings.ui.R;
import com.norletor.uncommonsettings.ui.UncommonSettingWrapper;

/**
 * Global Settings Tab Fragment
 */
public class GlobalHdmiSettingsFragment extends Fragment implements ITabbedFragment {

    static final String TAG = "UncommonSettings.Hdmi";

    private UncommonSettingWrapper mStrictDdcSda;
    private OnOffSettingWrapper mNoOldHdcp22;

    public GlobalHdmiSettingsFragment() {}
    /**
     * The arguments are an empty Bundle because this fragment needs no parameters.
     */
    public static GlobalHdmiSettingsFragment newInstance() {
        GlobalHdmiSettingsFragment fragment = new GlobalHdmiSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_global_hdmi_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // If onViewCreated runs again on the same instance, the earlier wrapper would otherwise
        // stay bound to the old view.
        if (mStrictDdcSda != null) mStrictDdcSda.unbind();
        mStrictDdcSda = new UncommonSettingWrapper(HDMI.STRICT_DDC_SDA_TIMING, R.id.strict_ddc_sda, R.id.strict_ddc_sda_help, R.string.ddc_sda_delay, R.string.strict_ddc_sda_help_text);
        mStrictDdcSda.bindViews((ViewGroup)view, getActivity());
        if (mNoOldHdcp22 != null) mNoOldHdcp22.unbind();
        mNoOldHdcp22 = new OnOffSettingWrapper(HDMI.NO_OLD_HDCP22, R.id.no_old_hdcp22, R.id.no_old_hdcp22_help, R.string.no_old_hdcp22, R.string.no_old_hdcp22_help_text);
        // Unlike the first wrapper, this one is bound without the activity.
        mNoOldHdcp22.bindViews((ViewGroup)view);
    }

    @Override
    public void onDestroyView() {
        // The shared manager would otherwise keep the wrappers and, through them, this view.
        if (mStrictDdcSda != null) mStrictDdcSda.unbind();
        if (mNoOldHdcp22 != null) mNoOldHdcp22.unbind();
        super.onDestroyView();
    }

    @Override
    public void onTabbedFragmentEnter() {
        // The null checks cover a call that comes before onViewCreated has built the wrappers.
        if (mStrictDdcSda != null) mStrictDdcSda.setInteractive();
        if (mNoOldHdcp22 != null) mNoOldHdcp22.setInteractive();
    }
}
