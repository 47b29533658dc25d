package com.melvera.redkangaroo.teacher.activity;

import static com.melvera.redkangaroo.teacher.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.melvera.redkangaroo.teacher.AppTestSupport;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.fragment.ReadingFragment;
import com.melvera.redkangaroo.teacher.messaging.MessageServiceClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs D1-D5 and E1-E10: reading, search, gift cards, apps and crash logs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppTestSupport.server();
        AppTestSupport.signIn("rita");
        AppTestSupport.bindMessageService();
    }

    @After
    public void tearDown() {
        MessageServiceClient.getInstance(app).release();
    }

    @Test
    public void browseACategoryOpenABookAndFavoriteIt() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ReadingFragment.newInstance()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        ((RadioGroup) host.findViewById(R.id.rg_option)).check(R.id.rb_library);
        Intent category = click(host, host.findViewById(R.id.book_category), 0);
        assertEquals("Picture books", category.getStringExtra("key_book_category_name"));

        Activity books = Robolectric.buildActivity(BookCategoryDetailActivity.class, category).setup().get();
        Intent book = click(books, ((PullToRefreshGridView) books.findViewById(R.id.ptr_detail)).getRefreshableView(), 0);
        Activity detail = Robolectric.buildActivity(BookDetailActivity.class, book).setup().get();
        TextView title = detail.findViewById(R.id.book_title);
        waitFor(() -> title.length() > 0);
        assertEquals("The Little Red Hen", title.getText().toString());

        // the favorite is announced (114) and the favorites tab reloads
        AdapterView<?> favorites = ((PullToRefreshGridView) host.findViewById(R.id.ptr_favorite)).getRefreshableView();
        detail.findViewById(R.id.action_favorite).performClick();
        waitFor(() -> favorites.getCount() > 0);
        assertEquals(1, favorites.getCount());
    }

    /** Waits for the grid to fill, clicks an item and returns the screen it starts. */
    private static Intent click(Activity activity, AdapterView<?> grid, int position) throws Exception {
        waitFor(() -> grid.getCount() > position);
        grid.performItemClick(null, position, position);
        return shadowOf(activity).getNextStartedActivity();
    }
}
