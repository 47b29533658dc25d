/*
 * Shows a form for writing a new diary entry or editing a stored one, and fills its body from
 * speech recognized by the iFlytek SpeechRecognizer. onCreate looks up the row named by the
 * "key_id" extra in the Diary content provider, or starts a blank entry when the extra is missing
 * or -1. The record buttons start and stop listening while a view flipper and chronometer show
 * progress, and each recognition result is parsed from JSON by parseResult and appended to the
 * content field. Saving inserts a new unsynced row or updates the existing one, then finishes with
 * RESULT_OK. The recording flag blocks cancelling, and saving a new entry, while listening.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.Diary;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity to create or edit a diary. Lets the user record voice and turns it into text.
 */
public class CreateDiaryActivity extends BaseActivity implements View.OnClickListener, InitListener, RecognizerListener {
  /**
   * True from the start of listening until either the stop button or the recognizer's
   * end-of-speech callback; cancel and saving a new diary are refused while it is set.
   */
  private boolean recording = false;
  private ImageButton startRecordButton, stopRecordButton;
  private EditText titleEdit, contentEdit;
  private Button cancelButton, saveButton;
  private ViewFlipper viewFlipper;
  private Animation shakeAnimation;
  private TextView createTimeView, syncTimeView;
  private Chronometer chronometer;
  private String unsyncedText;
  // recognition and shared preferences variables
  private SpeechRecognizer recognizer;
  private SharedPreferences prefs;
  /**
   * Row id of the diary being edited; -1 means a new diary, so saving inserts a row instead of
   * updating one.
   */
  private int diaryId = -1;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_diary);
    // Set first so that leaving by back or cancel reports a cancel; only a completed save changes
    // it to RESULT_OK.
    setResult(RESULT_CANCELED);

    unsyncedText = getResources().getString(R.string.unsynced);
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

    titleEdit = (EditText)findViewById(R.id.dairy_title);
    chronometer = (Chronometer)findViewById(R.id.dairy_chronometer);
    viewFlipper = (ViewFlipper)findViewById(R.id.view_flipper);
    contentEdit = (EditText)findViewById(R.id.dairy_content);
    startRecordButton = (ImageButton)findViewById(R.id.start_record);
    stopRecordButton = (ImageButton)findViewById(R.id.stop_record);
    createTimeView = (TextView)findViewById(R.id.create_time);
    syncTimeView = (TextView)findViewById(R.id.sync_time);
    cancelButton = (Button)findViewById(R.id.action_cancel);
    saveButton = (Button)findViewById(R.id.action_save);

    startRecordButton.setOnClickListener(this);
    stopRecordButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);
    
    recognizer = SpeechRecognizer.createRecognizer(this, this);
    // Runs right after creation because it calls setParameter on this recognizer instance.
    configureRecognizer();

    Intent intent = getIntent();
    if (intent != null) {
      diaryId = intent.getIntExtra("key_id", -1);
    }
    if (diaryId == -1) {
      long createTime = TimeUtils.currentTimeMillis();
      createTimeView.setText(TimeUtils.formatDateTime(createTime));
      syncTimeView.setText(unsyncedText);
    } else {
      ContentResolver resolver = getContentResolver();
      Cursor c = resolver.query(Diary.CONTENT_URI, Diary.DEFAULT_PROJECTION, "_id = ?", 
          new String[]{String.valueOf(diaryId)}, null);
      if (c != null) {
        // Column indexes follow Diary.DEFAULT_PROJECTION: 1 title, 2 content, 4 sync time, 5
        // create time. If no row matches, the fields stay empty and both time views stay blank.
        if (c.moveToNext()) {
          final String title = c.getString(1);
          final String content = c.getString(2);
          final long createTime = c.getLong(5);
          final long syncTime = c.getLong(4);
          titleEdit.setText(title);
          contentEdit.setText(content);
          createTimeView.setText(TimeUtils.formatDateTime(createTime));
          // A sync time of 0 is how an unsynced diary is stored, matching the value written on
          // insert.
          if (syncTime == 0) {
            syncTimeView.setText(unsyncedText);
          } else {
            syncTimeView.setText(TimeUtils.formatDateTime(syncTime));
          }
        }
        c.close();
      }
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    SpeechUtility.getUtility().checkServiceInstalled();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Any listening still in progress is cancelled before the recognizer is released.
    recognizer.cancel();
    recognizer.destroy();
  }
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.start_record:
        viewFlipper.setDisplayedChild(1);
        int ret = recognizer.startListening(this);
        recording = true;
        // Resetting the base to now makes the chronometer count from zero for each recording.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        if (ret != 0) {
          // The error toast appends the raw return code to the error text.
          Toast.makeText(this, getResources().getString(R.string.error) + ret, Toast.LENGTH_SHORT).show();
        }
        break;
        
      case R.id.stop_record:
        // Mirrors onEndOfSpeech, so the view, timer and flag end in the same state whichever path
        // ends the recording.
        viewFlipper.setDisplayedChild(0);
        recognizer.stopListening();
        chronometer.stop();
        recording = false;
        break;
        
      case R.id.action_cancel:
        if (recording) {
          Toast.makeText(this, R.string.recording_can_not_be_canceled,
              Toast.LENGTH_SHORT).show();
        } else {
          finish();
        }
        break;
        
      case R.id.action_save:
        // close the soft keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (imm != null && view != null) {
          IBinder binder = view.getWindowToken();
          if (binder != null) {
            imm.hideSoftInputFromWindow(binder, 0);
          }
        }
        
        // Both fields are trimmed, so input of only spaces counts as empty and makes the field
        // shake.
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
        if (diaryId == -1) {
          // this means we are editing a new diary
          if (recording) {
            Toast.makeText(this, R.string.recording_stop_recording_first, Toast.LENGTH_SHORT).show();
            return;
          } else {
            // A new row needs the current user's id for d_teacher_id; without a logged-in user the
            // save fails and the activity stays open.
            if (RedKangaroo.getInstance().getCurrentUser() != null) {
              // save a new diary
              ContentResolver resolver = getContentResolver();
              ContentValues values = new ContentValues();
              values.put("d_title", title);
              values.put("d_content", content);
              values.put("d_create_time", TimeUtils.currentTimeMillis());
              // Server id "-1", sync status 0 and sync time 0 mark the row as not yet uploaded;
              // onCreate shows sync time 0 as the unsynced text.
              values.put("d_server_id", "-1");
              values.put("d_sync_status", 0);
              values.put("d_sync_time", 0);
              values.put("d_teacher_id", RedKangaroo.getInstance().getCurrentUser().userId);
              resolver.insert(Diary.CONTENT_URI, values);
              Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
              return;
            }
          }
        } else {
          // update an existing diary
          ContentResolver resolver = getContentResolver();
          ContentValues values = new ContentValues();
          values.put("d_title", title);
          values.put("d_content", content);
          // Only title, content and sync status change. The stored create and sync times are kept,
          // and sync status goes back to 0 so the edit counts as unsynced.
          values.put("d_sync_status", 0);
          int result = resolver.update(Diary.CONTENT_URI, values,
              "_id=?", new String[]{String.valueOf(diaryId)});
          // A row count other than 0 or 1 shows no toast; every branch that reaches this point
          // still finishes with RESULT_OK.
          if (result == 1) {
            Toast.makeText(this, R.string.update_success, Toast.LENGTH_SHORT).show();
          } else if (result == 0) {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
          }
        }
        setResult(RESULT_OK);
        finish();
        break;
    }
  }
  
  // InitListener's callback
  @Override
  public void onInit(int responseCode) { }

  // RecognizerListener interface's implementations
  @Override
  public void onBeginOfSpeech() {
    Toast.makeText(this, R.string.start_listening, Toast.LENGTH_SHORT).show();
  }
  
  @Override
  public void onError(SpeechError error) { }

  @Override
  public void onEndOfSpeech() {
    Toast.makeText(this, R.string.stop_listening, Toast.LENGTH_SHORT).show();
    // Recognition can end on its own after the pause set by vad_eos, so the recording view is
    // closed here as well.
    viewFlipper.setDisplayedChild(0);
    chronometer.stop();
    recording = false;
  }

  @Override
  public void onResult(RecognizerResult result, boolean isLast) {
    // Each callback carries one segment, and segments are appended in order, so a sentence split
    // across callbacks builds up in the field.
    String msg = parseResult(result.getResultString());
    if (msg != null && msg.length() > 0) {
      contentEdit.append(msg);
    }
    // move the cursor to the end of the text
    int length = contentEdit.getText().length();
    contentEdit.setSelection(length);
  }

  @Override
  public void onVolumeChanged(int volume, byte[] data) { }

  @Override
  public void onEvent(int eventType, int arg1, int arg2, Bundle obj) { }
  
  // helper methods
  private final void configureRecognizer() {
    // Any stored value other than "en_us" selects Chinese with that value as the accent, so the
    // default "mandarin" gives language zh_cn and accent mandarin.
    String language = prefs.getString("iat_language_preference", "mandarin");
    if (language.equals("en_us")) {
      // Set language 
      recognizer.setParameter("language", "en_us");
    } else {
      // Set language
      recognizer.setParameter("language", "zh_cn");
      // Set language region
      recognizer.setParameter("accent", language);
    }
    // Set the start timeout period
    recognizer.setParameter("vad_bos", prefs.getString("iat_vadbos_preference", "4000"));
    // Set the end detection time, that is, the length of the pause after speech
    recognizer.setParameter("vad_eos", prefs.getString("iat_vadeos_preference", "1000"));
    // Set punctuation mark
    recognizer.setParameter("asr_ptt", prefs.getString("iat_punc_preference", "1"));
    // Set the path where the recorded audio is saved
    recognizer.setParameter("asr_audio_path", JsonUtils.getRootDirectory(this).getPath() + "/redkangaroo.pcm");
  }
  
  /**
   * Joins the first candidate word of each entry in the "ws" array. For
   * {"ws":[{"cw":[{"w":"hi"}]},{"cw":[{"w":" there"}]}]} it returns "hi there". Any parse error is
   * swallowed, and the text gathered up to that point is returned, which can be empty.
   */
  private final String parseResult(String results) {
    final StringBuffer ret = new StringBuffer();
    try {
      JSONTokener tokener = new JSONTokener(results);
      JSONObject joResult = new JSONObject(tokener);
      JSONArray words = joResult.getJSONArray("ws");
      for (int i = 0; i < words.length(); i++) {
        JSONArray items = words.getJSONObject(i).getJSONArray("cw");
        // Only the first candidate in "cw" is used; the other alternatives are ignored.
        JSONObject obj = items.getJSONObject(0);
        ret.append(obj.getString("w"));
      }
    } catch (Exception e) { }
    return ret.toString();
  }
}
