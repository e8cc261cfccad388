/*
 * Turns a ViewPager's own child views into its pages and wires a dot indicator to it. The static
 * helper sets the adapter, replaces the pager's children with the given page list and notifies the
 * adapter, so that getCount reads the new child count. instantiateItem and destroyItem then move
 * each page view between the pager's child list and the container, keeping the same index. A
 * PageControl is built for the page count and shown only when there is more than one page. A
 * wrapping listener keeps it in step and forwards every event to the caller's listener.
 */
package com.selretec.travelloadv3.views.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

public class ChildPagerAdapter extends PagerAdapter {

    protected final ViewPager viewPager;

    public ChildPagerAdapter(ViewPager vp) {
        viewPager = vp;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page's view is taken from the pager's children at the same index and re-added to the
        // container there, so the returned object is the view itself, which isViewFromObject
        // compares by identity.
        View child = viewPager.getChildAt(position);
        viewPager.removeViewAt(position);
        container.addView(child, position);

        return child;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Putting the view back at its index in the pager keeps getCount and later instantiateItem
        // calls addressing the same page.
        viewPager.addView((View) object, position);
    }

    @Override
    public int getCount() {
        return viewPager.getChildCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public static PageControl initViewPagerAndPageControl(Context ctx, ViewPager pager, ViewGroup pageControlContainer, List<View> pages, int currentPage, final ViewPager.OnPageChangeListener listener) {
        return initViewPagerAndPageControl(ctx, pager, new ChildPagerAdapter(pager), pageControlContainer, pages, currentPage, listener);
    }

    public static PageControl initViewPagerAndPageControl(Context ctx, ViewPager pager, ChildPagerAdapter adapter, final ViewGroup pageControlContainer, List<View> pages, int currentPage, final ViewPager.OnPageChangeListener listener) {

        final int MAX_PAGES = pages.size();

        // Set the PagerAdapter
        pager.setAdapter(adapter);

        // Add the pages
        pager.removeAllViews();
        // Pages become direct children in list order, so a list index equals the adapter position.
        for (View page : pages) {
            pager.addView(page);
        }

        // notify the adapter
        pager.getAdapter().notifyDataSetChanged();
        final PageControl pageControl = new PageControl(ctx, MAX_PAGES);
        // The control is attached only to a non-null container that is not GONE, but it is still
        // built and returned either way. A container left INVISIBLE by an earlier one-page call is
        // handled again here.
        if (pageControlContainer != null && pageControlContainer.getVisibility() != View.GONE) {
            pageControl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            pageControlContainer.removeAllViews();
            pageControlContainer.addView(pageControl);

            // only show page control if necessary
            if (pages.size() <= 1) {
                // INVISIBLE rather than GONE keeps the container's space in the layout.
                pageControlContainer.setVisibility(View.INVISIBLE);
            } else {
                pageControlContainer.setVisibility(View.VISIBLE);
                pageControl.setCurrentPage(currentPage);
            }
        }

        // create a listener for the page changes
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Dots are updated only while the container is shown, so a single-page or GONE
                // container is left alone, but the caller's listener still gets every event.
                if (pageControlContainer != null && pageControlContainer.getVisibility() == View.VISIBLE) {
                    pageControl.setCurrentPage(position);
                }
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }

        });


        // Display the requested page
        if (pages.isEmpty() == false) {
            // Skipped for an empty list, where there is no page to select; currentPage is passed
            // as given, without a range check.
            pager.setCurrentItem(currentPage);
        }
        return pageControl;
    }
}
