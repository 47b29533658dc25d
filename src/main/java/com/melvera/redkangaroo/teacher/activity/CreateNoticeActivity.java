/*
 * Lets the user write a notice for one of their classes and send it through a message service
 * bound by the base activity. Replies arrive as Messages on MessageHandler, which is registered
 * for the codes in messageCodes. Code 141 requests the class list, code 118 with request code 201
 * fills the spinner from the reply, code 102 closes the screen and code 103 re-enables the send
 * button. The stored user token is attached to both the class list request and the notice.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.api.classes.ClassListRequest;
import com.melvera.redkangaroo.teacher.NoticeRequest;
import com.melvera.redkangaroo.teacher.model.SchoolClass;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoticeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
  public static final String ACTIVITY_TAG = CreateNoticeActivity.class.getCanonicalName();
  
  /**
   * The same code list is given to the connection and to unbindMessageService, so registration and
   * removal cover the same message types.
   */
  private static final int[] messageCodes = {
    141,
    117,
    118,
    102,
    103,
  };
  
  private ArrayAdapter<SchoolClass> classAdapter;
  /**
   * Backs classAdapter directly; it is changed in place and the adapter notified, never replaced.
   */
  private final ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>();
  private EditText titleEdit, contentEdit;
  private Spinner classSpinner;
  private Button cancelButton, sendButton;
  private Animation shakeAnimation;
  /**
   * Set by spinner selection; stays null until a class is selected, and is then sent as "cid".
   */
  private String selectedClassId;
  
  private MessageHandler handler;
  private ServiceConnection serviceConnection = new MessengerConnection(ACTIVITY_TAG, messageCodes);
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_notice);
    
    handler = new MessageHandler(this);
    clientMessenger = new Messenger(handler);
    bindMessageService(serviceConnection);
    
    shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
    
    titleEdit = (EditText)findViewById(R.id.notice_title);
    contentEdit = (EditText)findViewById(R.id.notice_content);
    classSpinner = (Spinner)findViewById(R.id.choose_class);
    cancelButton = (Button)findViewById(R.id.action_cancel);
    sendButton = (Button)findViewById(R.id.action_send);
    
    classAdapter = new ArrayAdapter<SchoolClass>(this, android.R.layout.simple_spinner_item, classes);
    classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    classSpinner.setAdapter(classAdapter);
    classSpinner.setOnItemSelectedListener(this);
    
    cancelButton.setOnClickListener(this);
    sendButton.setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters with the same tag and codes used to build serviceConnection.
    unbindMessageService(serviceConnection, ACTIVITY_TAG, messageCodes);
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_send:
        final String title = titleEdit.getText().toString().trim();
        if (title == null || title.length() == 0) {
          titleEdit.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.title_not_null, Toast.LENGTH_SHORT).show();
          return;
        }

        final String content = contentEdit.getText().toString().trim();
        if (content == null || content.length() == 0) {
          contentEdit.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.content_not_null, Toast.LENGTH_SHORT).show();
          return;
        }
        
        // The send button stays disabled until message 103 re-enables it or message 102 closes the
        // activity, so repeated taps cannot send the notice again meanwhile.
        showSendingState();
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
        HashMap<String, Object> parameters = new HashMap<String, Object>();    
        parameters.put("token", token);
        parameters.put("type", 1);
        parameters.put("title", title);
        parameters.put("content", content);
        parameters.put("cid", selectedClassId);
        sendBundle(NoticeRequest.create(parameters));
        break;
        
      case R.id.action_cancel:
        finish();
        break;
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // position indexes classes directly, which is valid because the adapter wraps this same list
    // in the same order.
    selectedClassId = classes.get(position).classId;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) { }
  
  
  private final void loadClasses() {
    String token = PreferenceManager.getDefaultSharedPreferences(this).getString(
        "key_user_token", null);
    HashMap<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("token", token);
    sendBundle(ClassListRequest.createRequest(parameters));
  }
  
  /**
   * Expects key_received_data to hold a status string at index 0 and a JSON body at index 1.
   */
  private final void handleClassesResponse(Bundle data) {
    boolean hasNewClasses = false;
    ArrayList<SchoolClass> responseClasses = new ArrayList<SchoolClass>();
    if (data != null) {
      String responseData[] = data.getStringArray("key_received_data");
      final String responseCode = responseData[0];
      final String responseJson = responseData[1];
      // The list is replaced only when the status is "200", the body is valid JSON with code 1 and
      // a "classes" array, and at least one class parsed; any other reply leaves the current
      // classes shown.
      if (responseCode.equals("200") 
          && JsonUtils.isValidJson(responseJson)) {
        try {
          JSONObject object = new JSONObject(responseJson);
          final int code = new JSONObject(responseJson).getInt("code");
          switch (code) {
            case 1:
              if (object.has("classes")) {
                JSONArray classes = object.getJSONArray("classes");
                final int length = classes.length();
                for (int i = 0; i < length; i++) {
                  // a malformed entry ends the list but keeps the classes read so far
                  try {
                    final SchoolClass schoolClass = SchoolClass.fromJson(classes.getJSONObject(i)); 
                    // Entries for which fromJson returns null are skipped without stopping the
                    // loop. If three entries arrive and the second throws, only the first is kept.
                    if (schoolClass != null) {
                      responseClasses.add(schoolClass);
                    }
                  } catch (JSONException e) {
                    break;
                  }
                }
                hasNewClasses = true;
              }
              break;
          }
        } catch (JSONException e) { }
      }
    }
    
    if (hasNewClasses && responseClasses.size() > 0) {
      classes.clear();
      classes.addAll(responseClasses);
      if (classAdapter != null) {
        classAdapter.notifyDataSetChanged();
      }
    }
  }
  
  private final void resetSendButton() {
    // Both button helpers check for null because they also run from MessageHandler.
    if (sendButton != null) {
      sendButton.setText(R.string.send);
      if (!sendButton.isEnabled()) {
        sendButton.setEnabled(true);
      }
    }
  }
  
  private final void showSendingState() {
    if (sendButton != null) {
      sendButton.setText(R.string.sending);
      if (sendButton.isEnabled()) {
        sendButton.setEnabled(false);
      }
    }
  }
  
  /**
   * Handles messages delivered to this activity's messenger.
   * Static with a weak reference so the activity is not leaked.
   */
  private static final class MessageHandler extends Handler {
    private final WeakReference<CreateNoticeActivity> activityRef;
    
    public MessageHandler(CreateNoticeActivity activity) {
      activityRef = new WeakReference<CreateNoticeActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      // If the activity has already been collected, the message is dropped.
      final CreateNoticeActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      
      final Bundle responseData = msg.getData();
      // requestCode is read for every message but checked only for 118, where 201 selects the
      // class list reply.
      final int requestCode = responseData.getInt("key_request_code");
      switch (msg.what) {
        case 118:
          if (requestCode == 201) {
            activity.handleClassesResponse(responseData);
          }
          break;
          
        case 102:
          activity.finish();
          break;
          
        case 103:
          activity.resetSendButton();
          break;
          
        case 141:
          activity.loadClasses();
          break;
      }
    }
  }
}
