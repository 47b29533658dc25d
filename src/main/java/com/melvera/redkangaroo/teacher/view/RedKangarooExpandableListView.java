/*
 * ExpandableListView with no added behaviour; its single constructor lets layout XML inflate it.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class RedKangarooExpandableListView extends ExpandableListView {

	public RedKangarooExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
