/*
 * Collects a plan's description and start and end times, sends a create request through the
 * message service, and closes with RESULT_OK once the reply reports success. onCreate calls
 * bindMessageService with a Messenger backed by CreateHandler, takes the start time from the
 * launching intent's key_date, and wires the views. Tapping a time row opens TimePickerActivity
 * with startActivityForResult, and onActivityResult stores the returned millis and updates the
 * label. The create button checks its inputs, locks itself and sends the request bundle.
 * CreateHandler receives the replies and passes them to handleCreateResult, or closes the screen,
 * or unlocks the button.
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
import com.melvera.redkangaroo.teacher.CreatePlanRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class EventCreateActivity extends BaseActivity implements
    View.OnClickListener {

  // 定义请求码
  private static final int REQUEST_PICK_START = 0;
  /**
   * The request codes tell onActivityResult whether a returned time is the start or the end.
   */
  private static final int REQUEST_PICK_END = 1;
  
  // 类名
  public static final String CLASS_NAME =
                             EventCreateActivity.class.getCanonicalName();

  // Message ID
  private static final int[] MESSAGE_TYPES = {141, 117, 118, 102, 103};
  
  /**
   * Millis from the intent's key_date, or the current time when that extra is missing. It is also
   * the base for the default end time offered to the picker.
   */
  private long initialDate; // 初始日期
  /**
   * Zero means not chosen yet. The create click refuses to send while either time is zero.
   */
  private long startTime = 0; // 计划开始时间
  private long endTime = 0; // 计划结束时间
  
  // Views
  private LinearLayout startLayout; // 选择开始时间控件
  private LinearLayout endLayout; // 选择结束时间控件
  private TextView startTimeView; // 开始时间
  private TextView endTimeView; // 结束时间
  private EditText descriptionInput; // 计划名称输入
  private Button cancelButton; // 取消按钮
  private Button createButton; // 创建按钮
  
  /**
   * Played on whichever field fails validation, together with a toast.
   */
  private Animation shakeAnimation; // 控件抖动动画
  
  /**
   * Built with the same CLASS_NAME and MESSAGE_TYPES that onDestroy passes to
   * unbindMessageService, so the two calls must stay in step.
   */
  private ServiceConnection serviceConnection =
      new MessengerConnection(CLASS_NAME, MESSAGE_TYPES);

  private CreateHandler handler;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The caller sees RESULT_CANCELED on back or cancel. Only a successful reply in
    // handleCreateResult switches the result to RESULT_OK.
    setContentView(R.layout.create_plan);

    // 设置默认结果
    setResult(Activity.RESULT_CANCELED);

    // 初始化Handler
    handler = new CreateHandler(this);

    // 设置客户端Messenger
    clientMessenger = new Messenger(handler);

    // 绑定服务
    bindMessageService(serviceConnection);
    
    // With an intent present, startTime becomes initialDate, so the start check on create passes
    // without a picker visit. Without one, startTime stays 0 and initialDate stays 0.
    Intent intent = getIntent();
    Calendar calender = Calendar.getInstance();
    if (intent != null) {
      // 获得选择的初始日期和时间
      initialDate = intent.getLongExtra("key_date", calender.getTimeInMillis());
      Log.d("rk", "calender1 =" + TimeUtils.formatShortDateTime(calender.getTimeInMillis()));
      // 设置选择的开始时间为选择的初始日期和时间
      startTime = initialDate;
      // The calendar now holds initialDate and is read later to fill the start label. Without an
      // intent it keeps the current time.
      calender.setTimeInMillis(initialDate);
      Log.d("rk", "calender2 ="
          + TimeUtils.formatShortDateTime(calender.getTimeInMillis()));

    }

    // 初始化Handler
    handler = new CreateHandler(this);
    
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
    // The start label shows a time from the start, but the end label stays empty until a time is
    // picked.
    startTimeView.setText(TimeUtils.formatShortDateTime(calender.getTimeInMillis()));
    
    endLayout = (LinearLayout) findViewById(R.id.action_plan_end);
    endLayout.setOnClickListener(this);
    endTimeView = (TextView) findViewById(R.id.end_time);
    descriptionInput = (EditText) findViewById(R.id.plan_description);
    
    cancelButton = (Button) findViewById(R.id.action_cancel);
    createButton = (Button) findViewById(R.id.action_create);
    
    cancelButton.setOnClickListener(this);
    createButton.setOnClickListener(this);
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
        // 关闭计划创建界面
        this.finish(); 
        break;
      case R.id.action_plan_start:
        // 开始时间选择
        Intent intent = new Intent(Intent.ACTION_VIEW); // 建立Intent
        intent.addCategory(Intent.CATEGORY_DEFAULT); // 指定Category
        // 传递初始日期到时间选择界面
        if (startTime == 0) {
          // The picker opens at initialDate until a start has been chosen, then at the chosen
          // start.
          intent.putExtra("key_date", initialDate);
        } else {
          intent.putExtra("key_date", startTime);
        }
        // 启动Activity
        intent.setClass(this, TimePickerActivity.class);
        startActivityForResult(intent, REQUEST_PICK_START);
        break;
      case R.id.action_plan_end:
        // 结束时间选择
        intent = new Intent(Intent.ACTION_VIEW); // 建立Intent
        intent.addCategory(Intent.CATEGORY_DEFAULT); // 指定Category
        // 传递初始日期(初始日期后一个小时)到时间选择界面
        if (endTime == 0) {
          // The default end is one hour after initialDate: 60*60*1000 = 3,600,000 ms, so an
          // initial 09:00 opens the picker at 10:00. The L suffix keeps the product a long.
          intent.putExtra("key_date", initialDate + 60 * 60 * 1000L);
        } else {
          intent.putExtra("key_date", endTime);
        }
        // 启动Activity
        intent.setClass(this, TimePickerActivity.class);
        startActivityForResult(intent, REQUEST_PICK_END);
        break;
      case R.id.action_create:
        // 判断名称输入是否为空
        String pname = descriptionInput.getText().toString().trim();
        // Because of the trim, a whitespace-only name is rejected. Fields are checked in the order
        // name, start, end; only the first failing field shakes and toasts, and the click returns
        // without sending.
        if (pname == null || pname.length() == 0) {
          descriptionInput.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.title_not_null, Toast.LENGTH_SHORT)
               .show();
          return;
        }
        // 开始时间是否为空
        if (startTime == 0) {
          startTimeView.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.hint_choose_start_time,
              Toast.LENGTH_SHORT).show();
          return;
        }
        // 结束时间是否为空
        if (endTime == 0) {
          endTimeView.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.hint_choose_end_time,
              Toast.LENGTH_SHORT).show();
          return;
        }
        // 禁用按钮，防止多提交行程
        lockSendButton();
        // 发送请求
        String token = PreferenceManager.getDefaultSharedPreferences(this)
                       .getString("key_user_token", null);
        // The token is read from default preferences under key_user_token and is null when none is
        // stored. CreatePlanRequest.create turns these four entries into the bundle handed to
        // sendBundle.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("token", token);
        parameters.put("description", pname);
        parameters.put("start", startTime);
        parameters.put("end", endTime);
        Bundle bundle = CreatePlanRequest.create(parameters);
        sendBundle(bundle);
        break;
    }
  }

  /**
   * 处理创建行程返回状态
   * 
   * @param bundle 返回数据
   */
  private final void handleCreateResult(Bundle bundle) {
    // Success needs all three: the first received string is "200", the second is valid JSON, and
    // its "code" is 1. Code 0, any other code, a missing code or a parse error all leave ok false
    // and take the failure path.
    boolean ok = false;
    if (bundle != null) {
      // The array holds the status first and the response body second.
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
      Toast.makeText(this, R.string.create_success, Toast.LENGTH_SHORT).show();
      // RESULT_OK tells the launching screen that a plan was created.
      this.setResult(Activity.RESULT_OK);
      this.finish(); // 关闭行程创建界面
    } else {
      Toast.makeText(this, R.string.create_failed, Toast.LENGTH_SHORT).show();
      // On failure the create button is re-enabled so the user can send again.
      restoreSendButton();
    }
  }
  
  /**
   * 恢复发送按钮状态
   */
  private final void restoreSendButton() {
    // This undoes lockSendButton by putting the send label back and enabling the button. Enabling
    // happens only when the button is currently disabled.
    if (createButton != null) {
      createButton.setText(R.string.send); //设置按钮文本为"发送"
      if (!createButton.isEnabled()) {
        createButton.setEnabled(true); // 激活按钮
      }
    }
  }
  
  /**
   * 锁定发送按钮
   */
  private final void lockSendButton() {
    // Disables the button and shows the sending label while a reply is pending, so a second tap
    // cannot send a duplicate create. restoreSendButton reverses this.
    if (createButton != null) {
      createButton.setText(R.string.sending); //设置按钮文本为"发送中"
      if (createButton.isEnabled()) {
        createButton.setEnabled(false); // 禁用按钮
      }
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_PICK_START:
        // Any other result code, such as backing out of the picker, keeps the previous time and
        // label. A result without key_date yields 0, which the create check treats as not chosen.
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
        // The same rule applies to the end time: only RESULT_OK replaces endTime, and a missing
        // extra gives 0.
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
   * 创建行程Activity的Handler
   */
  private static final class CreateHandler extends Handler {
    
    // 用弱引用持有Activity的引用
    private final WeakReference<EventCreateActivity> activityRef;
 
    /**
     * Holds the activity only weakly, so a queued message does not keep a destroyed activity
     * alive. Messages that arrive after it has been collected are dropped.
     */
    public CreateHandler(EventCreateActivity activity) {
        activityRef = new WeakReference<EventCreateActivity>(activity);
    }
    
    @Override
    public void handleMessage(Message msg) {
      EventCreateActivity activity = activityRef.get();
      if (activity != null) {
        Bundle data = msg.getData();
        // 处理返回结果
        int requestCode = data.getInt("key_request_code");
        // 118 is handled only for request code 1400 (a missing code reads as 0). 102 closes the
        // screen and 103 re-enables the create button. The other types this screen registers are
        // not acted on here.
        switch (msg.what) {
          case 118:
            if (requestCode == 1400) {
              activity.handleCreateResult(data);
            }
            break;
          case 102:
            activity.finish(); // 关闭行程创建界面
            break;
          case 103:
            activity.restoreSendButton();
            break;
        }
      }
    }
  }
}
