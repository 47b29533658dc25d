/*
 * Edits or deletes an existing plan whose id, title and start and end millis arrive in the
 * launching intent. onCreate prefills the fields and calls bindMessageService with a Messenger
 * backed by EditHandler. Time rows go out to TimePickerActivity and come back through
 * onActivityResult. Save and delete each lock their own button and send a request bundle.
 * EditHandler sends replies with request code 1401 to handleSaveResult and 1402 to
 * handleDeleteResult. On success either one finishes with RESULT_OK; on failure it re-enables only
 * its own button.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.DeletePlanRequest;
import com.melvera.redkangaroo.teacher.UpdatePlanRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class EventEditActivity extends BaseActivity implements
                              View.OnClickListener {

  // 定义请求码
  private static final int REQUEST_PICK_START = 0;
  /**
   * The request codes tell onActivityResult which time the picker returned.
   */
  private static final int REQUEST_PICK_END = 1;
  
  // 类名
  public static final String CLASS_NAME =
                             EventEditActivity.class.getCanonicalName();

  // Message ID
  private static final int[] MESSAGE_TYPES = {141, 117, 118, 102, 103};
  
  /**
   * Each time is filled from the intent in onCreate and falls back to the current time when its
   * extra is missing. Save sends these values without a zero check.
   */
  private long startTime = 0; // 计划开始时间
  private long endTime = 0; // 计划结束时间
  /**
   * Sent as plan_id with both save and delete. getStringExtra returns null when key_id is absent,
   * which replaces this empty default.
   */
  private String planId = ""; // 计划ID
  /**
   * Prefills the description input, which save sends back as both name and description.
   */
  private String planTitle = ""; // 计划标题
  
  // Views
  private LinearLayout startLayout; // 选择开始时间控件
  private LinearLayout endLayout; // 选择结束时间控件
  private TextView startTimeView; // 开始时间
  private TextView endTimeView; // 结束时间
  private EditText descriptionInput; // 计划名称输入
  private Button cancelButton; // 取消按钮
  private Button deleteButton; // 删除按钮
  private Button saveButton; // 保存按钮
  
  private Animation shakeAnimation; // 控件抖动动画
  
  /**
   * Bound in onCreate and unbound in onDestroy with the same CLASS_NAME and MESSAGE_TYPES.
   */
  private ServiceConnection serviceConnection =
      new MessengerConnection(CLASS_NAME, MESSAGE_TYPES);

  private EditHandler handler;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // RESULT_CANCELED is the default result. Only a successful save or delete replaces it with
    // RESULT_OK.
    setContentView(R.layout.edit_plan);

    // 设置默认结果
    setResult(Activity.RESULT_CANCELED);
    
    Intent intent = getIntent();
    Calendar calender = Calendar.getInstance();
    if (intent != null) {
      // 获得要编辑的日程和时间
      planId = intent.getStringExtra("key_id");
      planTitle = intent.getStringExtra("key_title");
      startTime = intent.getLongExtra("key_start_date",
                                          calender.getTimeInMillis());
      endTime = intent.getLongExtra("key_end_date",
                                          calender.getTimeInMillis());
    }
    
    // 初始化Handler
    handler = new EditHandler(this);
    
    // 设置客户端Messenger
    clientMessenger = new Messenger(handler);

    // 绑定服务
    bindMessageService(serviceConnection);
    
    // 抖动动画
    shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
    
    // 初始化视图
    startLayout = (LinearLayout) findViewById(R.id.action_plan_start);
    startLayout.setOnClickListener(this);
    startTimeView = (TextView) findViewById(R.id.start_time);
    // One calendar is reused for both labels, so it is reset to each time before formatting.
    calender.setTimeInMillis(startTime);
    startTimeView.setText(TimeUtils.formatShortDateTime(calender.getTimeInMillis()));
    
    endLayout = (LinearLayout) findViewById(R.id.action_plan_end);
    endLayout.setOnClickListener(this);
    endTimeView = (TextView) findViewById(R.id.end_time);
    calender.setTimeInMillis(endTime);
    endTimeView.setText(TimeUtils.formatShortDateTime(calender.getTimeInMillis()));
    
    descriptionInput = (EditText) findViewById(R.id.plan_description);
    descriptionInput.setText(planTitle);
    
    cancelButton = (Button) findViewById(R.id.action_cancel);
    deleteButton = (Button) findViewById(R.id.action_delete);
    saveButton = (Button) findViewById(R.id.action_save);
    
    cancelButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    // 解除绑定服务
    unbindMessageService(serviceConnection, CLASS_NAME, MESSAGE_TYPES);
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_cancel:
        // 关闭计划编辑界面
        this.finish(); 
        break;
      case R.id.action_plan_start:
        // 开始时间选择
        Intent intent = new Intent(Intent.ACTION_VIEW); // 建立Intent
        intent.addCategory(Intent.CATEGORY_DEFAULT); // 指定Category
        // 传递开始时间到时间选择界面
        intent.putExtra("key_date", startTime);
        // 启动Activity
        intent.setClass(this, TimePickerActivity.class);
        // Unlike the create screen, the picker always opens at the current start or end value,
        // with no offset.
        startActivityForResult(intent, REQUEST_PICK_START);
        break;
      case R.id.action_plan_end:
        // 结束时间选择
        intent = new Intent(Intent.ACTION_VIEW); // 建立Intent
        intent.addCategory(Intent.CATEGORY_DEFAULT); // 指定Category
        // 传递结束时间到时间选择界面
        intent.putExtra("key_date", endTime);
        // 启动Activity
        intent.setClass(this, TimePickerActivity.class);
        startActivityForResult(intent, REQUEST_PICK_END);
        break;
      case R.id.action_save:
        // 判断名称输入是否为空
        String pname = descriptionInput.getText().toString().trim();
        // Only the name is checked here, because both times are already filled in from the intent.
        if (pname == null || pname.length() == 0) {
          descriptionInput.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.title_not_null, Toast.LENGTH_SHORT)
               .show();
          return;
        }
        // 禁用保存按钮，防止同时提交两次修改
        lockSaveButton();
        
        // 发送请求
        String token = PreferenceManager.getDefaultSharedPreferences(this)
                       .getString("key_user_token", null);
        // The trimmed name goes out under both name and description, along with plan_id and both
        // times.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("token", token);
        parameters.put("name", pname);
        parameters.put("plan_id", planId);
        parameters.put("description", pname);
        parameters.put("start", startTime);
        parameters.put("end", endTime);
        Bundle bundle = UpdatePlanRequest.update(parameters);
        sendBundle(bundle);
        break;
      // Delete sends only token and plan_id and asks for no confirmation. Its button is locked
      // separately from the save button, so both requests can be pending at once.
      case R.id.action_delete:
        // 禁用删除按钮，防止同时提交两次删除
        lockDeleteButton();
        
        // 发送请求
        token = PreferenceManager.getDefaultSharedPreferences(this)
                       .getString("key_user_token", null);
        parameters = new HashMap<String, Object>();
        parameters.put("token", token);
        parameters.put("plan_id", planId);
        bundle = DeletePlanRequest.delete(parameters);
        sendBundle(bundle);
        break;
    }
  }

  /**
   * 处理修改计划返回状态
   * 
   * @param bundle 返回数据
   */
  private final void handleSaveResult(Bundle bundle) {
    // Uses the same rules as deletion: status "200", valid JSON, and "code" equal to 1. Anything
    // else, including a parse error, counts as failure.
    boolean ok = false;
    if (bundle != null) {
      String[] data = bundle.getStringArray("key_received_data");
      if (data[0].equals("200") && JsonUtils.isValidJson(data[1])) {
        try {
          JSONObject resObj = new JSONObject(data[1]);
          int code = resObj.getInt("code");
          switch (code) {
            case 0:
              break;
            case 1:
              ok = true;
              break;
          }
        } catch (Exception e) {
          Log.e("rk", "can not parse result: " + e.getMessage());
        }
      }
    }
    if (ok) {
      Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
      this.setResult(Activity.RESULT_OK);
      this.finish(); // 关闭行程编辑界面
    } else {
      Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
      // Only the save button is re-enabled; the delete button's state is left untouched.
      restoreSaveButton();
    }
  }
  
  /**
   * 处理删除计划返回状态
   * 
   * @param bundle 返回数据
   */
  private final void handleDeleteResult(Bundle bundle) {
    // Success needs status "200", a valid JSON body and "code" 1. Code 0, an unknown code or an
    // exception all lead to the failure toast.
    boolean ok = false;
    if (bundle != null) {
      String[] data = bundle.getStringArray("key_received_data");
      if (data[0].equals("200") && JsonUtils.isValidJson(data[1])) {
        try {
          JSONObject resObj = new JSONObject(data[1]);
          int code = resObj.getInt("code");
          switch (code) {
            case 0:
              break;
            case 1:
              ok = true;
              break;
          }
        } catch (Exception e) {
          Log.e("rk", "can not parse result: " + e.getMessage());
        }
      }
    }
    if (ok) {
      Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
      this.setResult(Activity.RESULT_OK);
      this.finish(); // 关闭行程编辑界面
    } else {
      Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
      // The failure path re-enables the delete button so deletion can be tried again.
      restoreDeleteButton();
    }
  }
  
  /**
   * 恢复保存按钮状态
   */
  private final void restoreSaveButton() {
    // Unlike the create screen, this changes only the enabled state and never the button text.
    if (saveButton != null) {
      if (!saveButton.isEnabled()) {
        saveButton.setEnabled(true); // 激活按钮
      }
    }
  }
  
  /**
   * 锁定保存按钮
   */
  private final void lockSaveButton() {
    // Blocks a second save while one is pending; handleSaveResult or message 103 undoes it.
    if (saveButton != null) {
      if (saveButton.isEnabled()) {
        saveButton.setEnabled(false); // 禁用按钮
      }
    }
  }
  
  /**
   * 恢复删除按钮状态
   */
  private final void restoreDeleteButton() {
    // Called only after a failed delete reply.
    if (deleteButton != null) {
      if (!deleteButton.isEnabled()) {
        deleteButton.setEnabled(true); // 激活按钮
      }
    }
  }
  
  /**
   * 锁定删除按钮
   */
  private final void lockDeleteButton() {
    // Blocks a duplicate delete request until the reply arrives.
    if (deleteButton != null) {
      if (deleteButton.isEnabled()) {
        deleteButton.setEnabled(false); // 禁用按钮
      }
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_PICK_START:
        // Only RESULT_OK replaces the start time. A result without key_date sets it to 0, and save
        // would send that as is.
        if (resultCode == Activity.RESULT_OK) {
          // 要求返回值，否则表示操作取消，不做处理
          // 获得开始时间
          startTime = data.getLongExtra("key_date", 0);
          Calendar calendar = Calendar.getInstance();
          calendar.setTimeInMillis(startTime);
          startTimeView.setText(TimeUtils.formatShortDateTime(calendar.getTimeInMillis()));
        }
        break;
      case REQUEST_PICK_END:
        // The same rule applies to the end time: cancelling the picker keeps the prefilled value.
        if (resultCode == Activity.RESULT_OK) {
          // 要求返回值，否则表示操作取消，不做处理
          endTime = data.getLongExtra("key_date", 0);
          Calendar calendar = Calendar.getInstance();
          calendar.setTimeInMillis(endTime);
          endTimeView.setText(TimeUtils.formatShortDateTime(calendar.getTimeInMillis()));
        }
        break;
    }
  }
  
  /**
   * 编辑计划Activity的Handler
   */
  private static final class EditHandler extends Handler {
    
    // 用弱引用持有Activity的引用
    private final WeakReference<EventEditActivity> activityRef;
 
    /**
     * The weak reference lets a destroyed activity be collected even while messages are queued.
     * Once it is gone, messages are ignored.
     */
    public EditHandler(EventEditActivity activity) {
        activityRef = new WeakReference<EventEditActivity>(activity);
    }
    
    @Override
    public void handleMessage(Message msg) {
      EventEditActivity activity = activityRef.get();
      if (activity != null) {
        Bundle data = msg.getData();
        // 处理返回结果
        int requestCode = data.getInt("key_request_code");
        // For 118 the request code picks the handler: 1401 goes to save, 1402 to delete, and any
        // other code is ignored. 102 closes the screen, and 103 re-enables only the save button.
        switch (msg.what) {
          case 118:
            if (requestCode == 1401) {
              activity.handleSaveResult(data);
            } else if (requestCode == 1402) {
              activity.handleDeleteResult(data);
            }
            break;
          case 102:
            activity.finish(); // 关闭编辑界面
            break;
          case 103:
            activity.restoreSaveButton();
            break;
        }
      }
    }
  }
}
