/*
 * Drives the teacher app's routine-tab screens end to end under Robolectric: each test builds real
 * activities, clicks their views, types into their fields and follows the intents they fire to the
 * next screen. Results are checked in two ways, by polling the visible views with await and by
 * asking the server directly through call, which signs every request with the test's token. setUp
 * signs in a fresh account and binds the message service before each test, and tearDown resets
 * AppTestSupport after it. Every activity built by start is kept in screens so closes can later
 * drive that same controller through pause, stop and destroy.
 */
package com.melvera.redkangaroo.teacher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.WeekViewEvent;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.camera.CameraManager;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.Diary;
import com.melvera.redkangaroo.teacher.fragment.ClassListFragment;
import com.melvera.redkangaroo.teacher.fragment.ClassReviewFragment;
import com.melvera.redkangaroo.teacher.fragment.ClassShareFragment;
import com.melvera.redkangaroo.teacher.fragment.RoutineFragment;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.TimeUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs B18 and C1-C18: the routine tab's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RoutineJobsTest {
    /**
     * Runs after every test, so the next test begins from AppTestSupport's reset state rather than
     * the previous test's sign-in.
     */
    @After
    public void tearDown() {
        AppTestSupport.reset();
    }

    /**
     * Holds the controller of each activity built by start, because closes only gets the activity
     * and needs its controller to destroy it; activities built by host are never added. JUnit
     * makes a new test instance per method, so each test starts with an empty list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set in setUp; its token signs every call, its userId makes notice and album titles unique
     * and filters diary rows, and its userName is compared with a notice's author.
     */
    private UserAccount user;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix gives each sign-in a different account name, such as "routine"
        // followed by the current nanosecond count.
        user = AppTestSupport.signIn("routine" + System.nanoTime());
        AppTestSupport.bindMessageService();
    }

    @Test
    public void writeSyncAndDeleteDiary() throws Exception {
        FragmentActivity host = host(new RoutineFragment()); // its first tab is the work diary
        click(host, R.id.action_create_diary);
        // getNextStartedActivity removes the intent it returns, so each later call yields the next
        // screen the host started, not the same one again.
        CreateDiaryActivity create = start(CreateDiaryActivity.class, shadowOf(host).getNextStartedActivity());
        click(create, R.id.start_record);
        click(create, R.id.stop_record);
        type(create, R.id.dairy_title, "Monday");
        type(create, R.id.dairy_content, "Read a story");
        click(create, R.id.action_save);
        // Checked without await, so saving must finish the screen during the click itself.
        assertTrue(create.isFinishing());

        GridView grid = (GridView) host.findViewById(R.id.diary_grid);
        // The grid fills in the background, so its count is polled until the one saved diary
        // appears.
        await(() -> grid.getCount() == 1);
        // getView builds a fresh row for position 0 from the adapter's current data, and the sync
        // button is clicked on that row rather than on a child the grid has laid out.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.action_sync).performClick();
        start(SyncActivity.class, shadowOf(host).getNextStartedActivity());
        // The whole server reply is serialized and searched for the title as a JSON pair, so any
        // diary titled Monday under this token satisfies it.
        await(() -> call("/redroo/teacherlog/list.json").toString().contains("\"title\":\"Monday\""));

        String unsynced = host.getString(R.string.unsynced);
        // The row is rebuilt on every poll, so the status text reflects the adapter's latest data
        // until it no longer reads as unsynced.
        await(() -> !unsynced.equals(((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.diary_sync_status)).getText()));
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.action_delete).performClick();
        DeleteActivity delete = start(DeleteActivity.class, shadowOf(host).getNextStartedActivity());
        click(delete, R.id.action_delete);
        // Both sides must clear: the local diary row must lose its server id, or be gone, and the
        // grid must be empty.
        await(() -> diaryServerId() == null && grid.getCount() == 0);
        assertEquals(0, call("/redroo/teacherlog/list.json").getJSONArray("teacherlogs").length());
    }

    @Test
    public void listStudentsAndWriteReview() throws Exception {
        // Joins class 1 on the server first, so the class list below has exactly one entry to
        // show.
        call("/redroo/class/join.json?cid=1");
        FragmentActivity host = host(new ClassReviewFragment());
        ListView classes = (ListView) host.findViewById(R.id.class_list);
        await(() -> classes.getCount() == 1);
        // performItemClick with a null view still reaches the list's item click listener for
        // position 0.
        classes.performItemClick(null, 0, 0);
        StudentListActivity students = start(StudentListActivity.class, shadowOf(host).getNextStartedActivity());
        GridView grid = (GridView) students.findViewById(R.id.student_grid);
        // Class 1 is expected to hold two students once loaded.
        await(() -> grid.getCount() == 2);

        click(host, R.id.create_review);
        CreateReviewActivity create = start(CreateReviewActivity.class, shadowOf(host).getNextStartedActivity());
        // sent before the classes have come, it asks for a class
        click(create, R.id.action_send);
        assertEquals(create.getString(R.string.choose_one_class), ShadowToast.getTextOfLatestToast());
        Spinner classSpinner = (Spinner) create.findViewById(R.id.choose_class);
        Spinner childSpinner = (Spinner) create.findViewById(R.id.choose_child);
        // Once the classes load, the class spinner holds two entries and the child spinner one,
        // before any class has been picked.
        await(() -> classSpinner.getCount() == 2 && childSpinner.getCount() == 1);
        classSpinner.setSelection(1);
        // The selection listener is invoked directly with position 1, the same index set on the
        // spinner just above.
        create.onItemSelected(classSpinner, null, 1, 1);
        // Picking the class loads its children, growing the child spinner to three entries.
        await(() -> childSpinner.getCount() == 3);
        // Index 2 is the child whose review is read back below under childId=2.
        childSpinner.setSelection(2);
        type(create, R.id.review_content, "Ben shared his toys");
        click(create, R.id.action_send);
        closes(create);
        // Reads the first review filed for class 1 and child 2, which must be the one just sent.
        JSONObject review = call("/redroo/review/list.json?classId=1&childId=2").getJSONArray("reviews").getJSONObject(0);
        assertEquals("Ben shared his toys", review.getString("content"));
    }

    @Test
    public void commentOnReviewAndDeleteIt() throws Exception {
        call("/redroo/class/join.json?cid=1");
        // The review is created straight on the server, with its content URL-encoded, so the
        // conversation screen has one to show.
        call("/redroo/review/create.json?classId=1&childId=1&content=Amy+sang");
        ChildConversationActivity conversation = start(ChildConversationActivity.class, new Intent()
                .putExtra("key_class_id", "1").putExtra("key_child_id", "1").putExtra("key_child_name", "Amy"));
        // The pull-to-refresh wrapper holds the actual GridView, which getRefreshableView returns.
        GridView reviews = (GridView) ((PullToRefreshAdapterViewBase<?>) conversation.findViewById(R.id.review_grid)).getRefreshableView();
        await(() -> reviews.getCount() > 0);
        reviews.performItemClick(null, 0, 0);
        ReviewDetailActivity detail = start(ReviewDetailActivity.class, shadowOf(conversation).getNextStartedActivity());
        type(detail, R.id.comment_editor, "Lovely");
        click(detail, R.id.action_post_comment);
        ListView comments = ((PullToRefreshAdapterViewBase<ListView>) detail.findViewById(R.id.comment_list)).getRefreshableView();
        // rows is used instead of getCount because the pull-to-refresh list may carry header or
        // footer views.
        await(() -> rows(comments) == 1);

        // The review id is taken from the extras the conversation screen gave the detail screen.
        String reviewId = detail.getIntent().getStringExtra("key_review_id");
        // DeleteActivity is started by hand with type 9 and the review's server id; the notice
        // test uses type 1 with a notice id.
        DeleteActivity delete = start(DeleteActivity.class, new Intent().putExtra("key_type", 9).putExtra("key_server_id", reviewId));
        click(delete, R.id.action_delete);
        closes(delete);
        // Passes when the id no longer appears anywhere in the serialized review list.
        assertTrue(call("/redroo/review/list.json?classId=1&childId=1").getJSONArray("reviews").toString().indexOf(reviewId) < 0);
    }

    @Test
    public void postNoticeAndDeleteIt() throws Exception {
        call("/redroo/class/join.json?cid=1");
        FragmentActivity host = host(new ClassShareFragment());
        click(host, R.id.create_notice);
        CreateNoticeActivity create = start(CreateNoticeActivity.class, shadowOf(host).getNextStartedActivity());
        Spinner classSpinner = (Spinner) create.findViewById(R.id.choose_class);
        // The class spinner is filled from the server with the one class joined above.
        await(() -> classSpinner.getCount() == 1);
        create.onItemSelected(classSpinner, null, 0, 0);
        // Adding the userId keeps this title apart from other notices in class 1, so notice can
        // find exactly this one.
        type(create, R.id.notice_title, "Trip " + user.userId);
        type(create, R.id.notice_content, "Bring a hat");
        click(create, R.id.action_send);
        closes(create);
        String noticeId = notice("Trip " + user.userId);

        DeleteActivity delete = start(DeleteActivity.class, new Intent().putExtra("key_type", 1).putExtra("key_server_id", noticeId));
        click(delete, R.id.action_delete);
        closes(delete);
        // notice returns null once no share in class 1 carries the title.
        assertEquals(null, notice("Trip " + user.userId));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore decodes the saved photo
    public void createAlbumPostPhotoAndCommentOnIt() throws Exception {
        call("/redroo/class/join.json?cid=1");
        ClassShareActivity share = start(ClassShareActivity.class, new Intent().putExtra("key_class_id", "1").putExtra("key_class_name", "Sunflower"));
        GridView tiles = (GridView) ((PullToRefreshAdapterViewBase<?>) share.findViewById(R.id.class_share_grid)).getRefreshableView();
        await(() -> tiles.getCount() > 0);
        // The first tile, at position 0, is the one that starts CreateAlbumActivity.
        tiles.performItemClick(null, 0, 0);
        CreateAlbumActivity createAlbum = start(CreateAlbumActivity.class, shadowOf(share).getNextStartedActivity());
        type(createAlbum, R.id.album_title, "Picnic " + user.userId);
        type(createAlbum, R.id.album_description, "In the park");
        click(createAlbum, R.id.action_create);
        closes(createAlbum);
        String albumId = null;
        // Scans up to 100 galleries of class 1 for the album's name; albumId stays null when none
        // matches.
        for (JSONObject g : list(call("/redroo/gallery/list.json?cid=1&page=1&rows=100").getJSONArray("galleries"))) {
            if (g.getString("name").equals("Picnic " + user.userId)) albumId = g.getString("id");
        }

        AlbumDetailActivity album = start(AlbumDetailActivity.class, new Intent().putExtra("key_id", albumId));
        click(album, R.id.action_add);
        // The request is kept so its result can later be delivered back to the album with the same
        // intent.
        ShadowActivity.IntentForResult addIntent = shadowOf(album).getNextStartedActivityForResult();
        AddPictureActivity add = start(AddPictureActivity.class, addIntent.intent);
        click(add, R.id.action_image1);
        File photo = File.createTempFile("photo", ".jpg");
        // A one-byte temporary file serves as the chosen photo's content.
        Files.write(photo.toPath(), new byte[] {1});
        // Answers the request the image button started with RESULT_OK and the file's Uri.
        result(add, new Intent().setData(Uri.fromFile(photo)));
        // A second pending request from the same screen is answered with an 8x8 bitmap under the
        // data extra.
        result(add, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        click(add, R.id.action_upload);
        closes(add);
        // Returning RESULT_OK for the album's add request precedes the wait for the grid to hold
        // the one uploaded image.
        shadowOf(album).receiveResult(addIntent.intent, Activity.RESULT_OK, null);
        GridView images = (GridView) album.findViewById(R.id.grid_view);
        await(() -> images.getCount() == 1);

        images.performItemClick(null, 0, 0);
        PicDetailActivity pic = start(PicDetailActivity.class, shadowOf(album).getNextStartedActivity());
        click(pic, R.id.action_comment);
        ShadowActivity.IntentForResult commentIntent = shadowOf(pic).getNextStartedActivityForResult();
        PicCommentSendActivity send = start(PicCommentSendActivity.class, commentIntent.intent);
        type(send, R.id.comment_editor, "So sunny");
        click(send, R.id.action_post_comment);
        closes(send);
        // The detail screen gets RESULT_CANCELED, yet the wait below still expects the posted
        // comment to appear as one row.
        shadowOf(pic).receiveResult(commentIntent.intent, Activity.RESULT_CANCELED, null);
        ListView comments = ((PullToRefreshAdapterViewBase<ListView>) pic.findViewById(R.id.comment_list)).getRefreshableView();
        await(() -> rows(comments) == 1);
    }

    @Test
    public void openNoticeFromClassShares() throws Exception {
        // Creates a type 1 share straight on the server, which the notice screen is later expected
        // to show.
        call("/redroo/classshare/create.json?cid=1&type=1&title=Sports+day&content=Wear+trainers");
        // Fetches the first type 1 share in a one-row page; its time is compared with the detail
        // screen below.
        JSONObject notice = call("/redroo/classshare/list.json?cid=1&type=1&page=1&rows=1").getJSONArray("classshares").getJSONObject(0);
        ClassShareActivity share = start(ClassShareActivity.class, new Intent().putExtra("key_class_id", "1").putExtra("key_class_name", "Sunflower"));
        GridView tiles = (GridView) ((PullToRefreshAdapterViewBase<?>) share.findViewById(R.id.class_share_grid)).getRefreshableView();
        // Waits for the default tiles before switching category, so the grid is loaded when the
        // category click arrives.
        await(() -> tiles.getCount() > 0);
        ((GridView) share.findViewById(R.id.share_category_gridview)).performItemClick(null, 1, 1);
        await(() -> tiles.getCount() > 0);
        tiles.performItemClick(null, 0, 0);
        NoticeDetailActivity detail = start(NoticeDetailActivity.class, shadowOf(share).getNextStartedActivity());
        assertEquals("Sports day", text(detail, R.id.notice_title));
        assertEquals("Wear trainers", text(detail, R.id.notice_content));
        // The author must be the signed-in user, since the create call carried that user's token.
        assertEquals(user.userName, text(detail, R.id.notice_author));
        // Both sides format the same server time with TimeUtils.formatDateTime, so the strings
        // must match exactly.
        assertEquals(TimeUtils.formatDateTime(notice.getLong("time")), text(detail, R.id.notice_time));
    }

    @Test
    public void renameAlbumThenDeleteIt() throws Exception {
        // The gallery is created straight on the server and its id read from the reply.
        String gid = call("/redroo/gallery/create.json?cid=1&name=Zoo&description=Lions").getJSONObject("gallery").getString("id");
        AlbumDetailActivity album = start(AlbumDetailActivity.class, new Intent().putExtra("key_id", gid)
                .putExtra("key_title", "Zoo").putExtra("key_description", "Lions"));
        click(album, R.id.action_edit);
        AlbumEditActivity edit = start(AlbumEditActivity.class, shadowOf(album).getNextStartedActivity());
        type(edit, R.id.album_title, "City zoo");
        click(edit, R.id.action_save);
        closes(edit);
        // Reads only the first gallery, so the renamed album must come first in class 1's list.
        assertEquals("City zoo", call("/redroo/gallery/list.json?cid=1&page=1&rows=100").getJSONArray("galleries").getJSONObject(0).getString("name"));
        await(() -> "City zoo".equals(text(album, R.id.txt_title)));

        click(album, R.id.action_edit);
        // edit opens with the name the screen shows
        assertEquals("City zoo", shadowOf(album).peekNextStartedActivity().getStringExtra("key_title"));
        // start consumes the intent that peekNextStartedActivity only looked at.
        AlbumEditActivity delete = start(AlbumEditActivity.class, shadowOf(album).getNextStartedActivity());
        click(delete, R.id.action_delete);
        closes(delete);
        // Deleting the album from the edit screen must also make the album screen finish itself.
        await(album::isFinishing);
        // Searches the serialized list for the exact id pair, so a match inside another field does
        // not count.
        assertTrue(call("/redroo/gallery/list.json?cid=1&page=1&rows=100").toString().indexOf("\"id\":\"" + gid + "\"") < 0);
    }

    @Test
    public void joinClassByScanningItsQrCode() throws Exception {
        // The class's qrCode value is a URL from which the QR image is read below.
        String qr = call("/redroo/class/detail.json?id=1").getJSONObject("clazz").getString("qrCode");
        // Robolectric's media player plays the scan's beep once it knows the sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        JoinClassActivity join = start(JoinClassActivity.class, new Intent());
        click(join, R.id.action_scan);
        ShadowActivity.IntentForResult scan = shadowOf(join).getNextStartedActivityForResult();
        CaptureActivity capture = start(CaptureActivity.class, scan.intent);
        // The surface callback is invoked directly with the preview view's holder, before the
        // camera field is read further down.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
        // the camera's 640x480 preview frame, greyscale plane first, with the QR image in its middle
        BufferedImage code;
        try (InputStream in = new URL(qr).openStream()) {
            code = ImageIO.read(in);
        }
        // 640*480*3/2 is 460800 bytes: 307200 greyscale bytes, one per pixel, then 153600 colour
        // bytes; filling with 255 makes the greyscale plane all white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            // The image lands at column 220, row 140, so pixel (0,0) goes to index 140*640+220 =
            // 89820; casting getRGB to byte keeps its lowest 8 bits, the blue channel. It stays in
            // the greyscale plane only while the image is at most 420 wide and 340 high.
            for (int x = 0; x < code.getWidth(); x++) frame[(y + 140) * 640 + x + 220] = (byte) code.getRGB(x, y);
        }
        // The Camera instance lives in a field of the CameraManager singleton, read here by
        // reflection so its shadow can be reached.
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        // The shadow hands the frame to whatever preview callback the capture screen registered.
        shadowOf(camera).invokePreviewCallback(frame);
        await(() -> capture.findViewById(R.id.result_view).getVisibility() == View.VISIBLE);
        click(capture, R.id.action_ok);
        closes(capture);
        // The capture screen's result code and intent are forwarded by hand to the join screen's
        // scan request.
        shadowOf(join).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // The class name appears once the scanned code has been resolved to class 1.
        await(() -> "Sunflower Class".equals(text(join, R.id.class_name)));
    }

    @Test
    public void createClassJoinOneByIdAndOpenItsDetail() throws Exception {
        FragmentActivity host = host(new ClassListFragment());
        click(host, R.id.action_create_class);
        CreateClassActivity create = start(CreateClassActivity.class, shadowOf(host).getNextStartedActivity());
        type(create, R.id.class_name, "Tulips");
        click(create, R.id.action_save);
        closes(create);
        GridView classes = (GridView) host.findViewById(R.id.class_grid);
        // The new class must be the only one, so the grid holds one tile.
        await(() -> classes.getCount() == 1);
        classes.performItemClick(null, 0, 0);
        ClassDetailActivity tulips = start(ClassDetailActivity.class, shadowOf(host).getNextStartedActivity());
        click(tulips, R.id.action_delete);
        // The detail screen finishes itself after deleting the class.
        closes(tulips);
        // deleting the last class empties the grid
        await(() -> classes.getCount() == 0);

        click(host, R.id.action_join_class);
        JoinClassActivity join = start(JoinClassActivity.class, shadowOf(host).getNextStartedActivity());
        type(join, R.id.class_identifier, "1");
        // Join stays disabled after typing an id until the class has been queried.
        assertFalse(join.findViewById(R.id.action_join).isEnabled());
        click(join, R.id.action_query);
        await(() -> "Sunflower Class".equals(((TextView) join.findViewById(R.id.class_name)).getText().toString()));
        click(join, R.id.action_join);
        closes(join);

        await(() -> classes.getCount() == 1);
        classes.performItemClick(null, 0, 0);
        ClassDetailActivity detail = start(ClassDetailActivity.class, shadowOf(host).getNextStartedActivity());
        ListView children = (ListView) detail.findViewById(R.id.child_list);
        // Class 1 is expected to list two children.
        await(() -> children.getCount() == 2);
        assertEquals("Sunflower Class", ((TextView) detail.findViewById(R.id.class_name)).getText().toString());
        // Position 1 is the child named Ben, whose verified flag is polled below.
        children.performItemClick(null, 1, 1);
        // Picks the first option of the dialog the child click opened.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        await(() -> verified("Ben"));
    }

    @Test
    public void createMoveAndDeletePlanEvent() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 9);
        // a minute that the pickers, which start at the clock's time, do not show of themselves
        day.set(Calendar.MINUTE, (day.get(Calendar.MINUTE) + 30) % 60);
        // The day screen opens on the chosen time passed under the time extra.
        DayViewActivity dayView = start(DayViewActivity.class, new Intent().putExtra("time", day.getTimeInMillis()));
        // Clicking an empty slot at that time starts the create screen for a result.
        dayView.onEmptyViewClicked(day);
        ShadowActivity.IntentForResult createIntent = shadowOf(dayView).getNextStartedActivityForResult();
        EventCreateActivity create = start(EventCreateActivity.class, createIntent.intent);
        type(create, R.id.plan_description, "Music lesson");
        click(create, R.id.action_plan_start);
        pickTime(create);
        click(create, R.id.action_plan_end);
        pickTime(create);
        click(create, R.id.action_create);
        closes(create);
        // Returning RESULT_OK to the day screen precedes polling for the new event.
        shadowOf(dayView).receiveResult(createIntent.intent, Activity.RESULT_OK, null);
        // Calendar months start at 0, so one is added; January gives 1.
        int year = day.get(Calendar.YEAR), month = day.get(Calendar.MONTH) + 1;
        // onMonthChange is asked again on each poll until it returns the one created event.
        await(() -> dayView.onMonthChange(year, month).size() == 1);

        WeekViewEvent event = dayView.onMonthChange(year, month).get(0);
        dayView.onEventClick(event, null);
        Intent editIntent = shadowOf(dayView).getNextStartedActivityForResult().intent;
        EventEditActivity edit = start(EventEditActivity.class, editIntent);
        // 3600000 ms is one hour, so the event's start moves one hour later.
        long moved = event.getStartTime().getTimeInMillis() + 3600000L;
        click(edit, R.id.action_plan_start);
        // The start picker's request is answered directly with the moved time, without building a
        // TimePickerActivity.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("key_date", moved));
        click(edit, R.id.action_save);
        closes(edit);
        String plans = "/redroo/plan/list.json?year=" + year + "&month=" + month;
        // The server must store exactly the moved start in milliseconds.
        assertEquals(moved, call(plans).getJSONArray("plans").getJSONObject(0).getLong("start_time"));

        // The saved edit intent is reused to open a second edit screen for the same event.
        EventEditActivity delete = start(EventEditActivity.class, editIntent);
        click(delete, R.id.action_delete);
        closes(delete);
        assertEquals(0, call(plans).getJSONArray("plans").length());
    }

    /** Opens the time picker the screen just started, saves its time and hands the result back. */
    private void pickTime(Activity screen) {
        // Takes the newest pending request, which must be the picker the screen just started.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        TimePickerActivity picker = start(TimePickerActivity.class, pick.intent);
        click(picker, R.id.action_save);
        // saved untouched, the picker gives back the time it was opened on
        assertEquals(pick.intent.getLongExtra("key_date", 0), shadowOf(picker).getResultIntent().getLongExtra("key_date", 1));
        // Passes the picker's own result code and intent back to the screen that asked for it.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits as the app's user would, and fails when the screen never gets there. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // AppTestSupport.waitFor polls the condition; any timeout it applies is its own.
        AppTestSupport.waitFor(done);
        // The condition is checked once more after waiting, so a wait that ends unmet fails the
        // test here.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Answers the screen's next pending request with RESULT_OK and the given data; it needs such a
     * request to exist.
     */
    private static void result(Activity screen, Intent data) {
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    private static int rows(ListView list) {
        // For example, a count of 3 with one header and one footer gives 1 real row.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Waits until the screen closes itself, then destroys it as the system would. */
    private void closes(Activity screen) throws InterruptedException {
        await(screen::isFinishing);
        // Only controllers built by start are found here, so a host activity is never destroyed by
        // this loop.
        for (ActivityController<?> c : screens) {
            if (c.get() == screen) c.pause().stop().destroy();
        }
    }

    private static FragmentActivity host(Fragment fragment) {
        // A bare FragmentActivity is taken through setup, so it is resumed before the fragment is
        // added.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit at once, so the fragment's views exist before the test looks them up.
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its views are ready on
        // return.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static void click(Activity screen, int id) {
        // Throws if the screen has no view with this id.
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, so only listeners on text changes see it.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private JSONObject call(String path) {
        try {
            // Adds the token with & when the path already has a query and ? otherwise:
            // "/x.json?cid=1" becomes "/x.json?cid=1&token=…", "/x.json" becomes
            // "/x.json?token=…".
            return AppTestSupport.call(path + (path.contains("?") ? "&" : "?") + "token=" + user.token);
        } catch (Exception e) {
            // Checked exceptions are wrapped so await lambdas can call this and still fail the
            // test.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the verified flag of the first child of class 1 with this name, or false when no
     * child has it.
     */
    private boolean verified(String child) {
        for (JSONObject c : list(call("/redroo/class/detail.json?id=1").optJSONObject("clazz").optJSONArray("children"))) {
            if (c.optString("name").equals(child)) return c.optInt("verified") == 1;
        }
        return false;
    }

    /**
     * Returns the id of the first type 1 share in class 1 with this title, or null when none has
     * it.
     */
    private String notice(String title) throws Exception {
        for (JSONObject s : list(call("/redroo/classshare/list.json?cid=1&type=1&page=1&rows=100").getJSONArray("classshares"))) {
            if (s.getString("title").equals(title)) return s.getString("id");
        }
        return null;
    }

    /**
     * Reads this teacher's diary rows from the app's content provider and returns the first row's
     * server id, or null when there is no row.
     */
    private String diaryServerId() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Diary.CONTENT_URI,
                new String[] {"d_server_id"}, "d_teacher_id=?", new String[] {user.userId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        // optJSONObject gives null for entries that are not objects, so such entries show up as
        // null items.
        for (int i = 0; i < array.length(); i++) items.add(array.optJSONObject(i));
        return items;
    }
}
