package com.dorbenor.player.autovolume;

import android.support.design.widget.TabLayout;

/**
 * Tab listener with empty callbacks, so subclasses override only what they need
 */
public abstract class TabSelectedAdapter implements TabLayout.b {
    /**
     * Empty bodies let subclasses override only the tab events they handle.
     */
    @Override
    public void a(TabLayout.Tab tab) {
    }

    @Override
    public void b(TabLayout.Tab tab) {
    }

    @Override
    public void c(TabLayout.Tab tab) {
    }
}
