// Stand-in for fr.castorflex.android.verticalviewpager.VerticalViewPager (castorflex's library, not served by the registry):
// a plain androidx ViewPager, so setAdapter and setOffscreenPageLimit are its own.
package fr.castorflex.android.verticalviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context) {
		super(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
