// Stand-in for jfeinstein10's SlidingMenu: a menu view behind the activity's content that toggle() shows and hides.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private View menu;
    private View content;
    private Drawable shadow;
    private int shadowWidth;
    private int behindWidth;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** The view shown behind the content; hidden until toggle(). */
    public void setMenu(View view) {
        menu = view;
        menu.setVisibility(GONE);
        addView(menu, 0, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view (set before) into this menu, above the menu view. */
    public void attachToActivity(Activity activity) {
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        frame.removeView(content);
        addView(content);
        frame.addView(this);
    }

    public void toggle() {
        boolean show = menu.getVisibility() != VISIBLE;
        menu.setVisibility(show ? VISIBLE : GONE);
        content.setTranslationX(show ? behindWidth : 0);
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
    }

    /** The menu's width, and how far the content moves aside to show it. */
    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        menu.getLayoutParams().width = behindWidth;
        menu.requestLayout();
        if (menu.getVisibility() == VISIBLE) {
            content.setTranslationX(behindWidth);
        }
    }

    /** The menu opens at once here, so there is no half-open state to fade. */
    public void setFadeDegree(float degree) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && menu.getVisibility() == VISIBLE) {
            shadow.setBounds(behindWidth - shadowWidth, 0, behindWidth, getHeight());
            shadow.draw(canvas);
        }
    }
}
