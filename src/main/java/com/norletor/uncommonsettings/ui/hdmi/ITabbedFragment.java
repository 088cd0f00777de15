package com.norletor.uncommonsettings.ui.hdmi;

/**
 * Interface to add custom callbacks
 * to Tabbed fragments
 */
public interface ITabbedFragment {
    /**
     * Called each time the pager settles on this fragment's tab.
     */
    void onTabbedFragmentEnter();
}
