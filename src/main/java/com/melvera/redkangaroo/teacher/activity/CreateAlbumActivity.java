/*
 * Lets a teacher create a photo album for a class. It collects a title and a description, sends a
 * create request through the message service, and closes once the reply reports success. The class
 * id comes from the launching intent. Replies arrive as Messages on AlbumHandler, which passes
 * them to the activity. The create button stays disabled while a request is pending and is enabled
 * again after a failure.
 */
package com.melvera.redkangaroo.teacher.activity;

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
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.AlbumApi;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class CreateAlbumActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Name under which this activity registers with the message service; the same value is passed
   * again when unbinding.
   */
  public final static String activityName = CreateAlbumActivity.class.getCanonicalName();

  // message codes this activity listens for
  private final static int[] requestCodes = {141, 117, 118, 102, 103};

  /**
   * Bound in onCreate and unbound in onDestroy, each time with the same name and codes.
   */
  private ServiceConnection connection = new MessengerConnection(activityName, requestCodes);

  private AlbumHandler handler;

  /**
   * Null if the intent lacks the extra; it is sent as cid unchanged.
   */
  private String classId;

  private EditText titleEdit;
  private EditText descriptionEdit;

  private Button cancelButton;
  private Button createButton;

  private Animation shakeAnimation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_album);

    Intent intent = this.getIntent();
    if (intent != null) {
      classId = intent.getStringExtra("key_id");
    }

    handler = new AlbumHandler(this);
    clientMessenger = new Messenger(handler);
    bindMessageService(connection);

    shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

    titleEdit = (EditText) findViewById(R.id.album_title);
    descriptionEdit = (EditText) findViewById(R.id.album_description);

    cancelButton = (Button) findViewById(R.id.action_cancel);
    createButton = (Button) findViewById(R.id.action_create);

    cancelButton.setOnClickListener(this);
    createButton.setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unbindMessageService(connection, activityName, requestCodes);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.action_cancel:
        finish();
        break;
      case R.id.action_create:
        {
          String title = titleEdit.getText().toString().trim();
          // trim runs first, so a title made only of spaces is rejected like an empty one.
          if (title == null || title.length() == 0) {
            titleEdit.startAnimation(shakeAnimation);
            Toast.makeText(this, R.string.title_not_null, Toast.LENGTH_SHORT).show();
            break;
          }

          String description = descriptionEdit.getText().toString().trim();
          if (description == null || description.length() == 0) {
            descriptionEdit.startAnimation(shakeAnimation);
            Toast.makeText(this, R.string.content_not_null, Toast.LENGTH_SHORT).show();
            break;
          }

          // The button is disabled before sending so that repeated taps cannot send duplicate
          // requests; resetSendButton enables it again on failure or on message 103.
          disableSendButton();
          // Null when no token has been stored; the request is still sent with it.
          String token = PreferenceManager.getDefaultSharedPreferences(this)
              .getString("key_user_token", null);
          HashMap<String, Object> postParams = new HashMap<String, Object>();
          postParams.put("token", token);
          postParams.put("name", title);
          postParams.put("cid", classId);
          postParams.put("description", description);
          sendBundle(AlbumApi.AlbumRequest.createAlbum(postParams));
        }
        break;
    }
  }

  /**
   * Static, with a weak reference, so a pending message does not keep a closed activity alive.
   * Messages that arrive after the activity is collected are dropped.
   */
  private static final class AlbumHandler extends Handler {

    private final WeakReference<CreateAlbumActivity> activityRef;

    public AlbumHandler(CreateAlbumActivity homeworkActivity) {
      activityRef = new WeakReference<CreateAlbumActivity>(homeworkActivity);
    }

    @Override
    public void handleMessage(Message message) {
      CreateAlbumActivity activity = activityRef.get();
      if (activity != null) {
        Bundle bundle = message.getData();
        // Read for every message, but only code 118 uses it, accepting just replies whose request
        // code is 1300.
        int requestCode = bundle.getInt("key_request_code");
        // 102 closes the screen and 103 restores the button. The other registered codes fall to
        // default and are ignored.
        switch (message.what) {
          case 102:
            activity.finish();
            break;
          case 103:
            activity.resetSendButton();
            break;
          case 118:
            if (requestCode == 1300) {
              activity.handleCreateResult(bundle);
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Expects key_received_data to hold the status first and the body second. Success needs status
   * 200, a valid JSON body and a code of 1. Code 0, any other code, a parse error or a null bundle
   * all count as failure. For example, status 200 with code 1 closes the screen, while code 0
   * shows the failure toast and restores the button.
   */
  private final void handleCreateResult(Bundle bundle) {
    boolean success = false;
    if (bundle != null) {
      String[] receivedData = bundle.getStringArray("key_received_data");
      if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
        try {
          JSONObject response = new JSONObject(receivedData[1]);
          int code = response.getInt("code");
          switch (code) {
            case 0:
              success = false;
              break;
            case 1:
              success = true;
              break;
          }
        } catch (Exception e) {
          Log.e("rk", "can not parse result: " + e.getMessage());
        }
      }
    }

    if (success) {
      Toast.makeText(this, R.string.create_success, Toast.LENGTH_SHORT).show();
      finish();
    } else {
      Toast.makeText(this, R.string.create_failed, Toast.LENGTH_SHORT).show();
      resetSendButton();
    }
  }

  /**
   * Restores the send label every time, and enables the button only if it is disabled.
   */
  private final void resetSendButton() {
    if (createButton != null) {
      createButton.setText(R.string.send);
      if (!createButton.isEnabled()) {
        createButton.setEnabled(true);
      }
    }
  }

  /**
   * Counterpart of resetSendButton: shows the sending label and blocks further taps.
   */
  private final void disableSendButton() {
    if (createButton != null) {
      createButton.setText(R.string.sending);
      if (createButton.isEnabled()) {
        createButton.setEnabled(false);
      }
    }
  }
}
