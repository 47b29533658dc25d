/*
 * Drives the app's entry, account and main-menu screens end to end under Robolectric. Each test
 * either registers a teacher through the screens or signs one in with AppTestSupport.signIn. It
 * then opens screens through an AppHostTest, types into fields, clicks views and waits with
 * host.run until the expected screen is on top. Results are read from the user table through the
 * content provider, the default shared preferences, the latest toast and the server's own JSON
 * replies. tearDown clears the app's static singletons and the spinner property that one test
 * sets, so no later test sees them.
 */
package com.melvera.redkangaroo.teacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvera.redkangaroo.teacher.AppHostTest;
import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.User;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs A2-A20: the start, account and main screens, run through the host against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * JUnit makes one instance per test method, so each test gets a freshly bound MessageService
     * and an empty screen list.
     */
    private final AppHostTest host = new AppHostTest();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Declared only to let the field initializers throw: the AppHostTest constructor throws
     * Exception, so this class's constructor must declare it.
     */
    public AccountJobsTest() throws Exception {
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
        // Set by bindQqAndEditTheProfileWithProvinceCityAndDistrict; cleared here so other tests
        // keep the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void registerThenLogInLandsOnMainWithTheIntroShownOnce() throws Exception {
        // The time suffix keeps names unique, since AppTestSupport starts the server only once and
        // its accounts outlive each test.
        String name = "reg" + System.nanoTime();
        click(open(EntryActivity.class), R.id.register);
        Activity register = until(RegisterActivity.class);
        type(register, R.id.user_name, name);
        type(register, R.id.password, "secret1");
        type(register, R.id.reenter_password, "secret1");
        type(register, R.id.email, name + "@example.com");
        click(register, R.id.register);
        // The first login after registering passes through the intro screen; the second login
        // below goes straight to main.
        click(until(IntroduceActivity.class), R.id.action_launch);
        until(MainActivity.class);
        assertPasswordNotKept(prefs.getString("key_default_user_id", null), "secret1");
        // the session goes on as after a login: the token stored and the teacher's folders made
        assertEquals(column(prefs.getString("key_default_user_id", null), "u_token"), prefs.getString("key_user_token", null));
        assertTrue(JsonUtils.getStorageDir(register, 3).isDirectory());

        Activity entry = open(EntryActivity.class);
        type(entry, R.id.username_email, name);
        type(entry, R.id.password, "secret1");
        click(entry, R.id.login);
        // Waits until the entry screen leaves the top, then requires main, so a second intro
        // screen would fail here.
        assertEquals(MainActivity.class, host.run(() -> !(host.top() instanceof EntryActivity)).getClass());
        assertPasswordNotKept(prefs.getString("key_default_user_id", null), "secret1");
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        UserAccount user = AppTestSupport.signIn("wrong" + System.nanoTime());
        Activity entry = open(EntryActivity.class);
        type(entry, R.id.username_email, user.userName);
        type(entry, R.id.password, "nope");
        click(entry, R.id.login);
        // Waits until the login button is enabled again before reading the latest toast.
        host.run(() -> entry.findViewById(R.id.login).isEnabled());
        assertEquals(entry.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
    }

    @Test
    public void aQqSignInBindsAMemberWithItsPasswordAndAWeChatOneGoesOnUnbound() throws Exception {
        UserAccount member = AppTestSupport.signIn("member" + System.nanoTime());
        click(open(EntryActivity.class), R.id.login_by_qq);
        Activity bind = until(BindZSDialogActivity.class);
        // Before the bind screen shows, login_by_qq has already stored a local user whose name
        // starts with QQ_.
        assertTrue(column(prefs.getString("key_default_user_id", null), "u_name").startsWith("QQ_"));
        type(bind, R.id.user_name, member.userName);
        type(bind, R.id.email, member.mailAddress);
        type(bind, R.id.password, "nope");
        click(bind, R.id.action_ok);
        // A failed bind opens a new BindZSDialogActivity; the identity check keeps the wait from
        // ending on the first one.
        Activity again = host.run(() -> host.top() instanceof BindZSDialogActivity && host.top() != bind);
        assertEquals(bind.getString(R.string.bind_zs_failed), ShadowToast.getTextOfLatestToast());
        type(again, R.id.user_name, member.userName);
        type(again, R.id.email, member.mailAddress);
        type(again, R.id.password, "secret");
        click(again, R.id.action_ok);
        until(IntroduceActivity.class);
        assertEquals(bind.getString(R.string.bind_zs_success), ShadowToast.getTextOfLatestToast());
        // from now on this QQ id signs in to the member's account, with no bind screen
        click(open(EntryActivity.class), R.id.login_by_qq);
        until(IntroduceActivity.class);
        assertEquals(member.userId, prefs.getString("key_default_user_id", null));

        // login_by_wechat with a cancelled bind still reaches the intro, as a user whose name
        // starts with WeChat_.
        click(open(EntryActivity.class), R.id.login_by_wechat);
        click(until(BindZSDialogActivity.class), R.id.action_cancel);
        until(IntroduceActivity.class);
        assertTrue(column(prefs.getString("key_default_user_id", null), "u_name").startsWith("WeChat_"));
    }

    @Test
    public void changePassword() throws Exception {
        UserAccount user = AppTestSupport.signIn("change" + System.nanoTime());
        Activity account = open(AccountActivity.class);
        click(account, R.id.action_change_password);
        Activity change = until(ChangePasswordActivity.class);
        type(change, R.id.old_password, "secret");
        type(change, R.id.new_password, "secret2");
        type(change, R.id.reenter_password, "secret2");
        click(change, R.id.action_save);
        // Passes once the change screen has finished and the host has closed it, leaving the same
        // account instance on top.
        assertEquals(account, host.run(() -> host.top() instanceof AccountActivity));
        assertPasswordNotKept(user.userId, "secret2");
        // Asks the server directly to log in with the new password and expects code 1 in its
        // reply.
        assertEquals(1, AppTestSupport.call("/redroo/user/login.json?name=" + user.userName + "&password=secret2").getInt("code"));
    }

    @Test
    public void bindQqAndEditTheProfileWithProvinceCityAndDistrict() throws Exception {
        // as on a device, a spinner tells its listener of a selection at layout, and not with no items
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        UserAccount user = AppTestSupport.signIn("edit" + System.nanoTime());
        // from the launcher, so that the first start loads the provinces, cities and districts
        host.launch();
        click(until(IntroduceActivity.class), R.id.action_launch);
        Activity main = until(MainActivity.class);
        click(main, R.id.menu_account);
        Activity account = until(AccountActivity.class);
        click(account, R.id.action_bind_qq);
        TextView qq = (TextView) account.findViewById(R.id.action_bind_qq);
        // Waits until the bind button's text shows the nick name the server returns for the
        // binding.
        host.run(() -> qq.getText().toString().equals("QQ: QQ user"));
        assertEquals("QQ user", column(user.userId, "u_qq_nick_name"));
        // the QQ figure, as the file host serves it (16 x 16)
        ImageView avatar = (ImageView) account.findViewById(R.id.user_avatar);
        // The width condition keeps a bitmap of any other size from ending the wait before the
        // downloaded figure is set.
        host.run(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16);
        assertEquals(16, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        click(account, R.id.action_edit_user_info);
        Activity edit = until(EditUserInfoActivity.class);
        // Order matters: select waits for each label to be listed, and the city and district
        // labels are only expected after the selection above them.
        select(edit, R.id.spinner_province, "Guangdong");
        select(edit, R.id.spinner_city, "Guangzhou");
        select(edit, R.id.spinner_district, "Yuexiu");
        type(edit, R.id.nick_name, "Miss Li");
        type(edit, R.id.email, user.mailAddress);
        click(edit, R.id.action_save);
        // Saving finishes the edit screen; the host closes it and the account screen returns to
        // the top.
        host.run(() -> host.top() == account);
        click(account, R.id.action_back);
        // Back from account returns to main, whose nick name view must then show the saved name.
        host.run(() -> host.top() == main);
        assertEquals("Miss Li", ((TextView) main.findViewById(R.id.nick_name)).getText().toString());
        assertEquals("Guangdong Guangzhou Yuexiu", column(user.userId, "u_province") + " " + column(user.userId, "u_city")
                + " " + column(user.userId, "u_district"));
        // Logs in directly against the server to read the profile it stored, so the district check
        // covers the upload and not just the local row.
        JSONObject server = AppTestSupport.call("/redroo/user/login.json?name=" + user.userName + "&password=secret").getJSONObject("user");
        assertEquals("Yuexiu", server.getString("district"));
    }

    @Test
    public void resetPassword() throws Exception {
        UserAccount user = AppTestSupport.signIn("reset" + System.nanoTime());
        // Adds the landscape qualifier, so every screen opened after this point inflates its
        // landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        click(open(EntryActivity.class), R.id.reset_password);
        Activity reset = until(ResetPasswordActivity.class);
        // the form shows in landscape too
        assertTrue(reset.findViewById(R.id.reset_password).isShown());
        type(reset, R.id.email, user.mailAddress);
        click(reset, R.id.reset_password);
        // A successful reset toasts and opens the login screen, where the password from signIn
        // still signs in.
        Activity login = until(LoginActivity.class);
        assertEquals(reset.getString(R.string.reset_successful), ShadowToast.getTextOfLatestToast());
        type(login, R.id.username_email, user.userName);
        type(login, R.id.password, "secret");
        click(login, R.id.login);
        until(IntroduceActivity.class);
        assertPasswordNotKept(user.userId, "secret");
    }

    @Test
    public void forgotPasswordOpensTheMemberLoginPage() throws Exception {
        click(open(EntryActivity.class), R.id.forget_password);
        WebView page = until(WebViewActivity.class).findViewById(R.id.webview);
        // Robolectric's shadow records the last address given to the web view.
        assertEquals("https://member.books.example/Account/Login", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void serviceTermsShowTheBundledPage() throws Exception {
        click(open(EntryActivity.class), R.id.service_term);
        Activity terms = until(ServiceTermActivity.class);
        assertEquals("file:///android_asset/service_terms.html", shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Reads the asset itself, so the check covers both the address loaded and the page's
        // content.
        assertTrue(new String(terms.getAssets().open("service_terms.html").readAllBytes()).contains("Terms of Service"));
    }

    @Test
    public void updateCheckFeedbackAndShareLeaveTheTeacherOnMain() throws Exception {
        AppTestSupport.signIn("menu" + System.nanoTime());
        // onCreate checks for an update; the stand-ins answer: no update, feedback and share done
        Activity main = open(MainActivity.class);
        click(main, R.id.menu_feedback);
        click(main, R.id.menu_share);
        // Runs whatever the two clicks queued on the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog, no new screen and no finish: the menu actions end without leaving main.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logOutBackToTheEntryScreen() throws Exception {
        AppTestSupport.signIn("out" + System.nanoTime());
        Activity main = open(MainActivity.class);
        click(main, R.id.action_menu);
        click(main, R.id.menu_logout);
        click(until(LogoutActivity.class), R.id.action_logout);
        until(EntryActivity.class);
        // Logout finishes the earlier main screen and removes the stored default user id.
        assertTrue(main.isFinishing());
        assertFalse(prefs.contains("key_default_user_id"));
        // the closed main screen no longer listens for the exit broadcast
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.melvera.redkangaroo.teacher.ACTION_EXIT")).isEmpty());
    }

    @Test
    public void settingsAreKept() throws Exception {
        AppTestSupport.signIn("set" + System.nanoTime());
        click(open(MainActivity.class), R.id.menu_settings);
        // Taps the checkbox by key; the preference writes its new value to the default shared
        // preferences.
        preference(until(SettingsActivity.class), "key_use_wifi_only");
        assertTrue(prefs.getBoolean("key_use_wifi_only", false));
        // Finished directly, outside host.run, so a new SettingsActivity is built and must read
        // the stored value.
        host.top().finish();
        SettingsActivity again = (SettingsActivity) open(SettingsActivity.class);
        assertTrue(((CheckBoxPreference) again.findPreference("key_use_wifi_only")).isChecked());
        // These two entries are found by title text, since preference matches either key or title.
        preference(again, again.getString(R.string.recommended_apps));
        until(AppsActivity.class);
        preference(again, again.getString(R.string.crash_logs));
        until(TraceFileActivity.class);
    }

    @Test
    public void aboutAnswersTheUpdateCheck() throws Exception {
        AppTestSupport.signIn("about" + System.nanoTime());
        click(open(MainActivity.class), R.id.menu_about);
        Activity about = until(AboutActivity.class);
        click(about, R.id.version_check);
        TextView status = (TextView) about.findViewById(R.id.version_status);
        // Polls until the update check writes any status text, then compares it with the
        // up-to-date string.
        host.run(() -> status.getText().length() > 0);
        assertEquals(about.getString(R.string.app_latest_version), status.getText().toString());
    }

    @Test
    public void exitOnBackPressedTwice() throws Exception {
        AppTestSupport.signIn("exit" + System.nanoTime());
        Activity main = open(MainActivity.class);
        // the app's clock (android.text.format.Time) starts at 0 here; a device's is long past 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The first press only toasts. The second comes with no clock change in between, so it
        // falls inside the window the first one opened and finishes main.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /** Starts a screen with the intent the app uses: ACTION_VIEW on the class. */
    private Activity open(Class<? extends Activity> screen) throws Exception {
        // start loads the activity class named by the intent's component, so setClass chooses the
        // screen; the call returns after the new screen is set up and printed.
        return host.start(new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT)
                .setClass(RuntimeEnvironment.getApplication(), screen));
    }

    /**
     * Runs the host until a screen of this class is on top; after a timeout the assertEquals
     * fails, naming the class that is on top instead.
     */
    private Activity until(Class<? extends Activity> screen) throws Exception {
        Activity top = host.run(() -> screen.isInstance(host.top()));
        assertEquals(screen, top.getClass());
        return top;
    }

    private static void click(Activity screen, int id) {
        // performClick runs the listener now; work it posts to the main looper waits for the next
        // host.run or idle.
        screen.findViewById(id).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Waits for the spinner to list the label, then picks it. */
    private void select(Activity screen, int id, String label) throws Exception {
        Spinner spinner = (Spinner) screen.findViewById(id);
        // Recomputes the position on each pass, so the wait ends as soon as the adapter lists the
        // label.
        host.run(() -> position(spinner, label) >= 0);
        spinner.setSelection(position(spinner, label));
    }

    /**
     * Compares each item's String.valueOf with the label and returns the first match, or -1; for
     * items Beijing, Guangdong the label Guangdong gives 1.
     */
    private static int position(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) return i;
        }
        return -1;
    }

    /** Taps the preference with this key or title in the settings list. */
    private static void preference(Activity settings, String keyOrTitle) {
        // getListView is the PreferenceActivity list whose rows are the Preference objects.
        ListView list = ((SettingsActivity) settings).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Preference p = (Preference) list.getItemAtPosition(i);
            // The loop does not stop at a match, so every row whose key or title equals the text
            // is tapped; the row view passed is null, with the position as id.
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** The user row keeps a salted hash of the password, never the password itself. */
    private static void assertPasswordNotKept(String userId, String password) {
        String kept = column(userId, "u_password");
        // Requires 32 hex digits, a colon and 64 hex digits, and uses the stored value as the
        // failure message.
        assertTrue(kept, kept.matches("[0-9a-f]{32}:[0-9a-f]{64}") && !kept.contains(password));
    }

    private static String column(String userId, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(User.CONTENT_URI, new String[] {column},
                "u_user_id=?", new String[] {userId}, null);
        // Reads the first row for this user id and returns the column as a String.
        c.moveToNext();
        String value = c.getString(0);
        c.close();
        return value;
    }
}
