/*
 * Asks whether to save before leaving an editor. The save button finishes with RESULT_OK; the
 * cancel button, or any other way out, leaves the RESULT_CANCELED set in onCreate. The caller
 * decides from the result code alone.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melvera.redkangaroo.teacher.R;

public class ExitEditActivity extends BaseActivity implements
                              View.OnClickListener {

  private Button cancelButton;
  private Button saveButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.exit_edit);
    
    // 设置默认结果
    setResult(Activity.RESULT_CANCELED);
    
    // 初始化视图
    cancelButton = (Button) findViewById(R.id.action_cancel);
    cancelButton.setOnClickListener(this);
    saveButton = (Button) findViewById(R.id.action_save);
    saveButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_cancel:
        this.finish(); // 关闭保存界面
        break;
      case R.id.action_save:
        // This is the only path that reports RESULT_OK.
        this.setResult(Activity.RESULT_OK);
        this.finish(); // 关闭保存界面
        break;
    }
  }
  
}
