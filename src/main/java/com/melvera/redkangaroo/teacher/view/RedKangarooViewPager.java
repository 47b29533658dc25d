/*
 * Support-library ViewPager with no added behaviour; its two constructors serve creation in code
 * and inflation from layout XML.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class RedKangarooViewPager extends ViewPager {

	public RedKangarooViewPager(Context context) {
		super(context);
	}

	public RedKangarooViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
