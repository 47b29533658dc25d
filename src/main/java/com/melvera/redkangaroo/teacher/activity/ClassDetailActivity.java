/*
 * Shows and edits one class through the bound message service. loadClass sends a detail request,
 * and its reply, recognised by request code 202 on message 118, fills the name field, the info
 * text, the cover and QR images and the children list. Nothing is loaded in onCreate; the first
 * request goes out when the service posts 141. Saving the name, deleting the class, or verifying
 * or removing a child each send a ClassRequest bundle. The handler reloads on 141, 171 and 172,
 * and on 102 unless a delete is pending, in which case 102 closes the screen.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.ClassDetailRequest;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.api.classes.ClassRequest;
import com.melvera.redkangaroo.teacher.model.Child;
import com.melvera.redkangaroo.teacher.model.SchoolClass;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One class ("key_id"): rename or delete it, verify or remove its children. The service parses the
 * replies and answers 102/103, 171 (child removed) and 172 (child verified).
 */
public class ClassDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static final String TAG = ClassDetailActivity.class.getCanonicalName();
    /**
     * Passed both when binding and when unbinding, so the subscriptions match.
     */
    private static final int[] MESSAGE_CODES = {141, 117, 118, 102, 103, 171, 172};

    private final MessengerConnection connection = new MessengerConnection(TAG, MESSAGE_CODES);
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The list behind childAdapter; showClass replaces its contents in place so the adapter keeps
     * the same list.
     */
    private final ArrayList<Child> children = new ArrayList<Child>();
    private ArrayAdapter<Child> childAdapter;
    private String classId;
    /**
     * True from a delete click until 103 arrives; while it is set, 102 finishes the activity
     * instead of reloading.
     */
    private boolean deleting = false;

    private EditText nameEdit;
    private TextView infoView;
    private ImageView coverView;
    private ImageView qrCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_detail);
        classId = getIntent().getStringExtra("key_id");

        // Replies from the service reach DetailHandler through this messenger.
        clientMessenger = new Messenger(new DetailHandler(this));
        bindMessageService(connection);

        nameEdit = (EditText) findViewById(R.id.class_name);
        infoView = (TextView) findViewById(R.id.class_info);
        coverView = (ImageView) findViewById(R.id.class_avatar);
        qrCodeView = (ImageView) findViewById(R.id.qr_code);
        findViewById(R.id.action_back).setOnClickListener(this);
        findViewById(R.id.action_save).setOnClickListener(this);
        findViewById(R.id.action_delete).setOnClickListener(this);

        // simple_list_item_1 shows each child through its toString.
        childAdapter = new ArrayAdapter<Child>(this, android.R.layout.simple_list_item_1, children);
        ListView childList = (ListView) findViewById(R.id.child_list);
        childList.setAdapter(childAdapter);
        childList.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(connection, TAG, MESSAGE_CODES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            case R.id.action_save:
                // The name is trimmed; a blank one shows the hint toast and sends nothing.
                final String name = nameEdit.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(this, R.string.class_name_hint, Toast.LENGTH_SHORT).show();
                    break;
                }
                HashMap<String, Object> params = params();
                params.put("id", classId);
                params.put("name", name);
                // With deleting false, a 102 reply to this save reloads the detail.
                sendBundle(ClassRequest.UPDATE.build(params));
                break;
            case R.id.action_delete:
                // Set before sending so that the 102 reply is read as a finished delete; it is not
                // reset on success because the screen closes.
                deleting = true;
                // Reuses the params variable declared in the save case, since all cases of a
                // switch share one scope.
                params = params();
                params.put("id", classId);
                sendBundle(ClassRequest.DELETE.build(params));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight onto children, the adapter's backing list.
        final Child child = children.get(position);
        new AlertDialog.Builder(this).setTitle(child.childName)
                .setItems(R.array.child_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, Object> params = params();
                        params.put("cid", classId);
                        params.put("childId", child.childId);
                        // Item 0 of child_actions verifies the child; any other item removes it.
                        if (which == 0) {
                            sendBundle(ClassRequest.VERIFY_CHILD.build(params));
                        } else {
                            Bundle bundle = ClassRequest.REMOVE_CHILD.build(params);
                            // The service also posts 116 so the class lists reload.
                            bundle.putBoolean("key_flag", true);
                            sendBundle(bundle);
                        }
                    }
                }).show();
    }

    /**
     * Each request starts from this map with the stored token, which is null when key_user_token
     * is absent.
     */
    private final HashMap<String, Object> params() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null));
        return params;
    }

    /**
     * Called only from the handler: on 141, 171 and 172, and on 102 when no delete is pending.
     */
    private final void loadClass() {
        HashMap<String, Object> params = params();
        params.put("id", classId);
        sendBundle(ClassDetailRequest.createRequest(params));
    }

    private final void showClass(Bundle data) {
        SchoolClass schoolClass = null;
        String[] result = data.getStringArray("key_received_data");
        // result[0] must be the string 200 and result[1] valid JSON; otherwise schoolClass stays
        // null.
        if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
            try {
                JSONObject json = new JSONObject(result[1]);
                // A reply with another code, or one without clazz, also leaves schoolClass null.
                if (json.getInt("code") == 1 && json.has("clazz")) {
                    schoolClass = SchoolClass.fromJsonDetail(json.getJSONObject("clazz"));
                }
            } catch (Exception e) {
                Log.e("rk", "can not parse class detail: " + e.getMessage());
            }
        }
        if (schoolClass == null) {
            Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
            // On failure the previous contents stay on screen.
            return;
        }
        nameEdit.setText(schoolClass.className);
        // String concatenation turns a null field into the text null; for example, a missing
        // address shows "null" on the first line.
        infoView.setText(schoolClass.address + "\n" + schoolClass.contact + "\n" + schoolClass.introduction);
        imageLoader.displayImage(schoolClass.classCover, coverView);
        imageLoader.displayImage(schoolClass.qrCode, qrCodeView);
        children.clear();
        // A class without children still clears the old list.
        if (schoolClass.children != null) {
            children.addAll(schoolClass.children);
        }
        childAdapter.notifyDataSetChanged();
    }

    private static final class DetailHandler extends Handler {
        private final WeakReference<ClassDetailActivity> activityRef;

        public DetailHandler(ClassDetailActivity activity) {
            activityRef = new WeakReference<ClassDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ClassDetailActivity activity = activityRef.get();
            // A collected activity drops the message.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 118:
                    // Only the detail reply, 202, is shown; other 118 replies are ignored here.
                    if (msg.getData().getInt("key_request_code") == 202) {
                        activity.showClass(msg.getData());
                    }
                    break;
                // Without a pending delete, 102 falls through into the reload cases below.
                case 102:
                    if (activity.deleting) {
                        activity.finish();
                        break;
                    }
                case 141:
                case 171:
                case 172:
                    activity.loadClass();
                    break;
                case 103:
                    // Clearing the flag means a later 102, for example from a save, reloads
                    // instead of closing the screen.
                    activity.deleting = false;
                    break;
            }
        }
    }
}
