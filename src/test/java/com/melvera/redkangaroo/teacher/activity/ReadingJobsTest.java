/*
 * Robolectric tests cover reading, search, gift cards, promotions, recommended apps, the web page
 * screen and crash logs. Each test signs in a new user against the server AppTestSupport provides
 * and binds the message service. tearDown resets AppTestSupport, releases the MessageServiceClient
 * and destroys the DownloadManager obtained for the app. Screens are driven through their views,
 * and results are checked in views, toasts, started intents, the ReadingFingerprint and
 * SearchHistory tables through rows(), and server JSON through AppTestSupport.call. Helpers host
 * ReadingFragment on a chosen tab, fill in the gift-card form, and click a list item to capture
 * the intent it starts.
 */
package com.melvera.redkangaroo.teacher.activity;

import static com.melvera.redkangaroo.teacher.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.crash.CrashHandler;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.ReadingFingerprint;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.SearchHistory;
import com.melvera.redkangaroo.teacher.fragment.ReadingFragment;
import com.melvera.redkangaroo.teacher.download.DownloadManager;
import com.melvera.redkangaroo.teacher.messaging.MessageServiceClient;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.service.MessageService;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Reading, search, gift-card, promotion, apps, web page and crash-log jobs (D1-D6, E1-E7, E10, E11) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    /**
     * The application context shared by rows() and by the singletons released in tearDown.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.server();
        // The nanoTime suffix makes each test's user distinct, so reading history, favourites and
        // cards do not carry over between tests.
        AppTestSupport.signIn("rita" + System.nanoTime());
        AppTestSupport.bindMessageService();
    }

    @After
    public void tearDown() {
        AppTestSupport.reset();
        MessageServiceClient.getInstance(app).release();
        // Both singletons are obtained with the same application, so their state is dropped here
        // and the next test begins without it.
        DownloadManager.getInstance(app).destroy();
    }

    @Test
    public void browseACategoryOpenABookAndFavoriteIt() throws Exception {
        FragmentActivity host = reading(R.id.rb_library);
        // Clicks position 0 of the category grid, expected to be "Picture books", and keeps the
        // intent it starts.
        Intent category = click(host, host.findViewById(R.id.book_category), 0);
        assertEquals("Picture books", category.getStringExtra("key_book_category_name"));

        Activity books = Robolectric.buildActivity(BookCategoryDetailActivity.class, category).setup().get();
        Intent book = click(books, ((PullToRefreshGridView) books.findViewById(R.id.ptr_detail)).getRefreshableView(), 0);
        Activity detail = Robolectric.buildActivity(BookDetailActivity.class, book).setup().get();
        TextView title = detail.findViewById(R.id.book_title);
        waitFor(() -> title.length() > 0);
        assertEquals("Green Garden", title.getText().toString());

        // the favorite is announced (114) and the favorites tab reloads
        AdapterView<?> favorites = ((PullToRefreshGridView) host.findViewById(R.id.ptr_favorite)).getRefreshableView();
        detail.findViewById(R.id.action_favorite).performClick();
        // The favourites grid was taken before the click, so its filling shows that the hosting
        // fragment reloaded after the favourite.
        waitFor(() -> favorites.getCount() > 0);
        assertEquals(1, favorites.getCount());
    }

    @Test
    public void readTwoPagesThenFindTheHistoryAndUploadTheFingerprint() throws Exception {
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(app, ReaderActivity.class).putExtra("key_id", "1")).setup();
        WebView page = reader.get().findViewById(R.id.web_reader);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The first load is page 1 of book 1.
        assertEquals("http://files.example/reader.html?book=1&pn=1", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // No page really loads under Robolectric, so onPageFinished is called by hand, and idling
        // runs the work it posts.
        client.onPageFinished(page, page.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        // the reader page links to its next page
        client.shouldOverrideUrlLoading(page, "http://files.example/reader.html?book=1&pn=2");
        client.onPageFinished(page, page.getUrl());
        // Destroying the reader is what leads to the awaited row: one fingerprint for book 1
        // spanning page 1 to page 2 (two pages), not yet uploaded.
        reader.pause().stop().destroy();
        waitFor(() -> rows(ReadingFingerprint.CONTENT_URI, "rf_isbn='1' AND rf_startpos=1 AND rf_endpos=2 AND rf_pagecount=2") == 1);
        assertEquals(1, rows(ReadingFingerprint.CONTENT_URI, "rf_is_upload=0"));

        FragmentActivity host = reading(R.id.rb_reading_history);
        Intent again = click(host, host.findViewById(R.id.reading_history), 0);
        assertEquals("1", again.getStringExtra("key_id"));
        // Opening the book again from history starts at page 1.
        assertEquals(1, again.getIntExtra("key_start_page", 0));

        // Starts MessageService directly with key_message_type 100, after which the fingerprint
        // table is polled until it is empty.
        Robolectric.buildService(MessageService.class, new Intent(app, MessageService.class).putExtra("key_message_type", 100))
                .create().startCommand(0, 1);
        waitFor(() -> rows(ReadingFingerprint.CONTENT_URI, null) == 0);
        assertEquals(0, rows(ReadingFingerprint.CONTENT_URI, null));
    }

    @Test
    public void searchBooksKeepsTheKeywordInHistoryUntilCleared() throws Exception {
        // the home JSON as AppInitTask caches it: three book keywords (hen, sky, garden)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_home", AppTestSupport.call("/redroofiles/home").toString()).commit();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((Spinner) search.findViewById(R.id.search_content)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        GridView hot = search.findViewById(R.id.hotkeywords_grid);
        // once the book keywords show, each shows once
        waitFor(() -> hot.getCount() > 0 && List.of("hen", "sky", "garden").contains(
                hot.getAdapter().getView(0, null, hot).<TextView>findViewById(R.id.keywords).getText().toString()));
        assertEquals(3, hot.getCount());
        ((EditText) search.findViewById(R.id.keyword_editor)).setText("hen");
        search.findViewById(R.id.action_search).performClick();
        // total_result may not be found until results are shown, hence the null check before
        // reading its length.
        waitFor(() -> search.findViewById(R.id.total_result) != null && search.<TextView>findViewById(R.id.total_result).length() > 0);
        assertEquals("1 results", search.<TextView>findViewById(R.id.total_result).getText().toString());
        // the list's first row is its header
        Intent book = click(search, ((PullToRefreshListView) search.findViewById(R.id.ptr_search_result)).getRefreshableView(), 1);
        assertEquals("1", book.getStringExtra("key_book_id"));

        GridView history = search.findViewById(R.id.history_grid);
        waitFor(() -> history.getCount() > 0);
        assertEquals(1, history.getCount());
        // The search is stored once, as keyword "hen" with sh_type 1.
        assertEquals(1, rows(SearchHistory.CONTENT_URI, "sh_keyword='hen' AND sh_type=1"));
        search.findViewById(R.id.clear_history).performClick();
        // Both checks follow the click with no wait, so clearing takes effect within the click.
        assertEquals(0, history.getCount());
        assertEquals(0, rows(SearchHistory.CONTENT_URI, null));
    }

    @Test
    public void aUserWhoseCardRanOutRenewsItFromThePrompt() throws Exception {
        UserAccount me = RedKangaroo.getInstance().getCurrentUser();
        // Card R10-7001 belongs to this user and expired a second ago, while R10-7002 has no owner
        // and the password that activate() types.
        AppTestSupport.server().addGiftCard("R10-7001", "card-secret", me.userId, System.currentTimeMillis() - 1000);
        AppTestSupport.server().addGiftCard("R10-7002", "card-secret");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity is expected to start the prompt on its own once it finds the expired card.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(GiftCardPromptActivity.class.getName(), shown.getComponent().getClassName());
        Activity prompt = Robolectric.buildActivity(GiftCardPromptActivity.class, shown).setup().get();
        // The prompt text names the expired card.
        assertTrue(prompt.<TextView>findViewById(R.id.prompt_content).getText().toString().contains("R10-7001"));
        prompt.findViewById(R.id.action_activate).performClick();
        Activity screen = Robolectric.buildActivity(ActivateGiftCardActivity.class, shadowOf(prompt).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activate(screen, "R10-7002");
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject card = AppTestSupport.call("/redroo/coupon/get.json?token=" + me.token).getJSONObject("coupon");
        assertEquals("R10-7002", card.getString("id"));
        // After activation the server reports R10-7002 as the user's card with outdate 0.
        assertEquals(0, card.getInt("outdate"));
    }

    @Test
    public void activationIsRefusedForAnUnknownCardAndAcceptedForABoughtOne() throws Exception {
        Activity screen = Robolectric.buildActivity(ActivateGiftCardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activate(screen, "R10-0404");
        // The button is enabled again once the refused request returns, and the toast then names
        // the reason.
        waitFor(() -> screen.findViewById(R.id.action_activate).isEnabled());
        assertEquals(app.getString(R.string.gift_card_not_exist), ShadowToast.getTextOfLatestToast());

        // After this card is added, the same screen accepts it and finishes with RESULT_OK.
        AppTestSupport.server().addGiftCard("R10-0001", "card-secret");
        activate(screen, "R10-0001");
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aGiftCardBySmsIsRefusedWithNoCardThenSentWithACountdown() throws Exception {
        Activity screen = Robolectric.buildActivity(ActivateGiftCardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button send = screen.findViewById(R.id.action_send);
        screen.<EditText>findViewById(R.id.phone_number).setText("13800138000");
        send.performClick();
        // With no card on the server, sending fails, re-enables the button and shows the failure
        // toast.
        waitFor(send::isEnabled);
        assertEquals(app.getString(R.string.send_sms_failed), ShadowToast.getTextOfLatestToast());

        AppTestSupport.server().addGiftCard("R10-0902", "sms-secret");
        send.performClick();
        waitFor(() -> app.getString(R.string.send_sms_success).equals(ShadowToast.getTextOfLatestToast()));
        // One second after success the button reads "30 s" and stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("30 s", send.getText().toString());
        assertFalse(send.isEnabled());
        // each tick posts the next one, a second after it ran
        for (int i = 0; i < 29; i++) {
            // Together with the first second, these 29 ticks make 30 seconds, after which the
            // button is enabled again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(send.isEnabled());
    }

    @Test
    public void aCurrentPromotionInTheCachedHomePopsUpOverMain() throws Exception {
        // Uses TimeUtils' clock rather than System's so the start time agrees with what the app
        // compares against.
        long start = TimeUtils.currentTimeMillis();
        // the home JSON as AppInitTask caches it, with a promotion that runs for a day from now
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_home", AppTestSupport.call("/redroofiles/home")
                .put("promotion", new JSONObject().put("start_time", start).put("expire", 86400000L)).toString()).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), shown.getComponent().getClassName());
        Activity promotion = Robolectric.buildActivity(PromotionActivity.class, shown).setup().get();
        // 86400000 ms is one day, so the expected text formats the day on which start plus one day
        // falls.
        assertEquals(app.getString(R.string.promotion_content, TimeUtils.formatDay(start + 86400000L)),
                promotion.<TextView>findViewById(R.id.prompt_content).getText().toString());
    }

    @Test
    public void aWebPageLoadsTheGivenUrlShowingLoadingUntilDone() throws Exception {
        String url = "http://files.example/reader.html?book=1&pn=1";
        Activity screen = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("url", url)).setup().get();
        WebView page = screen.findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Page callbacks are invoked by hand, and idling after each one lets the loading view
        // update.
        client.onPageStarted(page, url, null);
        shadowOf(Looper.getMainLooper()).idle();
        View loading = screen.findViewById(R.id.loading_view);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(page, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void downloadAnAppTheServerRecommendsThenInstallIt() throws Exception {
        Activity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ExpandableListView list = apps.findViewById(R.id.apps_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Groups appear only after the recommended apps load.
        waitFor(() -> adapter.getGroupCount() > 0);
        // a row that the list binds again shows the app's logo, not what the row held before
        ImageView logo = adapter.getGroupView(0, false, null, list).findViewById(R.id.app_icon);
        waitFor(() -> logo.getDrawable() != null);
        assertNotNull(logo.getDrawable());
        // The Supplier binds group 0 again on each call, so each read sees the button's current
        // text rather than that of an older view.
        Supplier<Button> action = () -> adapter.getGroupView(0, false, null, list).findViewById(R.id.action_button);
        assertEquals("Download", action.get().getText().toString());
        action.get().performClick();
        // Clicking Download is awaited until the label turns to "Install".
        waitFor(() -> action.get().getText().toString().equals("Install"));
        assertEquals("Install", action.get().getText().toString());
        // The file is expected as abc.apk in the storage directory for type 8, with a non-zero
        // length.
        File apk = new File(JsonUtils.getStorageDir(app, 8), "abc.apk");
        assertTrue(apk.length() > 0);
        action.get().performClick();
        // Install starts an activity whose data is the file Uri of the downloaded apk.
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aCrashIsWrittenAndShownInTheCrashLogList() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the app's crash handler, passing on to nothing once the log is written
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        // Set up after the default handler so that CrashHandler, once installed, finds the no-op
        // handler to pass on to.
        CrashHandler.getInstance().init(app);
        // The exception is thrown on its own thread so that it reaches the uncaught exception
        // handler instead of failing the test.
        new Thread(() -> {
            throw new IllegalStateException("page lost");
        }).start();
        File traces = JsonUtils.getTraceDirectory(app);
        // list() returns null while the trace directory does not exist, hence the null check.
        waitFor(() -> traces.list() != null && traces.list().length > 0);

        Activity logs = Robolectric.buildActivity(TraceFileActivity.class).setup().get();
        ExpandableListView list = logs.findViewById(R.id.trace_file_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        waitFor(() -> adapter.getGroupCount() > 0);
        // Each group of the adapter is a log file name inside the trace directory.
        File log = new File(traces, (String) adapter.getGroup(0));
        String trace = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The written log must hold the exception's message and a versionName line.
        assertTrue(trace.contains("IllegalStateException: page lost") && trace.contains("versionName=1.0"));
        adapter.getChildView(0, 0, true, null, list).findViewById(R.id.action_view).performClick();
        Activity detail = Robolectric.buildActivity(TraceFileDetailActivity.class, shadowOf(logs).getNextStartedActivity()).setup().get();
        assertEquals(Uri.fromFile(log).toString(), shadowOf((WebView) detail.findViewById(R.id.web_reader)).getLastLoadedUrl());

        // a long press on Clear only explains it; the logs stay
        View clear = logs.findViewById(R.id.action_clear_log);
        // A down event, one second of looper time, then an up event at 1000 ms together make a
        // long press.
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clear.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // clearTask staying null means no clearing was started.
        assertNull(ReflectionHelpers.getField(logs, "clearTask"));
        assertTrue(log.exists());
    }

    private static void activate(Activity screen, String number) {
        screen.<EditText>findViewById(R.id.gift_card_id).setText(number);
        // Every card the tests add with "card-secret" can be activated with this password.
        screen.<EditText>findViewById(R.id.gift_card_password).setText("card-secret");
        screen.findViewById(R.id.action_activate).performClick();
    }

    /** ReadingFragment in a plain host, connected to the service, showing the given tab. */
    private static FragmentActivity reading(int tab) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ReadingFragment.newInstance()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        AdapterView<?> newBooks = host.findViewById(R.id.new_grid);
        // Waits for the new-books grid so the fragment's first load has finished before the tab is
        // switched.
        waitFor(() -> newBooks.getCount() > 0);
        ((RadioGroup) host.findViewById(R.id.rg_option)).check(tab);
        return host;
    }

    private int rows(Uri uri, String selection) {
        // A null selection counts all rows of the table.
        Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Waits for the grid to fill, clicks an item and returns the screen it starts. */
    private static Intent click(Activity activity, AdapterView<?> grid, int position) throws Exception {
        // Waits until the adapter holds more than position items, so the click never falls past
        // its end.
        waitFor(() -> grid.getCount() > position);
        grid.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }
}
