package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class RedKangarooExpandableListView extends ExpandableListView {

	public RedKangarooExpandableListView(Context context) {
		super(context);
	}

	public RedKangarooExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RedKangarooExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
