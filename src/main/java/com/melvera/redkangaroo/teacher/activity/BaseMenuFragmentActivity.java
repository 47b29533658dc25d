package com.melvera.redkangaroo.teacher.activity;

import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * BaseFragmentActivity with a sliding menu behind the content. setBehindContentView must follow
 * setContentView.
 */
public class BaseMenuFragmentActivity extends BaseFragmentActivity {

	private SlidingMenu slidingMenu;

	public void setBehindContentView(final View view) {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMenu(view);
		slidingMenu.attachToActivity(this);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggleMenu() {
		slidingMenu.toggle();
	}
}
