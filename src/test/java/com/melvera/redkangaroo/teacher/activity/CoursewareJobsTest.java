package com.melvera.redkangaroo.teacher.activity;

import static com.melvera.redkangaroo.teacher.AppTestSupport.call;
import static com.melvera.redkangaroo.teacher.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.fragment.CoursewareFragment;
import com.melvera.redkangaroo.teacher.model.Comment;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Jobs B1-B17: the courseware screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CoursewareJobsTest {
    private UserAccount me;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.server();
        me = AppTestSupport.signIn("cw" + System.nanoTime());
        AppTestSupport.bindMessageService();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace()); //DEBUG
    }

    private static <T extends Activity> T start(Class<T> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private JSONObject mine() throws Exception {
        return call("/redroo/slide/mine.json?token=" + me.token).getJSONArray("slides").optJSONObject(0);
    }

    private String upload(String name) throws Exception {
        String b = "b0undary";
        HttpURLConnection c = (HttpURLConnection) new URL("http://appserver.example:8080/redroo/slide/upload.json?id=-1&scids=21&name="
                + name + "&token=" + me.token).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(("--" + b + "\r\nContent-Disposition: form-data; name=\"slide\"; filename=\"" + name + ".zip\"\r\n\r\nPK\r\n--"
                + b + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("slideid");
    }

    /** A local draft row as CreateCoursewareActivity writes it (not synced: c_server_id stays -1). */
    private void draft(String uuid) {
        ContentValues draft = new ContentValues();
        draft.put("c_uuid", uuid);
        draft.put("c_title", "Draft");
        draft.put("c_author_id", me.userId);
        draft.put("c_category", "[]");
        draft.put("c_second_category", "[]");
        RedKangaroo.getInstance().getContentResolver().insert(TeacherDbContract.Courseware.CONTENT_URI, draft);
    }

    private static FragmentActivity fragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CoursewareFragment()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    @Test
    public void listsMyLocalDraftAndSyncedCourseware() throws Exception {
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
        assertEquals(3, a.categories.size());
        GridView categories = (GridView) a.findViewById(R.id.category_gridview);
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
        Intent open = shadowOf(host).getNextStartedActivity();
        ResourceActivity resource = Robolectric.buildActivity(ResourceActivity.class, open).setup().get();
        assertEquals(1, ((ListView) resource.findViewById(R.id.audio_list)).getAdapter().getCount());
    }

    @Test
    public void commentsOnACourseware() throws Exception {
        CommentActivity a = start(CommentActivity.class, "key_type", 3, "key_id", "1");
        ((EditText) a.findViewById(R.id.comment_edit)).setText("Nice colours");
        a.findViewById(R.id.action_post_comment).performClick();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.comment_list)).getRefreshableView();
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        assertEquals("Nice colours", ((Comment) list.getItemAtPosition(list.getHeaderViewsCount())).content);
    }

    @Test
    public void sharesACoursewareToMyClass() throws Exception {
        call("/redroo/class/join.json?cid=1&token=" + me.token);
        ShareActivity a = start(ShareActivity.class, "key_type", 3, "key_title", "Colours", "key_id", "1");
        Spinner classes = (Spinner) a.findViewById(R.id.choose_class);
        waitFor(() -> classes.getCount() == 1);
        ((EditText) a.findViewById(R.id.share_reason)).setText("For art class");
        a.findViewById(R.id.action_send).performClick();
        waitFor(a::isFinishing);
        JSONObject share = call("/redroo/classshare/list.json?cid=1&type=3&token=" + me.token).getJSONArray("classshares").getJSONObject(0);
        assertEquals("1", share.getString("sid"));
        assertEquals("For art class", share.getString("reason"));
    }

    @Test
    public void deletesALocalDraftAndASyncedCourseware() throws Exception {
        draft("gone1");
        File folder = new File(JsonUtils.getStorageDir(RedKangaroo.getInstance(), 3), "gone1");
        folder.mkdirs();
        DeleteActivity a = start(DeleteActivity.class, "key_type", 3, "key_uuid", "gone1", "key_server_id", "-1");
        waitFor(() -> a.findViewById(R.id.action_delete).isEnabled());
        a.findViewById(R.id.action_delete).performClick();
        waitFor(a::isFinishing);
        assertTrue(!folder.exists());
        Cursor c = RedKangaroo.getInstance().getContentResolver().query(TeacherDbContract.Courseware.CONTENT_URI, null, "c_uuid='gone1'", null, null);
        assertEquals(0, c.getCount());
        c.close();

        String id = upload("Old");
        DeleteActivity b = start(DeleteActivity.class, "key_type", 3, "key_uuid", "old", "key_server_id", id);
        waitFor(() -> b.findViewById(R.id.action_delete).isEnabled());
        b.findViewById(R.id.action_delete).performClick();
        waitFor(b::isFinishing);
        assertEquals(null, mine());
    }
}
