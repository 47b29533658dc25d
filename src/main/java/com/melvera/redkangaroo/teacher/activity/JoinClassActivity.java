/*
 * Lets a teacher look up a class by a typed or scanned identifier, shows its name, cover and QR
 * code, and then asks to join it. Requests are built as Bundles by ClassDetailRequest and
 * ClassJoinApi and handed to sendBundle. Replies arrive as Messages at JoinHandler through
 * clientMessenger, which routes them either to handleClassResponse or to the join completion
 * steps. Both requests read the token stored under key_user_token in the default shared
 * preferences. The message service is bound in onCreate and unbound in onDestroy with the same
 * connection, TAG and MESSAGE_TYPES, so those three must stay in step. A join sends classInfo,
 * which is set only by a successful lookup.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.ClassDetailRequest;
import com.melvera.redkangaroo.teacher.ClassJoinApi;
import com.melvera.redkangaroo.teacher.model.SchoolClass;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinClassActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = JoinClassActivity.class.getCanonicalName();

    /**
     * Request code for the scanner. onActivityResult acts only on results that carry this same
     * code, and reads the identifier from the "key_id" extra.
     */
    private static final int REQUEST_CODE_SCAN = 0x0000;

    /**
     * Message types registered on bind and passed again on unbind; JoinHandler acts on 118, 102
     * and 103.
     */
    private static final int[] MESSAGE_TYPES = new int[] {
            117,
            118,
            102,
            103
    };

    /**
     * Shared loader singleton that fetches the class cover and QR code images into their views.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    private Animation shakeAnimation;

    /**
     * The loading overlay is created lazily: this stub is inflated on the first query and the
     * result is cached in loadingView, because a ViewStub can be inflated only once.
     */
    private ViewStub loadingStub;

    private LinearLayout loadingView;

    /**
     * Overlay shown while a join request is pending; it is hidden when message type 103 arrives.
     */
    private LinearLayout savingView;

    private EditText identifierInput;

    private Button queryButton;

    private Button scanButton;

    private TextView classNameView;

    private ImageView classAvatarView;

    private ImageView qrCodeView;

    private Button cancelButton;

    private Button joinButton;

    /**
     * Class from the last successful lookup. It supplies "cid" for the join request and is not
     * cleared when a later lookup fails.
     */
    private SchoolClass classInfo;

    /**
     * Backs clientMessenger. It refers to this activity only weakly, so a late reply does not keep
     * a destroyed activity alive.
     */
    private JoinHandler handler;

    /**
     * Built with the same TAG and MESSAGE_TYPES that onDestroy later passes to
     * unbindMessageService.
     */
    private ServiceConnection serviceConnection = new MessengerConnection(
            TAG,
            MESSAGE_TYPES
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_class);

        // The handler must exist before the Messenger wraps it, and clientMessenger must be set
        // before the service is bound.
        handler = new JoinHandler(this);
        clientMessenger = new Messenger(handler);

        bindMessageService(serviceConnection);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        loadingStub = (ViewStub) findViewById(R.id.loading_stub);
        savingView = (LinearLayout) findViewById(R.id.saving_view);

        identifierInput = (EditText) findViewById(R.id.class_identifier);
        queryButton = (Button) findViewById(R.id.action_query);
        queryButton.setOnClickListener(this);

        scanButton = (Button) findViewById(R.id.action_scan);
        scanButton.setOnClickListener(this);

        classNameView = (TextView) findViewById(R.id.class_name);
        classAvatarView = (ImageView) findViewById(R.id.class_avatar);
        qrCodeView = (ImageView) findViewById(R.id.qr_code);

        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        joinButton = (Button) findViewById(R.id.action_join);
        joinButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unbindMessageService(
                serviceConnection,
                TAG,
                MESSAGE_TYPES
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.action_query:
                // The input is trimmed, so an all-space entry counts as empty and gets the shake
                // and hint toast instead of a query.
                final String identifer = identifierInput.getText().toString().trim();
                if (identifer == null || identifer.length() == 0) {
                    identifierInput.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.class_identifier_hint, Toast.LENGTH_SHORT).show();
                } else {
                    queryClass(identifer);
                }
                break;

            case R.id.action_scan:
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                launchIntent.setClass(this, CaptureActivity.class);
                startActivityForResult(launchIntent, REQUEST_CODE_SCAN);
                break;

            case R.id.action_cancel:
                finish();
                break;

            case R.id.action_join:
                // Show the saving overlay and disable the join button before sending, so a second
                // tap cannot send another join while one is pending. Message type 103 undoes both.
                if (savingView != null && savingView.getVisibility() != View.VISIBLE) {
                    savingView.setVisibility(View.VISIBLE);
                }

                lockJoinButton();
                disableJoinButton();

                // Same token the lookup used. A missing key gives null, and null is still put into
                // the parameters.
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                final String token = preferences.getString("key_user_token", null);
                final Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("token", token);
                parameters.put("cid", classInfo.classId);
                final Bundle bundle = ClassJoinApi.createRequest(parameters);

                sendBundle(bundle);
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SCAN:
                // Canceled scans and results without data leave the input untouched; an empty or
                // missing "key_id" also does nothing.
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }

                String identifier = data.getStringExtra("key_id");
                if (identifier != null && identifier.length() > 0) {
                    // The scanned id replaces the input text and the cursor moves to its end. The
                    // lookup then runs at once, as if the query button had been tapped.
                    identifierInput.setText(identifier);
                    identifierInput.setSelection(identifier.length());
                    queryClass(identifier);
                }
                break;

            default:
                break;
        }
    }

    private final void queryClass(String identifier) {
        // The first call inflates the stub, and its layout shows right away. Later calls reuse
        // loadingView and only make it visible again, since inflating the same stub a second time
        // would throw.
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else if (loadingStub != null){
            loadingView = (LinearLayout) loadingStub.inflate();
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String token = preferences.getString("key_user_token", null);

        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("token", token);
        parameters.put("id", identifier);
        final Bundle bundle = ClassDetailRequest.createRequest(parameters);
        sendBundle(bundle);
    }

    /**
     * Reads key_received_data as a status string at index 0 and a body at index 1. Success needs
     * status "200", valid JSON, "code" equal to 1 and a "clazz" object. Any other code, a missing
     * "clazz", a parse error or a null bundle fails. For example, {"code":1,"clazz":{...}}
     * replaces classInfo and enables join, while {"code":0} shows the fetch-failed toast and
     * disables join.
     */
    private final void handleClassResponse(Bundle bundle) {
        boolean result = true;
        if (bundle != null) {
            String[] responseData = bundle.getStringArray("key_received_data");
            if (responseData[0].equals("200") && JsonUtils.isValidJson(responseData[1])) {
                try {
                    JSONObject jsonObj = new JSONObject(responseData[1]);
                    int resultCode =  jsonObj.getInt("code");
                    switch (resultCode) {
                        case 1:
                            if (jsonObj.has("clazz")) {
                                classInfo = SchoolClass.fromJsonDetail(jsonObj.getJSONObject("clazz"));
                            } else {
                                result = false;
                            }
                            break;

                        default:
                            result = false;
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse class detail: " + e.getMessage());
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        // The loading overlay is hidden on every outcome, success or failure.
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }

        if (result) {
            // update views
            if (classInfo != null) {
                classNameView.setText(classInfo.className);
                // Cover and QR URLs are skipped when they are null or the literal text "null". The
                // views then keep whatever image they showed before.
                if (classInfo.classCover != null && !classInfo.classCover.equals("null")) {
                    imageLoader.displayImage(classInfo.classCover, classAvatarView);
                }

                if (classInfo.qrCode != null && !classInfo.qrCode.equals("null")) {
                    imageLoader.displayImage(classInfo.qrCode, qrCodeView);
                }
            }
            enableJoinButton();
        } else {
            Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
            disableJoinButton();
        }
    }

    private final void enableJoinButton() {
        if (joinButton != null && !joinButton.isEnabled()) {
            joinButton.setEnabled(true);
        }
    }

    private final void disableJoinButton() {
        if (joinButton != null && joinButton.isEnabled()) {
            joinButton.setEnabled(false);
        }
    }

    /**
     * Same effect as enableJoinButton; message type 103 calls both.
     */
    private final void resetJoinButton() {
        if (joinButton != null && !joinButton.isEnabled()) {
            joinButton.setEnabled(true);
        }
    }

    /**
     * Same effect as disableJoinButton; the join click calls both before sending.
     */
    private final void lockJoinButton() {
        if (joinButton != null && joinButton.isEnabled()) {
            joinButton.setEnabled(false);
        }
    }

    /**
     * Static nested class holding only a WeakReference, so messages queued after the activity is
     * destroyed are dropped instead of keeping it in memory.
     */
    private static final class JoinHandler extends Handler {
        private final WeakReference<JoinClassActivity> activityRef;

        public JoinHandler(JoinClassActivity activity) {
            activityRef = new WeakReference<JoinClassActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is ignored entirely.
            final JoinClassActivity activity = activityRef.get();
            if (activity != null) {
                final Bundle bundle = msg.getData();
                // Read for every message. A bundle without the key yields 0, which matches no
                // request code checked below.
                final int requestCode = bundle.getInt("key_request_code");
                switch (msg.what) {
                    // Type 118 goes to handleClassResponse only with request code 202; any other
                    // request code under this type is ignored here.
                    case 118:
                        if (requestCode == 202) {
                            activity.handleClassResponse(bundle);
                        }
                        break;

                    // Type 103 hides the saving overlay and re-enables the join button, so the
                    // user can try the join again.
                    case 103:
                        if (activity.savingView != null && activity.savingView.getVisibility() != View.GONE) {
                            activity.savingView.setVisibility(View.GONE);
                        }

                        activity.resetJoinButton();
                        activity.enableJoinButton();
                        break;

                    case 102:
                        activity.finish();
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
}
