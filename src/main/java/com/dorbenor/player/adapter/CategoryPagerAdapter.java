/*
 * Builds one library page per SortCriteria constant, in declaration order, and passes each page's
 * ordinal to LibraryFragment. ARTIST and ALBUM pages get true as the second argument and the other
 * listed criteria get false. Live fragments are tracked by position, so sort-toggle and filter
 * requests reach the page currently shown; a position whose page is not instantiated is ignored.
 */
package com.dorbenor.player.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dorbenor.player.fragment.LibraryFragment;
import com.dorbenor.player.util.SortCriteria;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class CategoryPagerAdapter extends FragmentPagerAdapter {

    /**
     * Weak references let a fragment dropped by the FragmentManager be collected; getFragmentAt
     * then returns null.
     */
    private final SparseArray<WeakReference<Fragment>> fragmentRefs = new SparseArray<>();
    private final Context context;
    private ArrayList<SortCriteria> categories;

    public CategoryPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
        categories = new ArrayList<>();
        // Page count and titles both come from this list, so adding a constant adds a page.
        Collections.addAll(categories, SortCriteria.values());
    }

    @Override
    public Fragment getItem(int position) {
        // Any constant not named in the switch gets a null page.
        SortCriteria criteria = categories.get(position);
        switch (criteria) {
            case ALL:
            case TITLE:
            case ADDED_DATE:
            case DURATION:
                return LibraryFragment.newInstance(criteria.ordinal(), false);
            case ARTIST:
            case ALBUM:
                return LibraryFragment.newInstance(criteria.ordinal(), true);
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass returns an existing fragment when the manager already holds one, without
        // calling getItem. Recording here therefore also catches fragments restored after
        // recreation.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

   /**
    * Does nothing when the page at this position is not instantiated or is not a LibraryFragment.
    */
   public void toggleSortOrder(Context context, int position){
        Fragment fragment = getFragmentAt(position);
        if(fragment!=null &&(fragment instanceof LibraryFragment)) {
            ((LibraryFragment) fragment).toggleSortOrder();
        }
    }

    public void filterPage(Context context, int position, String query){
        Fragment fragment = getFragmentAt(position);
        if(fragment!=null &&(fragment instanceof LibraryFragment)) {
            ((LibraryFragment) fragment).filter(query);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped before the superclass detaches the fragment, so later lookups at this position
        // return null.
        fragmentRefs.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getLabel();
    }

    public Fragment getFragmentAt(int position) {
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (ref != null) {
            return ref.get();
        } else {
            return null;
        }
    }
}
