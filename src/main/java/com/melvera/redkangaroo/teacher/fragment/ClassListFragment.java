/*
 * Shows the class list in a grid and keeps it in step with a bound message service. loadClasses
 * puts the screen into its loading state, reads the stored user token and sends a class-list
 * request bundle. Replies reach ClassListHandler through replyMessenger, and a 118 message with
 * request code 201 goes to handleResponse, which parses the JSON, refills the shared classes list
 * and switches between the loading, empty and error views. Messages 141 and 116 start a new load.
 * The buttons open the create and join screens, and tapping a cell opens that class's detail
 * screen.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.activity.ClassDetailActivity;
import com.melvera.redkangaroo.teacher.activity.CreateClassActivity;
import com.melvera.redkangaroo.teacher.activity.JoinClassActivity;
import com.melvera.redkangaroo.teacher.adapter.ClassAdapter;
import com.melvera.redkangaroo.teacher.model.SchoolClass;
import com.melvera.redkangaroo.teacher.api.classes.ClassListRequest;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassListFragment extends MessageFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = ClassListFragment.class.getCanonicalName();

    /**
     * These codes go both to ServiceBinder at construction and to unbindMessageService in
     * onDestroy; the handler itself acts only on 118, 141 and 116.
     */
    private static final int[] requestCodes = new int[] {
            141,
            117,
            118,
            116,
    };

    private ClassListHandler handler;
    private ClassAdapter adapter;
    /**
     * One list is shared with ClassAdapter and is cleared and refilled in place, never replaced,
     * so the adapter keeps seeing the same object and only needs notifyDataSetChanged.
     */
    private final ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>();

    private ImageButton createClassButton;
    private ImageButton joinClassButton;
    private GridView classGrid;
    private ViewStub loadingStub;
    /**
     * Stays null until the first loadClasses call inflates loadingStub; after that only its
     * visibility is toggled.
     */
    private LinearLayout loadingView;
    private LinearLayout emptyView;
    private LinearLayout errorView;
    private Button refreshButton;

    private ServiceConnection serviceConnection;

    public ClassListFragment() {
        // The connection is built once per fragment instance from this class's TAG and request
        // codes, the same pair that onDestroy passes to unbindMessageService.
        this.serviceConnection = new ServiceBinder(ClassListFragment.TAG, requestCodes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler must exist before replyMessenger wraps it, and replyMessenger is set before
        // binding, so any reply arriving after the bind is delivered to ClassListHandler on the
        // main thread.
        handler = new ClassListHandler(this);
        this.replyMessenger = new Messenger(handler);
        bindMessageService(getActivity(), this.serviceConnection);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = View.inflate(getActivity(), R.layout.manage_class, null);

        createClassButton = (ImageButton) fragmentView.findViewById(R.id.action_create_class);
        joinClassButton = (ImageButton) fragmentView.findViewById(R.id.action_join_class);
        classGrid = (GridView) fragmentView.findViewById(R.id.class_grid);
        emptyView = (LinearLayout) fragmentView.findViewById(R.id.empty_view);
        loadingStub = (ViewStub) fragmentView.findViewById(R.id.loading_stub);
        errorView = (LinearLayout) fragmentView.findViewById(R.id.error_view);
        refreshButton = (Button) fragmentView.findViewById(R.id.action_refresh);

        createClassButton.setOnClickListener(this);
        joinClassButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        // The adapter is handed the fragment's own classes list, so grid positions index that list
        // directly, which onItemClick relies on.
        adapter = new ClassAdapter(getActivity(), classes);
        classGrid.setAdapter(adapter);
        classGrid.setOnItemClickListener(this);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds with the same connection, TAG and codes that were used when binding.
        unbindMessageService(getActivity(), this.serviceConnection, TAG, requestCodes);
    }

    /**
     * action_refresh - 刷新
     * action_create_class - 创建班级
     * action_join_class - 加入班级
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_refresh:
                loadClasses();
                break;
            case R.id.action_create_class: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(getActivity(), CreateClassActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_join_class: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(getActivity(), JoinClassActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position indexes classes directly, and the chosen class's id is sent to the
        // detail screen as "key_id".
        SchoolClass schoolClass = classes.get(position);
        if (null != schoolClass) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("key_id", schoolClass.classId);
            intent.setClass(getActivity(), ClassDetailActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Resets the screen to its loading state and sends a single class-list request. The list
     * itself changes only later, when the reply arrives through the handler.
     */
    private final void loadClasses() {
        if (null != loadingView) {
            if (View.VISIBLE != loadingView.getVisibility()) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            // A ViewStub can be inflated only once, so the inflated layout is kept in loadingView
            // and reused on later calls.
            if (null != loadingStub) {
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
        if (null != emptyView && View.GONE != emptyView.getVisibility()) {
            emptyView.setVisibility(View.GONE);
        }
        if (null != errorView && View.GONE != errorView.getVisibility()) {
            errorView.setVisibility(View.GONE);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The token defaults to null when none is stored, and it is sent as the "token" entry in
        // either case.
        final String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);

        // The null cast only names the type; this works only while createRequest is static.
        Bundle req = ((ClassListRequest) null).createRequest(data);
        sendBundle(req);
    }

    /**
     * The do/while(false) block lets each early failure break straight to the view updates below,
     * with success still false.
     */
    private final void handleResponse(Bundle data) {
        boolean success = false;
        // Parsed classes go into a local list first, so a failed parse never touches the list the
        // adapter shows.
        ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>();
        do {
            if (null == data) {
                break;
            }

            String[] retData = data.getStringArray("key_received_data");
            // retData[0] is compared with "200" and retData[1] is the body; any other status, or a
            // body that is not valid JSON, counts as failure and shows the error view.
            if (!retData[0].equals("200")
                    || !JsonUtils.isValidJson(retData[1])) {
                break;
            }

            try {
                JSONObject json = new JSONObject(retData[1]);
                // Only code 1 together with a "classes" array counts as success; code 0, any other
                // code, or a missing array leave success false.
                switch (json.getInt("code")) {
                case 0:
                    break;
                case 1: {
                    if (!json.has("classes")) {
                        break;
                    }
                    // success is set before the array is read. A JSONException from any element
                    // resets it, so one element that is not a JSON object fails the whole reply.
                    success           = true;

                    JSONArray array   = json.getJSONArray("classes");
                    final int count   = array.length();
                    SchoolClass _class = null;
                    for (int i=0; i<count; ++i) {
                        _class = SchoolClass.fromJson(array.getJSONObject(i));
                        // Entries for which SchoolClass.fromJson returns null are dropped: three
                        // elements with one null result give two classes.
                        if (null != _class) {
                            classes.add(_class);
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            } catch (JSONException e) {
                Log.e("rk", "can not parse class: " + e.getMessage());
                success   = false;
            }
        } while (false);

        // The loading view is hidden on every outcome, whether the reply succeeded or not.
        if (null != loadingView && View.GONE != loadingView.getVisibility()) {
            loadingView.setVisibility(View.GONE);
        }

        if (success) {
            // An empty successful reply empties the list and makes the empty view visible.
            if (classes.size() > 0) {
                ClassListFragment.this.classes.clear();
                ClassListFragment.this.classes.addAll(classes);

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

                if (null != emptyView && View.GONE != emptyView.getVisibility()) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                ClassListFragment.this.classes.clear();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                if (null != emptyView && View.VISIBLE != emptyView.getVisibility()) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            if (null != errorView && View.GONE != errorView.getVisibility()) {
                errorView.setVisibility(View.GONE);
            }
        } else {
            // On failure the previous classes stay in the adapter, and the error view, which holds
            // the refresh button, is made visible.
            if (null != errorView && View.VISIBLE != errorView.getVisibility()) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The handler is static and holds only a weak reference, so queued messages don't keep a
     * destroyed fragment alive; once the fragment is collected, messages are dropped.
     */
    private final static class ClassListHandler extends Handler {
        private final WeakReference<ClassListFragment> fragmentRef;

        public ClassListHandler(ClassListFragment fragment) {
            fragmentRef = new WeakReference<ClassListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ClassListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                Bundle data = msg.getData();
                // The request code is read for every message but is checked only for 118 messages.
                final int rc = data.getInt("key_request_code");

                switch (msg.what) {
                    // A 118 message reaches handleResponse only when its request code is 201; 118
                    // messages with any other code are ignored.
                    case 118:
                        switch (rc) {
                            case 201:
                                fragment.handleResponse(data);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Both 141 and 116 trigger a fresh server load of the class list.
                    case 141:
                        fragment.loadClasses();
                        break;
                    case 116:
                        fragment.loadClasses();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
