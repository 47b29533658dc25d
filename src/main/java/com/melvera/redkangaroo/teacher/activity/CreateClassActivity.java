/*
 * Lets a teacher create a class with a name and an optional square avatar, sending the request
 * through the message service. The avatar comes from the camera or from a picked image and goes
 * through the system crop action. The crop is written as a JPEG to one fixed file in the app's
 * image directory. On save, a name is required, and that file is attached only when avatarChanged
 * is set and the file exists. ClassHandler restores the form on message 103 and closes the screen
 * on 102. The static helpers turn document, content and file URIs into file-system paths.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.UploadFile;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateClassActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Request codes that tell onActivityResult which step has returned.
   */
  private static final int REQUEST_TAKE_PHOTO = 0;
  private static final int REQUEST_PICK_PHOTO = 1;
  private static final int REQUEST_CROP = 2;
  private static final int REQUEST_PICK_DOCUMENT = 3;

  /**
   * One file shared by the camera output, the saved crop and the upload, so each new photo or crop
   * overwrites the previous one.
   */
  private static final String AVATAR_FILE_NAME = "calss_avatar.jpg";

  public final static String activityName = CreateClassActivity.class.getCanonicalName();

  // message codes this activity listens for
  private final static int[] requestCodes = {117, 118, 102, 103};

  private ServiceConnection connection = new MessengerConnection(activityName, requestCodes);

  private ClassHandler handler;

  private EditText nameEdit;

  private ImageView avatarView;

  private Button takePhotoButton;
  private Button pickPhotoButton;
  private Button cancelButton;
  private Button saveButton;

  /**
   * Progress view shown while a save is pending.
   */
  private LinearLayout savingView;

  private Animation shakeAnimation;

  /**
   * Becomes true only after a crop has been written and registered. While it is false no avatar is
   * uploaded, even if an older file with this name exists.
   */
  private boolean avatarChanged = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_class);

    handler = new ClassHandler(this);
    clientMessenger = new Messenger(handler);
    bindMessageService(connection);

    shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

    savingView = (LinearLayout) findViewById(R.id.saving_view);

    nameEdit = (EditText) findViewById(R.id.class_name);
    avatarView = (ImageView) findViewById(R.id.class_avatar);

    takePhotoButton = (Button) findViewById(R.id.action_take_photo);
    takePhotoButton.setOnClickListener(this);
    pickPhotoButton = (Button) findViewById(R.id.action_pick_photo);
    pickPhotoButton.setOnClickListener(this);

    cancelButton = (Button) findViewById(R.id.action_cancel);
    cancelButton.setOnClickListener(this);
    saveButton = (Button) findViewById(R.id.action_save);
    saveButton.setOnClickListener(this);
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
      case R.id.action_take_photo:
        // The camera writes straight into the avatar file, and onActivityResult then crops that
        // same file.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
            Uri.fromFile(new File(JsonUtils.getImageDirectory(this), AVATAR_FILE_NAME)));
        startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
        break;
      case R.id.action_pick_photo:
        pickImage();
        break;
      case R.id.action_save:
        String name = nameEdit.getText().toString().trim();
        // trim runs first, so a name made only of spaces counts as empty.
        if (name != null && name.length() != 0) {
          // Shows progress and disables both buttons until ClassHandler receives message 103 or
          // the screen finishes on 102.
          if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
            savingView.setVisibility(View.VISIBLE);
          }
          if (cancelButton != null && cancelButton.isEnabled()) {
            cancelButton.setEnabled(false);
          }
          if (saveButton != null && saveButton.isEnabled()) {
            saveButton.setEnabled(false);
          }
          String token = PreferenceManager.getDefaultSharedPreferences(this)
              .getString("key_user_token", null);
          HashMap<String, Object> postParams = new HashMap<String, Object>();
          postParams.put("token", token);
          postParams.put("name", name);
          ArrayList<UploadFile> uploadFiles = null;
          // The cover is attached only for a fresh crop. If the file is missing, the class is
          // still created, just without a cover.
          if (avatarChanged) {
            File avatar = new File(JsonUtils.getImageDirectory(this), AVATAR_FILE_NAME);
            if (avatar.exists() && avatar.isFile()) {
              uploadFiles = new ArrayList<UploadFile>();
              UploadFile uploadFile = new UploadFile();
              uploadFile.fieldName = "cover";
              uploadFile.contentType = "image/jpeg";
              uploadFile.path = avatar.getAbsolutePath();
              Log.e("rk", "avatar: " + uploadFile.path);
              uploadFiles.add(uploadFile);
            } else {
              Log.e("rk", "can not find " + AVATAR_FILE_NAME);
            }
          }
          sendBundle(((com.melvera.redkangaroo.teacher.ClassApi) null).createClass(postParams, uploadFiles));
        } else {
          nameEdit.startAnimation(shakeAnimation);
          Toast.makeText(this, R.string.class_name_hint, Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  /**
   * From API 19 the document picker is used and its result is resolved through getFilePathFromUri.
   * Older versions use GET_CONTENT and crop the returned URI directly.
   */
  @TargetApi(19)
  private final void pickImage() {
    if (Build.VERSION.SDK_INT >= 19) {
      Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
      pickIntent.setType("image/*");
      startActivityForResult(pickIntent, REQUEST_PICK_DOCUMENT);
    } else {
      Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
      pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
      pickIntent.setType("image/*");
      startActivityForResult(pickIntent, REQUEST_PICK_PHOTO);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results that are not RESULT_OK are dropped at every step, leaving the current avatar as it
    // is.
    switch (requestCode) {
      case REQUEST_TAKE_PHOTO:
        if (resultCode == RESULT_OK) {
          cropImage(Uri.fromFile(new File(JsonUtils.getImageDirectory(this), AVATAR_FILE_NAME)));
        }
        break;
      case REQUEST_PICK_PHOTO:
        if (resultCode == RESULT_OK) {
          cropImage(data.getData());
        }
        break;
      case REQUEST_CROP:
        if (resultCode == RESULT_OK) {
          if (data != null) {
            saveCroppedAvatar(data);
          }
        }
        break;
      case REQUEST_PICK_DOCUMENT:
        if (resultCode == RESULT_OK) {
          // The document URI is resolved to a path so that crop receives a file URI. If no path
          // is found, the document URI itself is passed to crop.
          String path = getFilePathFromUri(this, data.getData());
          cropImage(path != null ? Uri.parse("file:///" + path) : data.getData());
        }
        break;
    }
  }

  /**
   * Asks the system crop activity for a 1:1 region scaled to 320 by 320. return-data makes it
   * return the bitmap in the result extras under data, which is where saveCroppedAvatar reads it.
   */
  private final void cropImage(Uri picUri) {
    Intent cropIntent = new Intent("com.android.camera.action.CROP");
    cropIntent.setDataAndType(picUri, "image/*");
    cropIntent.putExtra("crop", "true");
    cropIntent.putExtra("aspectX", 1);
    cropIntent.putExtra("aspectY", 1);
    cropIntent.putExtra("outputX", 320);
    cropIntent.putExtra("outputY", 320);
    cropIntent.putExtra("return-data", true);
    cropIntent.putExtra("scaleUpIfNeeded", true);
    startActivityForResult(cropIntent, REQUEST_CROP);
  }
  /**
   * Shows the cropped bitmap, then writes it as a JPEG at quality 90 over the avatar file and adds
   * it to the media store. avatarChanged is set only after both the write and the media-store
   * insert succeed.
   */
  private final void saveCroppedAvatar(Intent data) {
    Bundle extras = data.getExtras();
    if (extras != null) {
      Bitmap thumbnail = (Bitmap) extras.getParcelable("data");
      if (thumbnail == null) {
        return;
      }
      BitmapDrawable drawable = new BitmapDrawable(getResources(), thumbnail);
      avatarView.setImageDrawable(drawable);
      File photoFile = new File(JsonUtils.getImageDirectory(this), AVATAR_FILE_NAME);
      OutputStream outputStream = null;
      try {
        outputStream = new FileOutputStream(photoFile);
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        outputStream.flush();
        outputStream.close();
        // Nulled after a successful close so that the finally block does not close the stream a
        // second time.
        outputStream = null;
        MediaStore.Images.Media.insertImage(getContentResolver(),
            photoFile.getAbsolutePath(), photoFile.getName(), photoFile.getName());
        avatarChanged = true;
      } catch (FileNotFoundException e) {
        Log.e("rk", "can not save " + AVATAR_FILE_NAME);
      } catch (IOException e) {
        Log.e("rk", "can not save " + AVATAR_FILE_NAME);
      } finally {
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (IOException e) {
            Log.e("rk", "can not close " + AVATAR_FILE_NAME);
          }
        }
      }
    }
  }

  @SuppressLint("NewApi")
  public static String getFilePathFromUri(Context context, Uri uri) {
    if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
      final String docId = DocumentsContract.getDocumentId(uri);
      if (isExternalStorageDocument(uri)) {
        final String[] split = docId.split(":");
        final String type = split[0];

        if ("primary".equalsIgnoreCase(type)) {
          return Environment.getExternalStorageDirectory() + "/" + split[1];
        }
      } else if (isDownloadsDocument(uri)) {
        final String id = DocumentsContract.getDocumentId(uri);
        final Uri contentUri;
        try {
          contentUri = ContentUris.withAppendedId(
              Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
        } catch (NumberFormatException e) {
          return null;
        }
        return queryDataColumn(context, contentUri, null, null);
      } else if (isMediaDocument(uri)) {
        // Media ids have the form type:id. For example, image:42 is looked up as _id 42 in the
        // external images table.
        final String docId2 = DocumentsContract.getDocumentId(uri);
        final String[] split = docId2.split(":");
        final String type = split[0];
        Uri contentUri = null;
        if ("image".equals(type)) {
          contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if ("video".equals(type)) {
          contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if ("audio".equals(type)) {
          contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        final String selection = "_id=?";
        final String[] selectionArgs = new String[] {split[1]};

        return queryDataColumn(context, contentUri, selection, selectionArgs);
      }
    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
      if (isGooglePhotosUri(uri)) {
        return uri.getLastPathSegment();
      }
      return queryDataColumn(context, uri, null, null);
    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }
    return null;
  }

  /**
   * Reads the _data column of the first matching row, and returns null when the query gives no
   * cursor or no rows. The finally block closes the cursor on every path, including the early null
   * return. getColumnIndexOrThrow throws if the provider has no such column.
   */
  public static String queryDataColumn(Context context, Uri uri, String selection,
      String[] selectionArgs) {
    Cursor cursor = null;
    final String column = "_data";
    final String[] projection = {column};
    try {
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
      if (cursor == null || !cursor.moveToFirst()) {
        return null;
      }
      final int column_index = cursor.getColumnIndexOrThrow(column);
      return cursor.getString(column_index);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Authority checks that getFilePathFromUri uses to choose how to decode a document id.
   */
  public static boolean isExternalStorageDocument(Uri uri) {
    return "com.android.externalstorage.documents".equals(uri.getAuthority());
  }

  public static boolean isDownloadsDocument(Uri uri) {
    return "com.android.providers.downloads.documents".equals(uri.getAuthority());
  }

  public static boolean isMediaDocument(Uri uri) {
    return "com.android.providers.media.documents".equals(uri.getAuthority());
  }

  private static boolean isGooglePhotosUri(Uri uri) {
    return "com.google.android.apps.photos.content".equals(uri.getAuthority());
  }

  /**
   * Static, with a weak reference, so queued messages do not hold the activity. Messages for an
   * activity that has been collected are dropped.
   */
  private static final class ClassHandler extends Handler {

    private final WeakReference<CreateClassActivity> activityRef;

    public ClassHandler(CreateClassActivity clientActivity) {
      activityRef = new WeakReference<CreateClassActivity>(clientActivity);
    }

    @Override
    public void handleMessage(Message message) {
      CreateClassActivity activity = activityRef.get();
      if (activity != null) {
        switch (message.what) {
          // Undoes what the save click did: it hides the progress view and enables cancel and save
          // again.
          case 103:
            if (activity.savingView != null && activity.savingView.getVisibility() != View.GONE) {
              activity.savingView.setVisibility(View.GONE);
            }
            if (activity.cancelButton != null && !activity.cancelButton.isEnabled()) {
              activity.cancelButton.setEnabled(true);
            }
            if (activity.saveButton != null && !activity.saveButton.isEnabled()) {
              activity.saveButton.setEnabled(true);
            }
            break;
          // Registered, but no action is taken for it here.
          case 118:
            break;
          case 102:
            activity.finish();
            break;
          default:
            // Codes not listed here get the default Handler handling.
            super.handleMessage(message);
            break;
        }
      }
    }
  }
}
