/*
 * Shows the launch splash screen, starts the message service and decides which screen the app
 * opens next. onCreate records any launch data and shows a cached or remotely loaded splash image.
 * It then posts one of two messages to SplashHandler: 102 if MainActivity already heads a task of
 * this package, otherwise 100, which starts AppInitTask. SplashHandler holds the activity weakly
 * and turns the other message codes into dialogs, a toast, a storage notification or a call to
 * launchNextScreen. launchNextScreen reads the default user from the content provider and starts
 * MainActivity, IntroduceActivity or EntryActivity, passing the launch data along.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.fragment.BaseDialogFragment;
import com.melvera.redkangaroo.teacher.fragment.ExitDialogFragment;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.service.MessageService;
import com.melvera.redkangaroo.teacher.task.AppInitTask;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class SplashActivity extends FragmentActivity {
    /**
     * Set only when the cached splash file decodes; it is recycled in onDestroy. An image shown
     * through imageLoader is never stored here.
     */
    private Bitmap splashBitmap;
    private ImageView splashView;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * At most one init task is kept; a new 100 message cancels the previous one before replacing
     * it.
     */
    private AppInitTask loadTask;
    /**
     * Created in onCreate before any message is posted, and passed to AppInitTask and
     * FetchFailedDialogFragment.
     */
    private SplashHandler handler;
    private SharedPreferences prefs;
    private String packageName;
    /**
     * Forwarded to the next screen under "key_launch_data"; stays null when the intent carries
     * neither a non-empty extra nor a data URI.
     */
    private String launchData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // The screen-on flag lasts only while the splash is up and is cleared again in onDestroy.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent service = new Intent(this, MessageService.class);
        // Message type 100 is passed to MessageService as the start command's type.
        service.putExtra("key_message_type", 100);
        this.startService(service);

        splashView = (ImageView) findViewById(R.id.splash);
        handler = new SplashHandler(this);

        packageName = this.getPackageName();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = this.getIntent();
        if (intent != null) {
            String data = intent.getStringExtra("key_launch_data");
            Uri uri = intent.getData();
            // The string extra wins over the data URI. An empty extra counts as absent, so extra
            // "" together with a URI gives the URI's string.
            if (data != null && data.length() > 0) {
                launchData = data;
            } else {
                if (uri != null) {
                    launchData = uri.toString();
                } else {
                    launchData = null;
                }
            }
        }

        // A missing or empty "key_splash" preference leaves the layout's own image in place, and
        // neither the file nor the network is tried.
        String key = prefs.getString("key_splash", null);
        if (key != null && key.length() > 0) {
            // Try the cached splash image first, fall back to loading it by its key
            File f = new File(com.nostra13.universalimageloader.utils.StorageUtils.getOwnCacheDirectory(this, ".redkangaroo/cache"), new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator().generate("http://learnappserver.example:8080/redroo/imgs" + RedKangaroo.getInstance().getVersionName() + key));
            FileInputStream in = null;
            if (f.exists() && f.isFile()) {
                try {
                    in = new FileInputStream(f);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Purgeable, input-shareable decoding lets the system reclaim the bitmap's
                    // pixel memory on older Android versions.
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    splashBitmap = BitmapFactory.decodeStream(in, null, options);
                } catch (FileNotFoundException e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            if (splashBitmap != null) {
                splashView.setImageBitmap(splashBitmap);
            } else {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.splash).showImageForEmptyUri(R.drawable.splash).cacheOnDisk(true).build();
                imageLoader.displayImage(key, splashView, options);
            }
        }

        // Test mode is restored from preferences before any init work starts.
        RedKangaroo.getInstance().setTestMode(prefs.getBoolean("key_test_mode", false));

        // If the main screen is already running in this app's task, skip the initialization
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Any running task whose base activity is this package's MainActivity means the app is
        // already up, so initialisation is skipped through message 102.
        List<RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (RunningTaskInfo task : tasks) {
            if (task.baseActivity.getClassName().equals(MainActivity.CLASS_NAME)
                    && task.baseActivity.getPackageName().equals(packageName)) {
                handler.sendEmptyMessage(102);
                return;
            }
        }
        // Reached only when no such task was found.
        handler.sendEmptyMessage(100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancelling stops the task from continuing once the activity is gone.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        // Only the bitmap decoded in onCreate is recycled; the null assignment keeps it from being
        // used after recycling.
        if (splashBitmap != null && !splashBitmap.isRecycled()) {
            splashBitmap.recycle();
            splashBitmap = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        int action, code;
        action = event.getAction();
        code = event.getKeyCode();
        // The back key is acted on only when released. The up event is consumed, so the default
        // back handling never sees it, and the exit dialog replaces leaving directly; the key-down
        // event still goes to super.
        if (action == KeyEvent.ACTION_UP && code == KeyEvent.KEYCODE_BACK) {
            showDialogFragment(101);
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Only the first matching row of the provider query is used. Only an account whose accountType
     * is 1 goes on: it becomes the current user and its token is saved for later requests. Every
     * other case, including no stored user id or no matching row, opens EntryActivity.
     */
    final void launchNextScreen() {
        UserAccount account = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (launchData != null) {
            intent.putExtra("key_launch_data", launchData);
        }

        String userId = prefs.getString("key_default_user_id", null);
        if (userId != null) {
            Cursor cursor = getContentResolver().query(TeacherDbContract.User.CONTENT_URI, TeacherDbContract.User.DEFAULT_PROJECTION, "u_user_id =?",
                    new String[]{userId}, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    account = UserAccount.fromCursor(cursor);
                }
                cursor.close();
            }
        }

        if (account != null) {
            if (account.accountType == 1) {
                RedKangaroo.getInstance().setCurrentUser(account);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("key_user_token", account.token);
                // commit writes synchronously, so the token is in preferences before the next
                // activity reads it, as StudentListActivity does.
                editor.commit();

                // The intro screen is skipped only when "key_introduce" equals the current version
                // code. A stored 5 with version code 6, or the default -1 on a first run, opens
                // IntroduceActivity.
                if (prefs.getInt("key_introduce", -1) == RedKangaroo.getInstance().getVersionCode()) {
                    intent.setClass(this, MainActivity.class);
                } else {
                    intent.setClass(this, IntroduceActivity.class);
                }
            } else {
                intent.setClass(this, EntryActivity.class);
            }
        } else {
            intent.setClass(this, EntryActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Dialog ids differ from handler codes: message 104 shows dialog 106. An unknown id shows
     * nothing.
     */
    protected final void showDialogFragment(int id) {
        switch (id) {
            case 101:
                ExitDialogFragment exit = ExitDialogFragment.newInstance();
                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                tx.add(exit, "exit");
                // commitAllowingStateLoss avoids the exception a plain commit throws after
                // onSaveInstanceState, since these dialogs are shown from handler messages that
                // can arrive late.
                tx.commitAllowingStateLoss();
                break;
            case 105:
                UninitedDialogFragment uninit = UninitedDialogFragment.newInstance();
                FragmentTransaction tx2 = getSupportFragmentManager().beginTransaction();
                tx2.add(uninit, "uninited");
                tx2.commitAllowingStateLoss();
                break;
            case 106:
                FetchFailedDialogFragment failed = FetchFailedDialogFragment.newInstance(handler);
                FragmentTransaction tx3 = getSupportFragmentManager().beginTransaction();
                tx3.add(failed, "failed");
                tx3.commitAllowingStateLoss();
                break;
            case 108:
                InitFailedDialogFragment initFailed = InitFailedDialogFragment.newInstance();
                FragmentTransaction tx4 = getSupportFragmentManager().beginTransaction();
                tx4.add(initFailed, "init_failed");
                tx4.commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Posts a notification that opens MainActivity and cancels itself when tapped, and also shows
     * a toast with the same detail text.
     */
    private final void showSdcardWarning() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 and flags 0 mean repeated calls reuse the same pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentTitle(getText(R.string.sdcard_space_warning))
                .setContentText(getText(R.string.sdcard_space_warning_detail))
                .setSmallIcon(R.drawable.ic_app)
                .setProgress(0, 0, false)
                .setContentIntent(pendingIntent)
                .setSound(Uri.parse("android.resource://com.melvera.redkangaroo.teacher/raw/ding"))
                .setOngoing(false)
                .setAutoCancel(true);
        Notification notification = builder.build();
        // The fixed id 200080 makes a repeated warning replace the earlier notification instead of
        // stacking.
        nm.notify(200080, notification);

        Toast.makeText(this, R.string.sdcard_space_warning_detail, Toast.LENGTH_SHORT).show();
    }

    private static final class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected activity makes every message a no-op, so late messages after destruction
            // do nothing.
            SplashActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // This activity posts only 100 and 102 itself. The other codes are handled for
                    // holders of this handler, and the task receives the same handler.
                    case 100:
                        if (activity.loadTask != null && !activity.loadTask.isCancelled()) {
                            activity.loadTask.cancel(true);
                        }
                        activity.loadTask = new AppInitTask(activity, activity.handler);
                        activity.loadTask.execute();
                        break;
                    case 102:
                        // finish only schedules the close, so launchNextScreen still runs and
                        // starts the next screen from this context.
                        activity.finish();
                        activity.launchNextScreen();
                        break;
                    case 104:
                        activity.showDialogFragment(106);
                        break;
                    case 105:
                        activity.showDialogFragment(105);
                        break;
                    case 106:
                        // A fetch failure is shown and then ignored: the app moves on to the next
                        // screen anyway.
                        Toast.makeText(activity, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                        activity.finish();
                        activity.launchNextScreen();
                        break;
                    case 108:
                        activity.showDialogFragment(108);
                        break;
                    case 109:
                        activity.showSdcardWarning();
                        break;
                    default:
                        // Codes with no case here fall through to the default Handler handling.
                        super.handleMessage(msg);
                }
            }
        }
    }

    public static final class InitFailedDialogFragment extends BaseDialogFragment {
        /**
         * Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons close
         * it.
         */
        public static InitFailedDialogFragment newInstance() {
            InitFailedDialogFragment dialog = new InitFailedDialogFragment();
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_app)
                    .setTitle(R.string.network_unavailable_title)
                    .setMessage(R.string.app_uninit_failed)
                    .setPositiveButton(R.string.network_settings, new SplashAllowListener(this, activity))
                    .setNegativeButton(R.string.exit, new SplashDenyListener(this, activity));
            return builder.create();
        }
    }

    public static final class FetchFailedDialogFragment extends BaseDialogFragment {
        /**
         * Set only through newInstance and given to no listener here; SplashRetryListener receives
         * the fragment itself.
         */
        Handler retryHandler;

        public static FetchFailedDialogFragment newInstance(Handler handler) {
            FetchFailedDialogFragment dialog = new FetchFailedDialogFragment();
            dialog.setCancelable(false);
            dialog.retryHandler = handler;
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_app)
                    .setTitle(R.string.fetch_failed)
                    .setMessage(R.string.fetch_data_failed)
                    .setPositiveButton(R.string.retry, new SplashRetryListener(this))
                    .setNegativeButton(R.string.exit, new SplashCancelListener(this, activity));
            return builder.create();
        }
    }

    public static final class UninitedDialogFragment extends BaseDialogFragment {
        /**
         * Shown for dialog id 105 and, like the others, cannot be dismissed by back or an outside
         * tap.
         */
        public static UninitedDialogFragment newInstance() {
            UninitedDialogFragment dialog = new UninitedDialogFragment();
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_app)
                    .setTitle(R.string.network_unavailable_title)
                    .setMessage(R.string.app_uninited)
                    .setPositiveButton(R.string.network_settings, new SplashAgreeListener(this, activity))
                    .setNegativeButton(R.string.exit, new SplashExitListener(this, activity));
            return builder.create();
        }
    }
}
