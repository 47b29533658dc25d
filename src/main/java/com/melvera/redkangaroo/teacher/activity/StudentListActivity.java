/*
 * Shows the children of one class in a grid, fetched through the message service bound by
 * BaseActivity. Launch requires non-empty class id and class name extras, or the activity
 * finishes. StudentHandler gets service messages through clientMessenger: 141 sends the student
 * request, and a 118 reply with request code 301 is parsed into the grid. The reload button clears
 * the list and requests again. Tapping a child opens ChildConversationActivity for that child.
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
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.StudentAdapter;
import com.melvera.redkangaroo.teacher.api.student.StudentListRequest;
import com.melvera.redkangaroo.teacher.model.Child;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String ACTIVITY_NAME = StudentListActivity.class.getCanonicalName();
    /**
     * The same codes are given to the connection and to unbindMessageService. StudentHandler acts
     * on 141 and 118, and no case handles 117.
     */
    private static final int[] MESSAGE_CODES = {141, 117, 118};
    private ServiceConnection connection = new MessengerConnection(ACTIVITY_NAME, MESSAGE_CODES);
    private StudentHandler handler;
    private String classId;
    private ImageButton backButton;
    private String className;
    private TextView classNameView;
    private ImageButton reloadButton;
    private GridView studentGrid;
    /**
     * Shared with StudentAdapter, so it is changed in place and followed by notifyDataSetChanged,
     * never replaced.
     */
    private final ArrayList<Child> students = new ArrayList<Child>();
    private StudentAdapter studentAdapter;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private LinearLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_list_layout);

        Intent intent = getIntent();
        if (intent != null) {
            classId = intent.getStringExtra("key_class_id");
            className = intent.getStringExtra("key_class_name");
        }
        // Either missing extra finishes before the handler, the binding or any view is set up.
        if (classId == null || classId.length() == 0) {
            finish();
        } else {
            if (className == null || className.length() == 0) {
                finish();
            } else {
                handler = new StudentHandler(this);
                // The messenger wraps StudentHandler and is set before bindMessageService is
                // called.
                clientMessenger = new Messenger(handler);
                bindMessageService(connection);

                backButton = (ImageButton) findViewById(R.id.action_back);
                backButton.setOnClickListener(this);

                classNameView = (TextView) findViewById(R.id.class_name);
                classNameView.setText(className);

                reloadButton = (ImageButton) findViewById(R.id.action_reload);
                reloadButton.setOnClickListener(this);

                studentGrid = (GridView) findViewById(R.id.student_grid);

                backButton = (ImageButton) findViewById(R.id.action_back);
                backButton.setOnClickListener(this);

                // The loading view is not inflated yet; showLoading inflates the stub the first
                // time it runs.
                loadingStub = (ViewStub) findViewById(R.id.loading_stub);

                errorView = (LinearLayout) findViewById(R.id.student_error_view);
                emptyView = (LinearLayout) findViewById(R.id.student_empty_view);

                studentAdapter = new StudentAdapter(this, students);
                studentGrid.setAdapter(studentAdapter);
                studentGrid.setOnItemClickListener(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same name and codes used to create the connection are passed again to unbind it.
        unbindMessageService(connection, ACTIVITY_NAME, MESSAGE_CODES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                this.finish();
                break;
            case R.id.action_reload:
                reload();
                break;
        }
    }

    private final void requestStudents() {
        // This token is the one launchNextScreen stored for a type-1 account. It is sent as null
        // if none was saved.
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("token", token);
        args.put("cid", classId);
        // Builds the student list request for this class and hands it to the message service
        this.sendBundle(StudentListRequest.createRequest(args));
        // The spinner shows after the request is handed off, and handleStudentsResult hides it.
        showLoading();
    }

    /**
     * valid stays true only for status text "200", a body that passes isValidJson, "code" 1 and a
     * "children" array. For example {"code":1,"children":[]} is valid but empty and shows the
     * empty view, while code 0 also toasts and shows the error view. Entries that Child.fromJson
     * returns as null are skipped.
     */
    private final void handleStudentsResult(Bundle data) {
        boolean valid = true;
        ArrayList<Child> children = new ArrayList<Child>();
        if (data != null) {
            // The reply is a string array: index 0 holds the status text and index 1 the JSON
            // body.
            String[] result = data.getStringArray("key_received_data");
            if (result[0].equals("200")) {
                if (JsonUtils.isValidJson(result[1])) {
                    try {
                        JSONObject object = new JSONObject(result[1]);
                        switch (object.getInt("code")) {
                            case 0:
                                Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                                valid = false;
                                break;
                            case 1:
                                if (object.has("children")) {
                                    JSONArray array = object.getJSONArray("children");
                                    int size = array.length();
                                    for (int i = 0; i < size; i++) {
                                        Child child = Child.fromJson(array.getJSONObject(i));
                                        if (child != null) {
                                            children.add(child);
                                        }
                                    }
                                } else {
                                    valid = false;
                                }
                                break;
                            default:
                                valid = false;
                                break;
                        }
                    } catch (Exception e) {
                        // Any parse failure counts as invalid, including a missing "code" or a
                        // non-object entry in "children".
                        valid = false;
                        Log.e("rk", "can not parse students: " + e.getMessage());
                    }
                } else {
                    valid = false;
                }
            } else {
                valid = false;
            }
        } else {
            valid = false;
        }

        // The spinner is hidden whatever the outcome, before the views are switched.
        hideLoading();
        int size = children.size();
        if (valid && size > 0) {
            // New children are appended; reload() is what clears the list before a new request.
            students.addAll(children);
            if (studentAdapter != null) {
                studentAdapter.notifyDataSetChanged();
            }
        }
        // The empty view shows only for a valid reply with no students, and the error view only
        // for an invalid one. If earlier students are still listed, both stay hidden even after an
        // invalid reply.
        if (students.size() == 0) {
            if (valid) {
                if (emptyView != null) {
                    if (emptyView.getVisibility() != View.VISIBLE) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                if (errorView != null) {
                    if (errorView.getVisibility() != View.GONE) {
                        errorView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (emptyView != null) {
                    if (emptyView.getVisibility() != View.GONE) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                if (errorView != null) {
                    if (errorView.getVisibility() != View.VISIBLE) {
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (emptyView != null) {
                if (emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
            }
            if (errorView != null) {
                if (errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The list is emptied and the grid refreshed before the request, so old children do not stay
     * visible while loading.
     */
    private final void reload() {
        students.clear();
        if (studentAdapter != null) {
            studentAdapter.notifyDataSetChanged();
        }
        requestStudents();
    }

    /**
     * The first call inflates the stub, and the inflated layout is visible. Later calls only show
     * it again, and nothing happens if the stub is missing.
     */
    private final void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (loadingStub != null) {
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
    }

    private final void hideLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.GONE) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    private static final class StudentHandler extends Handler {
        private final WeakReference<StudentListActivity> activityRef;

        public StudentHandler(StudentListActivity activity) {
            activityRef = new WeakReference<StudentListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            StudentListActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // getData never returns null, so an absent "key_request_code" reads as 0 and
                // matches no case.
                int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
                    case 141:
                        // Message 141 starts the first fetch; the reload button is the only other
                        // path to a request.
                        activity.requestStudents();
                        break;
                    case 118:
                        Log.d("rk", "handlemesage requestcode =" + requestCode);
                        switch (requestCode) {
                            // Only request code 301, the student list reply, is handled; other
                            // replies on 118 are ignored.
                            case 301:
                                activity.handleStudentsResult(data);
                                break;
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.student_grid:
                // position indexes the same list the adapter displays, so it matches the tapped
                // cell.
                Child child = students.get(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, ChildConversationActivity.class);
                intent.putExtra("key_class_id", classId);
                intent.putExtra("key_child_id", child.childId);
                intent.putExtra("key_child_name", child.childName);
                startActivity(intent);
                break;
        }
    }
}
