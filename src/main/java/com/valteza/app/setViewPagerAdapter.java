/*
 * Wraps a fixed list of pre-built page views in a PagerAdapter and attaches it to a ViewPager or a
 * VerticalViewPager. Pages are added to the container when instantiated and removed when
 * destroyed, and each view serves as its own page key. The offscreen limit equals the list size,
 * so pages stay attached once created.
 */
package com.valteza.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;

public class setViewPagerAdapter {
	private PagerAdapter adapter;
	private ArrayList<Object> home_viewList;

	public setViewPagerAdapter(View pa, ArrayList<Object> viewList) {
		adapter = new PagerAdapter() {
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) home_viewList.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View pv=(View) home_viewList.get(position);
				container.addView(pv);
				return pv;
			}

			@Override
			public int getCount() {
				return home_viewList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Identity comparison works because instantiateItem returns the view itself as the
				// key.
				return view == object;
			}
		};
		// Set before setAdapter below, because the adapter reads this field once it is attached.
		home_viewList = viewList;
		// Any other view type leaves the adapter unattached.
		if(pa instanceof ViewPager){
			ViewPager p=(ViewPager)pa;
			p.setAdapter(adapter);
			p.setOffscreenPageLimit(viewList.size());
		}else if(pa instanceof VerticalViewPager){
			VerticalViewPager p=(VerticalViewPager)pa;
			p.setAdapter(adapter);
			p.setOffscreenPageLimit(viewList.size());
		}
	}
}
