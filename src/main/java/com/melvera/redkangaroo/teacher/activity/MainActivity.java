/*
 * Runs the main screen: a three-tab FragmentTabHost with courseware, communication
 * (RoutineFragment) and reading fragments, plus a sliding menu for account, settings, share,
 * feedback, logout and about. Replies arrive at MainHandler through clientMessenger. The handler
 * picks a handle*Response method from msg.what and the bundle's key_request_code. Each of those
 * methods reads the key_received_data pair of HTTP status and body, then updates the stored token
 * or the user held by RedKangaroo before redrawing the menu header through refreshUserInfo. The
 * receivers and the service binding set up in onCreate are all released in onDestroy, so the two
 * lists must stay in step.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.GiftCardRequest;
import com.melvera.redkangaroo.teacher.fragment.CoursewareFragment;
import com.melvera.redkangaroo.teacher.fragment.ReadingFragment;
import com.melvera.redkangaroo.teacher.fragment.RoutineFragment;
import com.melvera.redkangaroo.teacher.model.GiftCard2;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.monitor.NetworkMonitor;
import com.melvera.redkangaroo.teacher.monitor.StorageMonitor;
import com.melvera.redkangaroo.teacher.task.PromotionCheckThread;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseMenuFragmentActivity implements View.OnClickListener, View.OnLongClickListener {

    public static final String CLASS_NAME = MainActivity.class.getCanonicalName();

    /**
     * The same array goes to the connection constructor and to unbindMessageService in onDestroy,
     * so binding and unbinding name the same codes.
     */
    private static final int[] MESSAGE_CODES = {141, 117, 118};
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each value
     * must stay distinct.
     */
    private static final int REQUEST_ACCOUNT = 0;
    private static final int REQUEST_LOGOUT = 1;

    private MainHandler messageHandler;
    private FragmentTabHost tabHost;
    private SlidingMenu slidingMenu;
    private ImageView avatarView;
    private TextView nickNameView;
    private Button accountButton;
    private Button shareButton;
    private Button settingsButton;
    private Button feedbackButton;
    private Button logoutButton;
    private Button aboutButton;
    private ImageButton menuButton;
    private ImageButton searchButton;
    private StorageMonitor storageMonitor;
    private NetworkMonitor networkMonitor;
    private FeedbackAgent feedbackAgent;
    private LayoutInflater inflater;
    private SharedPreferences preferences;

    private String teachingTitle;
    private String eReadingTitle;
    private String communicationTitle;
    private String noneText;

    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final ExitReceiver exitReceiver = new ExitReceiver();
    private final IntentFilter exitFilter = new IntentFilter();
    private final IntentFilter mediaFilter = new IntentFilter();
    private final IntentFilter connectivityFilter = new IntentFilter();

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * normally shows the toast rather than finishing.
     */
    private long lastBackPressTime;

    /**
     * Built with CLASS_NAME and MESSAGE_CODES, the same pair that onDestroy hands to
     * unbindMessageService.
     */
    private ServiceConnection serviceConnection = new FragmentMessengerConnection(CLASS_NAME, MESSAGE_CODES);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The handler must exist before clientMessenger wraps it and before binding, so any
        // message sent through that Messenger is delivered to messageHandler.
        messageHandler = new MainHandler(this);
        clientMessenger = new Messenger(messageHandler);
        bindMessageService(serviceConnection);

        // Kept as a field because the feedback menu entry later calls startFeedbackActivity on
        // this same agent.
        feedbackAgent = new FeedbackAgent(this);
        feedbackAgent.sync();

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // These strings are read once, and three of them double as the tab tags passed to
        // newTabSpec.
        Resources resources = getResources();
        teachingTitle = resources.getString(R.string.teaching_assistant);
        eReadingTitle = resources.getString(R.string.e_reading);
        communicationTitle = resources.getString(R.string.communication);
        noneText = resources.getString(R.string.none);

        searchButton = (ImageButton) findViewById(R.id.action_search);
        searchButton.setOnClickListener(MainActivity.this);
        searchButton.setOnLongClickListener(MainActivity.this);

        // setup must run before any addTab call, because it gives the host the fragment manager
        // and the container that the tab fragments are placed in.
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);

        // The order of the addTab calls fixes the on-screen order: courseware, then communication,
        // then reading. Each tab's indicator is a separately inflated layout.
        tabHost.addTab(tabHost.newTabSpec(teachingTitle)
                .setIndicator(inflater.inflate(R.layout.tab_courseware, null, false)
                ), CoursewareFragment.class, null);

        tabHost.addTab(tabHost.newTabSpec(communicationTitle)
                .setIndicator(inflater.inflate(R.layout.tab_communication, null, false)
                ), RoutineFragment.class, null);

        tabHost.addTab(tabHost.newTabSpec(eReadingTitle)
                .setIndicator(inflater.inflate(R.layout.tab_e_books, null, false)
                ), ReadingFragment.class, null);


        // The menu view is inflated and its views looked up before refreshUserInfo runs, so
        // avatarView and nickNameView are already set when it writes to them.
        View menuView = inflater.inflate(R.layout.slide_menu, null, false);
        avatarView = (ImageView) menuView.findViewById(R.id.user_avatar);
        avatarView.setOnClickListener(this);
        nickNameView = (TextView) menuView.findViewById(R.id.nick_name);
        accountButton = (Button) menuView.findViewById(R.id.menu_account);
        settingsButton = (Button) menuView.findViewById(R.id.menu_settings);
        shareButton = (Button) menuView.findViewById(R.id.menu_share);

        logoutButton = (Button) menuView.findViewById(R.id.menu_logout);
        feedbackButton = (Button) menuView.findViewById(R.id.menu_feedback);
        aboutButton = (Button) menuView.findViewById(R.id.menu_about);
        setBehindContentView(menuView);
        refreshUserInfo();

        // The sliding menu is configured only after setBehindContentView has supplied its content.
        // The same width resource is reapplied in onConfigurationChanged.
        slidingMenu = getSlidingMenu();
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
        slidingMenu.setFadeDegree(0.35f);
        accountButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);

        menuButton = (ImageButton) findViewById(R.id.action_menu);
        menuButton.setOnClickListener(this);
        menuButton.setOnLongClickListener(this);

        // Both monitors are given messageHandler and are registered as broadcast receivers just
        // below.
        storageMonitor = new StorageMonitor(messageHandler);
        networkMonitor = new NetworkMonitor(messageHandler);

        // This action string must match the one ExitReceiver checks and the one MainHandler
        // broadcasts for message 101.
        exitFilter.addAction("com.melvera.redkangaroo.teacher.ACTION_EXIT");
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media eject intents carry a file: URI as their data. An IntentFilter with no data scheme
        // does not match intents that have data, so the monitor would never fire without this
        // line.
        mediaFilter.addDataScheme("file");
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(exitReceiver, exitFilter);
        registerReceiver(storageMonitor, mediaFilter);
        registerReceiver(networkMonitor, connectivityFilter);

        // HttpResponseCache exists only from API 14. It is installed as 20 MiB under the app
        // cache's http folder, and a failed install is only logged, so the app continues without a
        // cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            long httpCacheSize = 20 * 1024 * 1024; // 20 MiB
            File httpCacheDir = new File(getCacheDir(), "http");
            try {
                HttpResponseCache.install(httpCacheDir, httpCacheSize);
            } catch (IOException e) {
                Log.e("rk", "HTTP response cache installation failed:" + e);
            }
        }

        UmengUpdateAgent.update(this);
        // The promotion checker runs on its own thread with messageHandler and the key_home
        // preference, which is null if nothing was ever stored.
        PromotionCheckThread checker = new PromotionCheckThread(messageHandler,
                preferences.getString("key_home", null));
        checker.start();

        RedKangaroo.getInstance().getCurrentUser();
    }

    /**
     * A successful account screen redraws the menu header. A confirmed logout opens EntryActivity
     * and finishes this activity, so back does not return to the logged-out main screen.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Log.e("rk", "MainActivity -> onActivityResult: " + request);
        super.onActivityResult(request, result, data);
        switch (request) {
            case REQUEST_ACCOUNT:
                if (result == RESULT_OK) {
                    refreshUserInfo();
                }
                break;
            case REQUEST_LOGOUT:
                if (result == RESULT_OK) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setClass(this, EntryActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every receiver registered in onCreate is removed here. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so registration and removal
     * must stay paired.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
        unregisterReceiver(exitReceiver);
        unregisterReceiver(storageMonitor);
        unregisterReceiver(networkMonitor);
    }

    /**
     * Back must be pressed twice within 2000 ms to finish. For example, a press at t=10000 shows
     * the toast and stores 10000. A second press at 11500 gives 1500, which is not above 2000, so
     * the activity finishes; a press at 12500 instead gives 2500, which shows the toast again and
     * stores the new time. Only ACTION_UP of back and menu is consumed, and every other event goes
     * to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        int action = event.getAction();
        int key = event.getKeyCode();

        if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_BACK) {
            long time = TimeUtils.currentTimeMillis();
            if (time - lastBackPressTime > 2000) {
                Toast.makeText(this, R.string.back_exit, Toast.LENGTH_SHORT).show();
                lastBackPressTime = time;
            } else {
                finish();
            }
            result = true;
        } else if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * The menu width comes from a dimension resource that may differ per configuration, so it is
     * read again after each change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
    }

    /**
     * The avatar and the account entry share one path. Account and logout use
     * startActivityForResult so onActivityResult can react. Search uses
     * FLAG_ACTIVITY_REORDER_TO_FRONT so an existing SearchActivity in the task is brought forward
     * instead of stacked again.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_account:
            case R.id.user_avatar:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, AccountActivity.class);
                startActivityForResult(intent, REQUEST_ACCOUNT);
                break;
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(Intent.ACTION_VIEW);
                settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                settingsIntent.setClass(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.menu_feedback:
                feedbackAgent.startFeedbackActivity();
                break;
            case R.id.menu_share:
                share();
                break;
            case R.id.menu_logout:
                Intent logoutIntent = new Intent(Intent.ACTION_VIEW);
                logoutIntent.addCategory(Intent.CATEGORY_DEFAULT);
                logoutIntent.setClass(this, LogoutActivity.class);
                startActivityForResult(logoutIntent, REQUEST_LOGOUT);
                break;
            case R.id.menu_about:
                Intent aboutIntent = new Intent(Intent.ACTION_VIEW);
                aboutIntent.addCategory(Intent.CATEGORY_DEFAULT);
                aboutIntent.setClass(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.action_search:
                Intent searchIntent = new Intent(Intent.ACTION_VIEW);
                searchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                searchIntent.setClass(this, SearchActivity.class);
                searchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(searchIntent);
                break;
            case R.id.action_menu:
                toggleMenu();
                break;
            default:

                break;
        }
    }

    /**
     * ShareSDK is set up again on every share with 20-second connect and read timeouts. A
     * dialog-mode OnekeyShare is then filled with the app's share text, image and portal link and
     * shown.
     */
    private void share() {
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setDialogMode();
        oks.setTitle(getString(R.string.share));
        oks.setTitleUrl("http://portal.example/appportal1.html");
        oks.setText(getResources().getString(R.string.share_redkangroo)+"http://portal.example/appportal1.html");
        oks.setImageUrl("http://portal.example/img/download/jiaoshi.png");
        oks.setUrl("http://portal.example/appportal1.html");
        oks.setComment(getResources().getString(R.string.share_redkangroo));
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl("http://portal.example/appportal1.html");
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Shows a tooltip for the pressed view and returns false, so the long click is reported as not
     * consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        JsonUtils.showTooltip(this, view);
        return false;
    }

    /**
     * The displayed name is the nickname, else userName, else noneText; for example, a null
     * nickname with userName "li" shows "li". An empty or null headPortrait leaves the current
     * avatar image unchanged. Only a missing account resets the avatar to the default icon.
     */
    private final void refreshUserInfo() {
        UserAccount account = RedKangaroo.getInstance().getCurrentUser();
        if (account != null) {
            if (account.headPortrait != null && account.headPortrait.length() > 0) {
                imageLoader.displayImage(account.headPortrait, avatarView);
            }
            String name = account.nickname == null ? account.userName : account.nickname;
            nickNameView.setText(name == null ? noneText : name);
        } else {
            avatarView.setImageResource(R.drawable.default_icon);
            nickNameView.setText(noneText);
        }
    }

    /**
     * The token read from preferences may be null. The bundle is sent as message 117 only while
     * bound with a non-null serviceMessenger; otherwise the request is dropped, and a
     * RemoteException is ignored.
     */
    private final void requestGiftCard() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("token", token);
        Bundle bundle = GiftCardRequest.build(hashMap);
        if (bound && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 117);
                msg.setData(bundle);
                Log.d("rk", "checkGiftCard mService.send(msg);");
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * A card is produced only when status is "200", the body is valid JSON, code is 1 and a coupon
     * object is present. Every other case leaves card null, and that null is still written to
     * extraInfo, which clears any earlier card. A card with outDate equal to 1 opens
     * GiftCardPromptActivity.
     */
    private final void handleGiftCardResponse(Bundle bundle) {
        GiftCard2 card = null;
        if (bundle != null) {
            String[] strings = bundle.getStringArray("key_received_data");
            if (strings[0].equals(HttpURLConnection.HTTP_OK + "") &&
                    JsonUtils.isValidJson(strings[1])) {
                try {
                    JSONObject json = new JSONObject(strings[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            if (json.has("coupon")) {
                                card = GiftCard2.fromJson(json.getJSONObject("coupon"));
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse gift card: " + e.getMessage());
                }
            }
        }
        UserAccount account = RedKangaroo.getInstance().getCurrentUser();
        if (account != null) {
            account.extraInfo = card;
            if (card != null && card.outDate == 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, GiftCardPromptActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * With code 1 and a parsed account, this replaces RedKangaroo's current user, shows the logout
     * button and redraws the header. Any other status, code or parse error leaves the UI as it
     * was.
     */
    private final void handleUserInfoResponse(Bundle bundle) {
        boolean success = false;
        if (bundle != null) {
            String[] strings = bundle.getStringArray("key_received_data");
            if (strings[0].equals(HttpURLConnection.HTTP_OK + "") &&
                    JsonUtils.isValidJson(strings[1])) {
                try {
                    JSONObject json = new JSONObject(strings[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            UserAccount account = UserAccount.fromJsonFull(json);
                            if (account != null) {
                                RedKangaroo.getInstance().setCurrentUser(account);
                                success = true;
                            }
                            break;
                        default:
                            success = false;
                            break;
                    }
                } catch (JSONException e) {
                    success = false;
                }
            }
        }
        if (success) {
            logoutButton.setVisibility(View.VISIBLE);
            refreshUserInfo();
        }
    }

    /**
     * Parses the same way as handleUserInfoResponse but is chosen by request code 101 instead of
     * 104. A null bundle leaves success false, so nothing is redrawn.
     */
    private final void handleUserRefreshResponse(Bundle bundle) {
        boolean success = false;
        if (bundle != null) {
            String[] strings = bundle.getStringArray("key_received_data");
            if (strings[0].equals(HttpURLConnection.HTTP_OK + "") &&
                    JsonUtils.isValidJson(strings[1])) {
                try {
                    JSONObject json = new JSONObject(strings[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            UserAccount account = UserAccount.fromJsonFull(json);
                            if (account != null) {
                                RedKangaroo.getInstance().setCurrentUser(account);
                                success = true;
                            }
                            break;
                        default:
                            success = false;
                            break;
                    }
                } catch (JSONException e) {
                    success = false;
                }
            }
            if (success) {
                logoutButton.setVisibility(View.VISIBLE);
                refreshUserInfo();
            }
        }
    }

    /**
     * On code 1, this stores the user id and token in the default preferences with a synchronous
     * commit; requestGiftCard later reads the token as key_user_token. It does not call
     * setCurrentUser, so refreshUserInfo shows whichever user RedKangaroo already holds.
     */
    private final void handleTokenResponse(Bundle bundle) {
        boolean success = false;
        if (bundle != null) {
            String[] strings = bundle.getStringArray("key_received_data");
            if (strings[0].equals(HttpURLConnection.HTTP_OK + "") &&
                    JsonUtils.isValidJson(strings[1])) {
                try {
                    JSONObject json = new JSONObject(strings[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            UserAccount account = UserAccount.fromJsonFull(json);
                            if (account != null) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("key_default_user_id", account.userId);
                                editor.putString("key_user_token", account.token);
                                editor.commit();
                                success = true;
                            }
                            break;
                        default:
                            success = false;
                            break;
                    }
                } catch (JSONException e) {
                    success = false;
                }
            }
        }
        if (success) {
            logoutButton.setVisibility(View.VISIBLE);
            refreshUserInfo();
        }
    }

    /**
     * Finishes the activity when the exit broadcast arrives. exitFilter already limits it to that
     * action, and the check here repeats that limit.
     */
    private final class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.melvera.redkangaroo.teacher.ACTION_EXIT")) finish();
        }
    }

    /**
     * Static, and holding only a WeakReference, so queued messages do not keep a destroyed
     * activity alive. Messages that arrive after the activity is gone are dropped.
     */
    private static final class MainHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        public MainHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                int code;
                // A message with no bundle gets code 0, which matches none of the request-code
                // branches below.
                if (data != null) code = data.getInt("key_request_code");
                else code = 0;
                // msg.what and key_request_code are separate sets of numbers: message 101
                // broadcasts exit, while request code 101 inside message 118 goes to
                // handleUserRefreshResponse.
                switch (msg.what) {
                    // Within message 118, request codes 100, 104, 101 and 901 pick the response
                    // handler. Any other request code is ignored.
                    case 118:
                        if (code == 100) {
                            activity.handleTokenResponse(data);
                        } else if (code == 104) {
                            activity.handleUserInfoResponse(data);
                        } else if (code == 101) {
                            activity.handleUserRefreshResponse(data);
                        } else if (code == 901) {
                            activity.handleGiftCardResponse(data);
                        }
                        break;
                    case 126: {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setClass(activity, PromotionActivity.class);
                        activity.startActivity(intent);
                        break;
                    }
                    // These message codes are consumed with no action, so they do not reach the
                    // superclass.
                    case 102:
                    case 122:
                    case 124:
                        break;
                    // The exit broadcast reaches ExitReceiver, which finishes this activity.
                    case 101: {
                        Intent intent = new Intent();
                        intent.setAction("com.melvera.redkangaroo.teacher.ACTION_EXIT");
                        activity.sendBroadcast(intent);
                        break;
                    }
                    case 141:
                        activity.requestGiftCard();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }
}
