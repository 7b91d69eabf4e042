/*
 * Feeds a ViewPager from a list of views that are already built. Each page's key object is the
 * view itself, which is what isViewFromObject compares against.
 */
package com.evrino.hugo.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPageAdapter extends PagerAdapter {
    private List<View> viewList;

    public ViewPageAdapter(List<View> list){
        this.viewList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return viewList == null ? 0 : viewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the very view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // An empty or null list yields null; the position is not bounds-checked.
        if (viewList != null && !viewList.isEmpty()) {
            ((ViewPager) container).addView(viewList.get(position));
            return viewList.get(position);
        }
        return null;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(viewList.get(position));
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    /**
     * Gives direct access to a page view; a null list or a bad position throws.
     */
    public View getView(int position) {
        return viewList.get(position);
    }
}
