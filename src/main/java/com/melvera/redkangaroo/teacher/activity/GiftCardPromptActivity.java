/*
 * Fills the prompt text from the current user's extra info, putting in the card id and its close
 * time formatted as a day. Activate opens ActivateGiftCardActivity and closes this prompt; close
 * only finishes it.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

/**
 * 礼品卡过期提示界面<br/>
 * 显示礼品卡过期提示
 */
public class GiftCardPromptActivity extends BaseActivity implements
                                    View.OnClickListener {

  private Button closeButton; // 关闭按钮
  private Button activateButton; // 激活按钮

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gift_card_prompt);
    
    // 设置提示内容
    UserAccount user =
           RedKangaroo.getInstance().getCurrentUser();
    // With no current user, the content view keeps its layout text. The buttons are wired either
    // way.
    if (user != null) {
      String time = TimeUtils.formatDay(user.extraInfo.closeTime);
      String card = user.extraInfo.id;
      String content = getResources().getString(R.string.giftcard_outdate_content);
      TextView promptContent = (TextView) findViewById(R.id.prompt_content);
      // String.format fills the resource's placeholders with the card first and the time second,
      // so the resource string must keep that order.
      promptContent.setText(String.format(content, card, time));
    }
    
    // 初始化视图
    closeButton = (Button) findViewById(R.id.action_close);
    closeButton.setOnClickListener(this);
    activateButton = (Button) findViewById(R.id.action_activate);
    activateButton.setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_activate:
        // 显示激活窗口
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(this, ActivateGiftCardActivity.class);
        startActivity(intent); // 启动激活界面
        finish(); // 关闭当前界面
        break;
      case R.id.action_close:
        finish(); // 关闭提示界面
        break;
    }
  }
  
}
