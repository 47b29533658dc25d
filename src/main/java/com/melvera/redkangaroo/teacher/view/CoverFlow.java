package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The banner carousel: a Gallery over an endless adapter.
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
