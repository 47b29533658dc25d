/*
 * Robolectric tests drive the courseware screens end to end: each test signs in a new user against
 * the server that AppTestSupport.server() provides, opens activities or a CoursewareFragment host,
 * acts on their views, and then checks the views, the local courseware table through the content
 * resolver, or the server's own JSON through call(). Helpers start activities from key/value
 * extras, upload a slide with a hand-built multipart request, insert unsynced draft rows, open
 * image choosers and read single columns back. Asynchronous results are awaited with waitFor on a
 * condition rather than with fixed delays. The per-test setup in signIn is paired with
 * AppTestSupport.reset() in tearDown.
 */
package com.melvera.redkangaroo.teacher.activity;

import static com.melvera.redkangaroo.teacher.AppTestSupport.call;
import static com.melvera.redkangaroo.teacher.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.fragment.CoursewareFragment;
import com.melvera.redkangaroo.teacher.model.Book2;
import com.melvera.redkangaroo.teacher.model.Comment;
import com.melvera.redkangaroo.teacher.model.Image;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.view.ContentPageLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs B1-B17 and E12: the courseware screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CoursewareJobsTest {
    @After
    public void tearDown() {
        // Called after every test, pairing with the server, sign-in and service binding done in
        // signIn.
        AppTestSupport.reset();
    }

    /**
     * Account signed in for the current test; its token authenticates every direct server call
     * here, and its userId becomes the author of draft rows.
     */
    private UserAccount me;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.server();
        // The nanoTime suffix gives each test its own user name, so slides, favourites and class
        // memberships made by one test do not appear in another test's queries.
        me = AppTestSupport.signIn("cw" + System.nanoTime());
        AppTestSupport.bindMessageService();
    }

    private static <T extends Activity> T start(Class<T> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras come as alternating key/value pairs, with the key at an even index and its value
        // next. An odd number of arguments throws ArrayIndexOutOfBoundsException, and a value that
        // is neither Integer nor String throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            // Integer values are put as int extras and all others as String, so start(X,
            // "key_type", 3, "key_id", "1") yields int 3 and string "1".
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private JSONObject mine() {
        try {
            // optJSONObject(0) yields null instead of throwing when the user has no slides, and
            // the deletion and save tests rely on that null.
            return call("/redroo/slide/mine.json?token=" + me.token).getJSONArray("slides").optJSONObject(0);
        } catch (Exception e) {
            // Checked exceptions are wrapped in an AssertionError so that mine() can be called
            // inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    private String upload(String name) throws Exception {
        String b = "b0undary";
        // Uploads straight to the server, bypassing the app, so that a test can start with a
        // synced slide. The name goes into the URL and the filename without encoding, so callers
        // pass plain words such as "Synced" or "Old".
        HttpURLConnection c = (HttpURLConnection) new URL("http://appserver.example:8080/redroo/slide/upload.json?id=-1&scids=21&name="
                + name + "&token=" + me.token).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        // The single file part holds only the bytes "PK" as its zip body, and the closing
        // delimiter carries the trailing "--" that multipart requires.
        c.getOutputStream().write(("--" + b + "\r\nContent-Disposition: form-data; name=\"slide\"; filename=\"" + name + ".zip\"\r\n\r\nPK\r\n--"
                + b + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        // Returns the slideid string from the server's JSON reply, which the deletion test uses as
        // key_server_id.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("slideid");
    }

    /** A local draft row as CreateCoursewareActivity writes it (not synced: c_server_id stays -1). */
    private void draft(String uuid) {
        ContentValues draft = new ContentValues();
        draft.put("c_uuid", uuid);
        draft.put("c_title", "Draft");
        draft.put("c_author_id", me.userId);
        // Both category levels are stored as JSON array text, and an empty array is written here
        // rather than leaving the columns null.
        draft.put("c_category", "[]");
        draft.put("c_second_category", "[]");
        // Written through the same content URI that the fragment and DeleteActivity query, so both
        // of them see the row.
        RedKangaroo.getInstance().getContentResolver().insert(TeacherDbContract.Courseware.CONTENT_URI, draft);
    }

    private static FragmentActivity fragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commit() only queues the transaction, so executePendingTransactions is needed to attach
        // the fragment at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CoursewareFragment()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // Idling the main looper runs any work the fragment posted while attaching, so its views
        // can be found as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void listsMyLocalDraftAndSyncedCourseware() throws Exception {
        // One slide exists only on the server and one only as a local draft. The expected count of
        // 2 shows that the "mine" grid merges both sources.
        upload("Synced");
        draft("draft1");
        GridView grid = (GridView) fragment().findViewById(R.id.gv_mine);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void browsesACategoryAndFiltersBySubCategory() throws Exception {
        CoursewareCategoryDetailActivity a = start(CoursewareCategoryDetailActivity.class,
                "key_courseware_category_id", "20", "key_courseware_category_name", "Art");
        waitFor(() -> a.slides.size() == 1);
        assertEquals("Colours", a.slides.get(0).name);
        // The server is expected to hold exactly one slide named "Colours" in this category, plus
        // three subcategories.
        assertEquals(3, a.categories.size());
        GridView categories = (GridView) a.findViewById(R.id.category_gridview);
        // Clicks position 2 of the subcategory grid with a null view and id 2. No slide matches
        // that filter, so the list empties and the empty view becomes visible.
        categories.performItemClick(null, 2, 2);
        waitFor(() -> a.findViewById(R.id.detail_empty_view).getVisibility() == View.VISIBLE);
        assertEquals(0, a.slides.size());
    }

    @Test
    public void opensTheMaterialLibrary() throws Exception {
        FragmentActivity host = fragment();
        ((RadioGroup) host.findViewById(R.id.rg_option)).check(R.id.rb_material_library);
        GridView grid = ((PullToRefreshGridView) host.findViewById(R.id.gv_material_library)).getRefreshableView();
        waitFor(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 0, 0);
        // getNextStartedActivity returns the intent that the click passed to startActivity without
        // launching it, so the test builds ResourceActivity from that intent itself.
        Intent open = shadowOf(host).getNextStartedActivity();
        ResourceActivity resource = Robolectric.buildActivity(ResourceActivity.class, open).setup().get();
        assertEquals(1, ((ListView) resource.findViewById(R.id.audio_list)).getAdapter().getCount());
    }

    @Test
    public void commentsOnACourseware() throws Exception {
        // key_type 3 and key_id "1" target the catalogue courseware 1, the same values the sharing
        // test uses.
        CommentActivity a = start(CommentActivity.class, "key_type", 3, "key_id", "1");
        ((EditText) a.findViewById(R.id.comment_edit)).setText("Nice colours");
        a.findViewById(R.id.action_post_comment).performClick();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.comment_list)).getRefreshableView();
        // The pull-to-refresh list adds header and footer rows around the adapter, so these are
        // subtracted to count real comments. The first real comment then sits at index
        // getHeaderViewsCount().
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        assertEquals("Nice colours", ((Comment) list.getItemAtPosition(list.getHeaderViewsCount())).content);
    }

    @Test
    public void sharesACoursewareToMyClass() throws Exception {
        // Joining class 1 beforehand gives the class spinner exactly one entry.
        call("/redroo/class/join.json?cid=1&token=" + me.token);
        ShareActivity a = start(ShareActivity.class, "key_type", 3, "key_title", "Colours", "key_id", "1");
        Spinner classes = (Spinner) a.findViewById(R.id.choose_class);
        waitFor(() -> classes.getCount() == 1);
        ((EditText) a.findViewById(R.id.share_reason)).setText("For art class");
        a.findViewById(R.id.action_send).performClick();
        // The activity finishes after sending, so isFinishing serves as the completion signal
        // before the server's shares of type 3 for class 1 are read.
        waitFor(a::isFinishing);
        JSONObject share = call("/redroo/classshare/list.json?cid=1&type=3&token=" + me.token).getJSONArray("classshares").getJSONObject(0);
        assertEquals("1", share.getString("sid"));
        assertEquals("For art class", share.getString("reason"));
    }

    @Test
    public void deletesALocalDraftAndASyncedCourseware() throws Exception {
        // Covers two cases. A draft with server id "-1" must lose both its folder and its database
        // row. An uploaded slide must disappear from the server's list.
        draft("gone1");
        // The draft's folder is named by its uuid inside the storage directory for type 3. It is
        // created here so that the delete has a folder to remove.
        File folder = new File(JsonUtils.getStorageDir(RedKangaroo.getInstance(), 3), "gone1");
        folder.mkdirs();
        DeleteActivity a = start(DeleteActivity.class, "key_type", 3, "key_uuid", "gone1", "key_server_id", "-1");
        waitFor(() -> a.findViewById(R.id.action_delete).isEnabled());
        a.findViewById(R.id.action_delete).performClick();
        waitFor(a::isFinishing);
        assertFalse(folder.exists());
        Cursor c = RedKangaroo.getInstance().getContentResolver().query(TeacherDbContract.Courseware.CONTENT_URI, null, "c_uuid='gone1'", null, null);
        assertEquals(0, c.getCount());
        c.close();

        String id = upload("Old");
        // No local row was ever made for uuid "old", so this deletion rests on the server id
        // returned by upload.
        DeleteActivity b = start(DeleteActivity.class, "key_type", 3, "key_uuid", "old", "key_server_id", id);
        waitFor(() -> b.findViewById(R.id.action_delete).isEnabled());
        b.findViewById(R.id.action_delete).performClick();
        waitFor(b::isFinishing);
        // mine() returns null once the user's slide list on the server is empty.
        assertEquals(null, mine());
    }

    /** Plays the catalogue courseware 1, which the player fetches (410) and downloads first. */
    private static CoursewarePlayerActivity play() throws Exception {
        CoursewarePlayerActivity a = start(CoursewarePlayerActivity.class, "key_server_id", "1");
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Every caller receives the player only after its pager holds three pages, which means the
        // fetch and download described above have finished.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(3, pager.getAdapter().getCount());
        return a;
    }

    /** Column index of the courseware row with this server id (18 c_collected, 21 c_vote). */
    private static int column(String serverId, int index) {
        // Uses DEFAULT_PROJECTION so that the index refers to that projection's column order. For
        // example, column("1", 21) reads c_vote of courseware 1.
        Cursor c = RedKangaroo.getInstance().getContentResolver().query(TeacherDbContract.Courseware.CONTENT_URI,
                TeacherDbContract.Courseware.DEFAULT_PROJECTION, "c_server_id=?", new String[] {serverId}, null);
        try {
            // Returns -1 when no row has this server id, which lets waitFor poll before the row
            // exists.
            return c.moveToFirst() ? c.getInt(index) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void playsACoursewareDownloadedFromTheServer() throws Exception {
        CoursewarePlayerActivity a = play();
        assertEquals("Colours", ((TextView) a.findViewById(R.id.title)).getText().toString());

        // a reload on the second page keeps three pages and the page shown
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        a.findViewById(R.id.action_refresh).performClick();
        // The page count is also 3 before the reload, so it cannot show that the reload ended.
        // Instead the private mLoadTask is read by reflection and polled until its AsyncTask
        // reaches FINISHED.
        waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(a, "mLoadTask")).getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(3, pager.getAdapter().getCount());
        // Item 1 is the second page, shown 1-based as "2/3" out of three.
        assertEquals("2/3", ((TextView) a.findViewById(R.id.page_indicator)).getText().toString());
    }

    @Test
    public void likesACourseware() throws Exception {
        CoursewarePlayerActivity a = play();
        a.findViewById(R.id.action_like).performClick();
        // Polls the local row until c_vote becomes 1.
        waitFor(() -> column("1", 21) == 1);
        assertEquals(1, column("1", 21));
        // A second like of the same slide, sent straight to the server, is expected to answer code
        // 140.
        assertEquals(140, call("/redroo/slide/like.json?materialid=1&token=" + me.token).getInt("code"));
    }

    @Test
    public void favoritesAndUnfavoritesACourseware() throws Exception {
        CoursewarePlayerActivity a = play();
        a.findViewById(R.id.action_favorite).performClick();
        // Polls until c_collected becomes 1 in the local row.
        waitFor(() -> column("1", 18) == 1);
        // A new fragment host is built after favouriting, and its collection tab must list the one
        // favourite.
        FragmentActivity host = fragment();
        ((RadioGroup) host.findViewById(R.id.rg_option)).check(R.id.rb_collection_courseware);
        GridView grid = ((PullToRefreshGridView) host.findViewById(R.id.gv_collection_courseware)).getRefreshableView();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals(1, grid.getAdapter().getCount());

        // key_type 7 with only a server id removes the favourite. Here the click happens right
        // away, without waiting for the button to be enabled as the deletion test does.
        DeleteActivity d = start(DeleteActivity.class, "key_type", 7, "key_server_id", "1");
        d.findViewById(R.id.action_delete).performClick();
        // The grid from the earlier host drops to 0, so the fragment refreshes its collection
        // without any further action from the test.
        waitFor(() -> grid.getAdapter().getCount() == 0);
        assertEquals(0, call("/redroo/slide/collection.json?token=" + me.token).getJSONArray("slides").length());
    }

    @Test
    public void createsACoursewareFromAnImageAndSyncsIt() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        // The image is fetched from the server and written into the cache dir, so the picker
        // result below points at a real local file.
        Files.write(image.toPath(), new URL("http://files.example/img/red.png").openStream().readAllBytes());
        CreateCoursewareActivity a = start(CreateCoursewareActivity.class);
        Spinner top = (Spinner) a.findViewById(R.id.choose_category);
        // Each spinner is awaited until its three entries have loaded. Selecting top position 2 is
        // what fills the second spinner.
        waitFor(() -> top.getCount() == 3);
        top.setSelection(2);
        Spinner second = (Spinner) a.findViewById(R.id.choose_second_category);
        waitFor(() -> second.getCount() == 3);
        second.setSelection(1);
        // Idling lets the spinners' selection callbacks run before "Add category" reads the
        // selection.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.action_add_category).performClick();
        ((EditText) a.findViewById(R.id.page_title)).setText("My colours");
        a.findViewById(R.id.action_add_image).performClick();
        Image picked = new Image();
        picked.paths.add(image.getPath());
        // receiveResult delivers the result into onActivityResult in place of running the chooser.
        // The returned Image carries one path under key_files.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("key_files", picked));
        a.findViewById(R.id.action_save).performClick();
        // Saving also uploads, so the test waits until the server lists a slide for this user.
        waitFor(() -> mine() != null);
        JSONObject slide = mine();
        assertEquals("My colours", slide.getString("name"));
        // The chosen second-level category is expected under the first top category's
        // secondCategories list, with the name "Colours".
        assertEquals("Colours", slide.getJSONArray("categories").getJSONObject(0).getJSONArray("secondCategories").getJSONObject(0).getString("name"));
        byte[] zip = new URL("http://downloads.example" + slide.getString("storepath")).openStream().readAllBytes();
        // The archive is read as ISO-8859-1 text, so entry names stay byte for byte, and one of
        // them must contain "/pages".
        assertTrue(new String(zip, StandardCharsets.ISO_8859_1).contains("/pages"));

        // a content page's web image stays a URL on the save after the one that added it
        a.findViewById(R.id.action_add).performClick();
        // Idling lays out the newly added page. The loop keeps the last ContentPageLayout among
        // the pager's children, and content stays null if there is none.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        ContentPageLayout content = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof ContentPageLayout) content = (ContentPageLayout) pager.getChildAt(i);
        }
        ((EditText) content.findViewById(R.id.page_title)).setText("Yellow");
        content.mActionAddImage.performClick();
        Image web = new Image();
        web.paths.add("http://files.example/img/yellow.png");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("key_files", web));
        // Saves twice, waiting each time until Save is enabled again, because the check concerns
        // the save that follows the one that added the image.
        for (int save = 0; save < 2; save++) {
            a.findViewById(R.id.action_save).performClick();
            waitFor(() -> a.findViewById(R.id.action_save).isEnabled());
        }
        // Takes the first subfolder of the storage directory for type 3, expecting the single
        // courseware this test created.
        File folder = JsonUtils.getStorageDir(a, 3).listFiles(File::isDirectory)[0];
        JSONObject pages = new JSONObject(new String(Files.readAllBytes(new File(folder, "pages").toPath()), StandardCharsets.UTF_8));
        // Page index 1 is the added content page, and its first image entry must still be the web
        // URL.
        assertEquals("http://files.example/img/yellow.png", pages.getJSONArray("pages").getJSONObject(1).getJSONArray("image").getString(0));
    }

    @Test
    public void editsSomeoneElsesCoursewareIntoMyOwn() throws Exception {
        // Opens the catalogue courseware 1, which this user did not upload, in the editor.
        EditCoursewareActivity a = start(EditCoursewareActivity.class, "key_server_id", "1");
        // Save while the courseware still loads does nothing yet
        a.findViewById(R.id.action_save).performClick();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        ((EditText) pager.findViewById(R.id.page_tag)).setText("rainbow");
        a.findViewById(R.id.action_save).performClick();
        waitFor(() -> mine() != null);
        JSONObject slide = mine();
        assertEquals("Colours", slide.getString("name"));
        assertEquals("rainbow", slide.getString("tag"));
        // The saved copy belongs to this user with the new tag, while the server's detail for
        // slide 1 keeps the tag "art".
        assertEquals("art", call("/redroo/slide/detail.json?id=1").getJSONObject("slide").getString("tag"));
    }

    /** Opens the image chooser the way the intent asks, on the given tab. */
    private static ActivityController<ChooseImageActivity> chooser(Intent choose, int tab) {
        // Each call builds a new chooser from the same intent, so the three tabs in the test run
        // as separate activity instances.
        ActivityController<ChooseImageActivity> chooser = Robolectric.buildActivity(ChooseImageActivity.class, choose).setup();
        ((ViewPager) chooser.get().findViewById(R.id.pager)).setCurrentItem(tab);
        return chooser;
    }

    /** The image a chooser returned on closing; it then goes away, as the system would end it. */
    private static String picked(ActivityController<ChooseImageActivity> chooser) {
        assertTrue(chooser.get().isFinishing());
        // The controller is taken through pause, stop and destroy before the result intent is read
        // from the shadow.
        chooser.pause().stop().destroy();
        return ((Image) shadowOf(chooser.get()).getResultIntent().getParcelableExtra("key_files")).paths.get(0);
    }

    @Test
    public void picksAnImageFromAFileTheWebAndTheRepository() throws Exception {
        // External storage is marked mounted so the local tab can list files, and red.png is
        // written at its root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "red.png");
        Files.write(file.toPath(), new URL("http://files.example/img/red.png").openStream().readAllBytes());
        CreateCoursewareActivity create = start(CreateCoursewareActivity.class);
        create.findViewById(R.id.action_add_image).performClick();
        Intent choose = shadowOf(create).getNextStartedActivity();

        ActivityController<ChooseImageActivity> local = chooser(choose, 0);
        ListView files = (ListView) local.get().findViewById(R.id.path_list);
        // The row is found by name in the adapter rather than by a fixed position, so any other
        // entries in the directory do not matter.
        int red = ((ArrayAdapter<String>) files.getAdapter()).getPosition("red.png");
        files.performItemClick(null, red, red);
        local.get().findViewById(R.id.action_ok).performClick();
        assertEquals(file.getPath(), picked(local));

        ActivityController<ChooseImageActivity> web = chooser(choose, 1);
        ((EditText) web.get().findViewById(R.id.network_keyword_editor)).setText("apple");
        web.get().findViewById(R.id.action_search_network).performClick();
        GridView grid = ((PullToRefreshGridView) web.get().findViewById(R.id.ptr_network_image_grid)).getRefreshableView();
        // The search for "apple" is expected to return one image, whose URL is the red.png file.
        waitFor(() -> grid.getCount() == 1);
        grid.performItemClick(null, 0, 0);
        assertEquals("http://files.example/img/red.png", picked(web));

        ActivityController<ChooseImageActivity> repository = chooser(choose, 2);
        ((EditText) repository.get().findViewById(R.id.repository_keyword_editor)).setText("sky");
        repository.get().findViewById(R.id.action_search_repository).performClick();
        ListView stories = (ListView) repository.get().findViewById(R.id.story_list);
        waitFor(() -> stories.getCount() == 1);
        stories.performItemClick(null, 0, 0);
        ((ListView) repository.get().findViewById(R.id.image_list)).performItemClick(null, 1, 1);
        repository.get().findViewById(R.id.action_image_ok).performClick();
        assertEquals("http://media.example/img/green.png", picked(repository));
    }

    /** Finds the story "hen" on a picker's repository tab, picks its first file and returns the picker's result. */
    private static Intent pickFromRepository(Class<? extends Activity> type, int list, int ok) throws Exception {
        // Shared by the audio and video pickers, which differ only in the list and OK button ids
        // passed in. The repository is on tab 1 here.
        Activity a = start(type);
        // with no storage mounted, the local tab's Return stays where it is
        a.findViewById(R.id.btn_return).performClick();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        ((EditText) a.findViewById(R.id.keyword_editor)).setText("hen");
        a.findViewById(R.id.action_search).performClick();
        ListView stories = (ListView) a.findViewById(R.id.story_list);
        waitFor(() -> stories.getCount() == 1);
        stories.performItemClick(null, 0, 0);
        ((ListView) a.findViewById(list)).performItemClick(null, 0, 0);
        a.findViewById(ok).performClick();
        // The picker finishes itself on OK, and the shadow keeps the result intent it set.
        assertTrue(a.isFinishing());
        return shadowOf(a).getResultIntent();
    }

    @Test
    public void picksAudioFromTheRepository() throws Exception {
        Intent audio = pickFromRepository(ChooseAudioActivity.class, R.id.audio_list, R.id.action_audio_ok);
        // A repository pick returns the same remote URL under both key_uri and key_path.
        assertEquals("http://media.example/audio/hen.mp3", audio.getStringExtra("key_uri"));
        assertEquals("http://media.example/audio/hen.mp3", audio.getStringExtra("key_path"));
    }

    @Test
    public void picksVideoFromTheRepository() throws Exception {
        Intent video = pickFromRepository(ChooseVideoActivity.class, R.id.video_list, R.id.action_video_ok);
        assertEquals("http://media.example/video/hen.mp4", video.getStringExtra("key_uri"));
        assertEquals("http://media.example/video/hen.mp4", video.getStringExtra("key_path"));
    }

    @Test
    public void showsCoursewareDetails() throws Exception {
        CoursewarePlayerActivity player = play();
        // The detail screen is built from the intent the player's detail action started.
        player.findViewById(R.id.action_detail).performClick();
        CoursewareDetailActivity a = Robolectric.buildActivity(CoursewareDetailActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
        TextView size = (TextView) a.findViewById(R.id.size);
        // A non-empty size text signals that the details have loaded. "1.1KB" is the size text
        // expected for courseware 1.
        waitFor(() -> size.length() > 0);
        assertEquals("Colours", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals("Demo Teacher", ((TextView) a.findViewById(R.id.author)).getText().toString());
        assertEquals("1.1KB", size.getText().toString());
    }

    /** Opens a repository story as the material library does: its Book2 under "resource". */
    private ResourceActivity story(String text) throws Exception {
        // The first resource found for the text is parsed with Book2.fromJson and passed as the
        // "resource" parcelable extra.
        Book2 story = Book2.fromJson(call("/redroo/resource/list.json?text=" + text + "&token=" + me.token).getJSONArray("resources").getJSONObject(0));
        return Robolectric.buildActivity(ResourceActivity.class, new Intent().putExtra("resource", story)).setup().get();
    }

    @Test
    public void previewsAStorysImagesAndPlaysItsVideo() throws Exception {
        ResourceActivity sky = story("sky");
        ((Gallery) sky.findViewById(R.id.image_gallery)).performItemClick(null, 1, 1);
        StoryPreviewActivity preview = Robolectric.buildActivity(StoryPreviewActivity.class, shadowOf(sky).getNextStartedActivity()).setup().get();
        ViewPager pages = (ViewPager) preview.findViewById(R.id.preview_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        ResourceActivity hen = story("hen");
        ((ListView) hen.findViewById(R.id.video_list)).performItemClick(null, 0, 0);
        // A controller is kept so the lifecycle can be driven below. ShadowVideoView records the
        // video URI and playback state.
        ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class, shadowOf(hen).getNextStartedActivity()).setup();
        VideoPlayer player = controller.get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals("http://media.example/video/hen.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // back from another screen, the video plays on
        controller.pause().resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
