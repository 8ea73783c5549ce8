package com.dorbenor.player.autovolume;

import android.support.design.widget.TabLayout;

/**
 * Tab listener with empty callbacks, so subclasses override only what they need
 */
public abstract class TabSelectedAdapter implements TabLayout.OnTabSelectedListener {
    /**
     * Empty bodies let subclasses override only the tab events they handle.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
