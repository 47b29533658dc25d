/*
 * Hosts four tabs in a FragmentTabHost, each backed by its own child fragment: work diary, class
 * review, class share and class list. The tab titles are read from string resources in onCreate
 * and serve as each tab's tag and as the text of its indicator, which createTabIndicator builds.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;

public class RoutineFragment extends MessageFragment {
	private FragmentTabHost tabHost;
	/**
	 * These four titles are filled in onCreate and used as tab tags in createView, so the four
	 * strings must differ or two tabs would share a tag.
	 */
	private String workDiaryTitle;
	private String conversationTitle;
	private String myClassesTitle;
	private String manageClassTitle;

	public static final RoutineFragment newInstance() {
		return new RoutineFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((getArguments() != null)) {
		} else {
			if (savedInstanceState != null) {
			} else {
			}
		}

		workDiaryTitle = getResources().getString(R.string.work_diary);
		conversationTitle = getResources().getString(R.string.conversation);
		myClassesTitle = getResources().getString(R.string.my_classes);
		manageClassTitle = getResources().getString(R.string.manage_class);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.routine, null);
		tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
		// With the child fragment manager the tab fragments stay nested in this fragment, and
		// realtabcontent in the routine layout holds the fragment of the selected tab.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec(workDiaryTitle).setIndicator(createTabIndicator(workDiaryTitle)), WorkDiaryFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(conversationTitle).setIndicator(createTabIndicator(conversationTitle)), ClassReviewFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(myClassesTitle).setIndicator(createTabIndicator(myClassesTitle)), ClassShareFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec(manageClassTitle).setIndicator(createTabIndicator(manageClassTitle)), ClassListFragment.class, null);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs the request code, then lets the base class handle the result.
		Log.e("rk", "RoutineFragment -> onActivityResult: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates a tab_indicator view without a parent so that FragmentTabHost can attach it as the
	 * tab label.
	 */
	private final View createTabIndicator(String title) {
		View indicator = View.inflate(getActivity(), R.layout.tab_indicator, null);
		TextView tvTab = (TextView) indicator.findViewById(R.id.tv_tab);
		tvTab.setText(title);
		return indicator;
	}
}
