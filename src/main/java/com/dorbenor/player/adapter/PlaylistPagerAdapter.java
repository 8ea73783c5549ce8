/*
 * Supplies the pages of the player screen: a play list page and an album art page. The page count
 * follows the tab title list, which holds two entries. Live fragments are tracked by position in
 * weak references while they are instantiated, and dropped when destroyed.
 */
package com.dorbenor.player.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dorbenor.player.fragment.GraphFragment;
import com.dorbenor.player.fragment.ImageFragment;
import com.dorbenor.player.fragment.PlayListFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PlaylistPagerAdapter extends FragmentPagerAdapter {

    private final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();
    /**
     * getCount and getPageTitle both read this list, so each title here is one page.
     */
    private ArrayList<String> tabTitles = new ArrayList<>();


    public PlaylistPagerAdapter(FragmentManager fm) {
        super(fm);
        tabTitles.add("PlayList");
        tabTitles.add("AlbumArt");
    }



    @Override
    public Fragment getItem(int position) {
        // Positions with no case get a null page.
        switch (position){
            case 0:
                return new PlayListFragment();
            case 1:
                return new ImageFragment();
            case 2:
                return new GraphFragment();
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass reuses a fragment the manager already holds, so the map records the live
        // instance rather than one built by getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentRefs.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }




}
