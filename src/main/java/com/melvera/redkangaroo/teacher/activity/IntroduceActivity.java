/*
 * Shows three intro pages in a ViewPager with a circle indicator, and closes when Back is pressed
 * twice within two seconds. The launch button stores the current introduce version under
 * key_introduce, then opens MainActivity and closes this screen. Comparing the stored version
 * against the current one decides whether this screen should appear again.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.adapter.ViewPagerAdapter2;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * 新功能介绍界面<br/>
 * 显示新版本的功能介绍<br/>
 */
public class IntroduceActivity extends BaseActivity implements
                               View.OnClickListener {
  
  // 上次按下Back的时间
  private long lastBackPressTime;
  
  /**
   * Default preferences, where the launch button records which intro version has been seen.
   */
  private SharedPreferences preferences;
  
  private LinearLayout pageContainer; // 页面容器
  private Button launchButton; // 启动按钮

  private LayoutInflater inflater; // 布局管理器

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.introduce);
    
    // 获得布局管理器
    inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // 获得首选项
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // 装载介绍页面
    ArrayList<View> pages = new ArrayList<View>();
    // Pages appear in this order. Inflating with a null parent leaves attaching them to the
    // adapter.
    pages.add(inflater.inflate(R.layout.introduce_one, null, false));
    pages.add(inflater.inflate(R.layout.introduce_two, null, false));
    pages.add(inflater.inflate(R.layout.introduce_three, null, false));
    
    // 初始化视图
    launchButton = (Button) findViewById(R.id.action_launch);
    launchButton.setOnClickListener(this);
    
    final ViewPagerAdapter2 adapter = new ViewPagerAdapter2(pages);
    ViewPager pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(adapter);

    CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
    indicator.setViewPager(pager);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    if (action == KeyEvent.ACTION_UP) {
      // 处理Back
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        // 判断时间内是否连续按下Back两次
        long now = TimeUtils.currentTimeMillis();
        // Worked example: a Back at 5000 ms shows the toast and records 5000; a Back at 6500 ms
        // gives 1500, which is not over 2000, so the screen finishes. A Back at 7500 ms instead
        // gives 2500 and shows the toast again.
        if ((now - lastBackPressTime) > 2000L) {
          // 提示再按一次退出
          Toast.makeText(this, R.string.back_exit, Toast.LENGTH_SHORT).show();
          lastBackPressTime = now;
        } else {
          this.finish();
        }
        // Only the key-up of Back is consumed here. Every other event, including Back's key-down,
        // goes to the default dispatch.
        return true;
      }
    }
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_launch:
        // 标记当前版本的功能介绍已经显示过，下次不再显示
        SharedPreferences.Editor editor = preferences.edit();
        // Storing the version returned by getIntroduceVersion marks this version's intro as seen.
        // commit writes it before the screen changes.
        editor.putInt("key_introduce",
                      RedKangaroo.getInstance().getIntroduceVersion());
        editor.commit();
        
        // 显示主界面
        finish();
        // finish only marks this activity to close, so the code below still runs and starts
        // MainActivity from this context.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        break;
    }
  }
  
}
