/*
 * Lets a teacher pick a class and a child from two spinners, type a review and send it through the
 * bound message service. Requests go out through sendBundle, and replies come back as Messages to
 * CreateReviewHandler. The handler routes each reply by msg.what and by the bundled request code
 * to the class, student or save handler. Message 141 starts the chain by loading classes. Choosing
 * a class then loads its students, and pressing send checks the selection and the text before
 * posting the review. Both spinner lists begin with a placeholder whose id is "-1", and the send
 * check treats that id as no selection.
 */
package com.melvera.redkangaroo.teacher.activity;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.api.classes.ClassListRequest;
import com.melvera.redkangaroo.teacher.SaveReviewApi;
import com.melvera.redkangaroo.teacher.api.student.StudentListRequest;
import com.melvera.redkangaroo.teacher.model.Child;
import com.melvera.redkangaroo.teacher.model.SchoolClass;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateReviewActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Passed with messageCodes to both MessengerConnection and unbindMessageService, so binding
     * and unbinding use the same name and the same code set.
     */
    public static final String canonicalName = CreateReviewActivity.class.getCanonicalName();
    // messages in queue to handle
    private static final int[] messageCodes = {141, 117, 118, 102, 103};
    // Handler
    private CreateReviewHandler handler;

    private Spinner classSpinner;
    private Spinner studentSpinner;
    private EditText contentEdit;
    private Button cancelButton;
    private Button sendButton;

    private Animation shakeAnimation;

    // Classes
    private final ArrayList<SchoolClass> classItems =
            new ArrayList<SchoolClass>();
    /**
     * Backed directly by classItems, so a spinner position is also an index into classItems.
     */
    private ArrayAdapter<SchoolClass> classAdapter;
    /**
     * Id of the last class chosen in classSpinner, sent as "cid" by requestStudents; it is "-1"
     * when the placeholder row is chosen.
     */
    private String selectedClassId;
    // Students
    private final ArrayList<Child> studentItems =
            new ArrayList<Child>();
    /**
     * Backed directly by studentItems, so onClick can index studentItems with the spinner
     * position.
     */
    private ArrayAdapter<Child> studentAdapter;
    // messenger service connection.
    private ServiceConnection connection = new MessengerConnection(canonicalName, messageCodes);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_review);

        // create message handler
        handler = new CreateReviewHandler(this);
        // The handler is created here on the main thread, so replies sent to clientMessenger are
        // handled on the UI thread and can touch views. It is assigned before bindMessageService
        // is called.
        clientMessenger = new Messenger(handler);

        // bind message service
        bindMessageService(connection);
        // initialize shake animation
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        classSpinner = (Spinner) findViewById(R.id.choose_class);
        studentSpinner = (Spinner) findViewById(R.id.choose_child);
        contentEdit = (EditText) findViewById(R.id.review_content);
        cancelButton = (Button) findViewById(R.id.action_cancel);
        sendButton = (Button) findViewById(R.id.action_send);

        classAdapter = new ArrayAdapter<SchoolClass>(this,
                android.R.layout.simple_spinner_item, classItems); // simple_spinner_item
        classAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // simple_spinner_dropdown_item

        classSpinner.setAdapter(classAdapter);
        // Only the class spinner gets a selection listener; the chosen student is read when send
        // is pressed.
        classSpinner.setOnItemSelectedListener(this);

        studentAdapter = new ArrayAdapter<Child>(this,
                android.R.layout.simple_spinner_item, studentItems); // simple_spinner_item
        studentAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // simple_spinner_dropdown_item
        studentSpinner.setAdapter(studentAdapter);

        cancelButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds with the same connection, name and codes that onCreate bound with.
        unbindMessageService(connection, canonicalName, messageCodes);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_send:
                // getSelectedItemPosition returns -1 when nothing is selected, and the range check
                // maps that to "-1". Position 0 is the placeholder, whose id is also "-1". Both
                // cases show the choose-one-class toast, e.g. when classes have not loaded yet or
                // "choose" is still shown.
                final int classPos = classSpinner.getSelectedItemPosition();
                final String classId = classPos >= 0 && classPos < classItems.size()
                        ? classItems.get(classPos).classId : "-1";
                if (classId.equals("-1")) {
                    Toast.makeText(this, R.string.choose_one_class, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Same check for the child: an empty list or the placeholder row both give "-1"
                // and stop the send.
                final int childPos = studentSpinner.getSelectedItemPosition();
                final String childId = childPos >= 0 && childPos < studentItems.size()
                        ? studentItems.get(childPos).childId : "-1";
                if (childId.equals("-1")) {
                    Toast.makeText(this, R.string.choose_one_student, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Trimming makes whitespace-only text count as empty, e.g. "   " becomes "", which
                // shakes the field and shows a toast instead of sending.
                final String content = contentEdit.getText().toString().trim();
                if (content == null || content.length() == 0) {
                    contentEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.content_not_null, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Switches the button to the sending label and disables it before the request goes
                // out, so a second tap cannot post the review twice. It is re-enabled only by
                // resetSendButton, which runs on a failed save or on message 103.
                showSendingState();
                // The token is read fresh on each send; if none is stored it is null and goes into
                // the map as null.
                final String token = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("key_user_token", null);
                final HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                params.put("classId", classId);
                params.put("childId", childId);
                params.put("content", content);
                sendBundle(SaveReviewApi.createRequest(params));
                break;
            case R.id.action_cancel:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.choose_class:
                // position indexes classItems directly because the adapter is backed by that list.
                // Picking row 0 stores "-1", and students are still requested for that id.
                selectedClassId = classItems.get(position).classId;
                // Moves the student spinner back to its first row before the reload, so a child
                // from the previous class is not left selected. After handleStudentsResult runs,
                // row 0 is the placeholder.
                studentSpinner.setSelection(0);
                requestStudents();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ;
    }

    /**
     * Runs when message 141 arrives; the reply returns as message 118 with request code 201.
     */
    private final void requestClasses() {
        final String token = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key_user_token", null);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        sendBundle(ClassListRequest.createRequest(params));
    }

    /**
     * Replaces classItems only when received[0] is "200", received[1] is valid JSON, "code" is 1
     * and a "classes" array is present. Any other reply leaves the current list and selection
     * unchanged. The placeholder is put first, so a reply with 3 classes gives 4 spinner rows.
     */
    private final void handleClassesResult(Bundle result) {
        final ArrayList<SchoolClass> items = new ArrayList<SchoolClass>();
        boolean shouldUpdate = false;
        if (result != null) {
            String[] received = result.getStringArray("key_received_data");

            if (received[0].equals("200") && JsonUtils.isValidJson(received[1])) {
                try {
                    final JSONObject json = new JSONObject(received[1]);
                    int code = new JSONObject(received[1]).getInt("code");
                    switch (code) {
                        case 1:
                            if (json.has("classes")) {
                                JSONArray array = json.getJSONArray("classes");
                                int m = array.length();
                                SchoolClass target;

                                target = new SchoolClass();
                                target.classId = "-1";
                                target.className = getResources().getString(R.string.choose);
                                items.add(target);

                                // 取出"班级部分"，为给定的下拉列表填充并作初始化显示
                                try {
                                    for (int i = 0; i < m; i++) {
                                        target = SchoolClass.fromJson(array.getJSONObject(i));
                                        if (target != null) {
                                            items.add(target);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // keep the classes parsed so far
                                }
                                shouldUpdate = true;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    // malformed response: keep the current classes
                }
            }
        }

        if (shouldUpdate && items.size() > 0) {
            classItems.clear();
            classItems.addAll(items);
            if (classAdapter != null) {
                classAdapter.notifyDataSetChanged();
            }
        }
    }

    private final void requestStudents() {
        String token = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("cid", selectedClassId);
        sendBundle(StudentListRequest.createRequest(params));
    }

    /**
     * Unlike the class handler, this always replaces studentItems. A failed, malformed or empty
     * reply leaves only the placeholder, so students from another class never remain selectable. A
     * reply with "code" 0 also shows the fetch-failed toast.
     */
    private final void handleStudentsResult(Bundle result) {
        final ArrayList<Child> items = new ArrayList<Child>();

        Child def = new Child();
        def.childId = "-1";
        def.childName = getResources().getString(R.string.choose);
        items.add(def);

        if (result != null) {
            String[] received = result.getStringArray("key_received_data");

            if (received[0].equals("200") && JsonUtils.isValidJson(received[1])) {
                try {
                    final JSONObject json = new JSONObject(received[1]);
                    int code = json.getInt("code");

                    switch (code) {
                        case 1:
                            if (json.has("children")) {
                                Child item;
                                JSONArray array = json
                                        .getJSONArray("children");
                                int m = array.length();
                                for (int i = 0; i < m; i++) {
                                    item = Child.fromJson(array.getJSONObject(i));
                                    if (item != null) {
                                        items.add(item);
                                    }
                                }
                            }
                            break;
                        case 0:
                            Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("rk", "can not parse students: " + e.getMessage());
                }
            }
        }

        studentItems.clear();
        studentItems.addAll(items);
        if (studentAdapter != null) {
            studentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A save counts as successful only with status "200", valid JSON and "code" 1. On success the
     * screen closes. In every other case, including a null bundle or a parse error, the failure
     * toast is shown and the send button comes back so the user can retry.
     */
    private final void handleSaveResult(Bundle result) {
        boolean successful = false;
        if (result != null) {
            String[] received = result.getStringArray("key_received_data");
            if (received[0].equals("200") && JsonUtils.isValidJson(received[1])) {
                try {
                    int code = new JSONObject(received[1]).getInt("code");
                    switch (code) {
                        case 1:
                            successful = true;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("rk", "can not parse result: " + e.getMessage());
                }
            }
        }

        if (successful) {
            Toast.makeText(this, R.string.save_successful, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            resetSendButton();
        }
    }

    /**
     * Undoes showSendingState: restores the send label and enables the button.
     */
    private final void resetSendButton() {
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
     * Handler for CreateReviewActivity
     */
    private static final class CreateReviewHandler extends Handler {
        /**
         * A weak reference lets a destroyed activity be collected while messages are still queued;
         * messages arriving after that are dropped by the null check.
         */
        private final WeakReference<CreateReviewActivity> activityRef;

        public CreateReviewHandler(CreateReviewActivity activity) {
            activityRef = new WeakReference<CreateReviewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateReviewActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // For message 118, the request code tells which request the reply answers: 201 is
                // classes, 301 is students and 1200 is a save. Any other code is ignored.
                final int code = data.getInt("key_request_code");
                int message = msg.what;
                switch (message) {
                    // Message 141 is what first loads the class list; nothing else in this
                    // activity calls requestClasses.
                    case 141:
                        activity.requestClasses();
                        break;
                    case 118:
                        if (code == 201) {
                            activity.handleClassesResult(data);
                        } else if (code == 301) {
                            activity.handleStudentsResult(data);
                        } else if (code == 1200) {
                            activity.handleSaveResult(data);
                        }
                        break;
                    // Message 102 closes the screen whatever its state.
                    case 102:
                        activity.finish();
                        break;
                    // Message 103 gives the user the send button back, without a toast.
                    case 103:
                        activity.resetSendButton();
                        break;
                    default:
                        break;
                }
            }

        }
    }
}
