/*
 * Shows a paged pull-to-refresh grid of reviews for one child in one class, fetched 20 rows at a
 * time through a bound message service. The child and class ids and the child name come from the
 * launching intent, and all three are required. Load requests go out through sendBundle, and
 * replies reach handleReviewsResult through the handler. That method appends the rows to the list
 * shared with the adapter, moves the page counter forward, and switches between the empty and
 * error views. Paging state (page, lastPageReached) is shared by the load path, the reply handler
 * and the reload button.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.ReviewAdapter;
import com.melvera.redkangaroo.teacher.api.review.ReviewListRequest;
import com.melvera.redkangaroo.teacher.model.Review;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildConversationActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<GridView> {
    public static final String CLASS_NAME = ChildConversationActivity.class.getCanonicalName();

    /**
     * Message codes registered for this screen; the same array is passed when unbinding.
     */
    private static final int[] messageCodes = { 141, 117, 118 };
    private ServiceConnection serviceConnection = new MessengerConnection(CLASS_NAME, messageCodes);

    private ChildConversationHandler handler;

    private String classId;
    private String childId;
    private String childName;
    private TextView childNameView;

    private PullToRefreshGridView reviewGrid;
    /**
     * The next page to request, starting at 1; it only moves forward when a reply adds at least
     * one review.
     */
    private int page = 1;
    /**
     * Set when a page comes back with fewer than 20 entries; it stops further loads until the
     * reload button resets it.
     */
    private boolean lastPageReached = false;

    private ReviewAdapter adapter;
    /**
     * The same list instance is given to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    final ArrayList<Review> reviews = new ArrayList<Review>();
    private LinearLayout loadingView;
    /**
     * Inflated on the first showLoading call; after that the inflated loadingView is used instead.
     */
    private ViewStub loadingStub;

    private LinearLayout errorView;
    private LinearLayout emptyView;
    private ImageButton reloadButton;
    private Button refreshButton;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_conversation_layout);
        final Intent intent = getIntent();
        // If any of the three extras is missing or empty, the activity finishes and returns before
        // binding or setting up any views.
        if (intent != null) {
            childId = intent.getStringExtra("key_child_id");
            classId = intent.getStringExtra("key_class_id");
            childName = intent.getStringExtra("key_child_name");
        }
        if (classId == null || classId.length() == 0) {
            finish();
            return;
        }
        if (childId == null || childId.length() == 0) {
            finish();
            return;
        }
        if (childName == null || childName.length() == 0) {
            finish();
            return;
        }

        this.handler = new ChildConversationHandler(this);
        this.clientMessenger = new Messenger(handler);
        bindMessageService(serviceConnection);

        childNameView = (TextView) findViewById(R.id.child_name);
        childNameView.setText(childName);
        reviewGrid = (PullToRefreshGridView) findViewById(R.id.review_grid);
        reviewGrid.setOnRefreshListener(this);

        reloadButton = (ImageButton) findViewById(R.id.action_reload_review);
        reloadButton.setOnClickListener(this);
        refreshButton = (Button) findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);
        loadingStub = (ViewStub) findViewById(R.id.loading_stub);
        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        adapter = new ReviewAdapter(this, reviews);
        reviewGrid.setAdapter(adapter);
        reviewGrid.setOnItemClickListener(new ChildConversationItemClickListener(this));

        emptyView = (LinearLayout) findViewById(R.id.review_empty_view);
        errorView = (LinearLayout) findViewById(R.id.review_error_view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(serviceConnection, CLASS_NAME, messageCodes);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_back:
                finish();
                break;
            // Refresh asks for the next page without resetting, so once the last page is reached
            // it only ends the refresh.
            case R.id.action_refresh:
                loadReviews(true);
                break;
            case R.id.action_reload_review:
                // Reload resets paging and clears the list, notifying the adapter first, so page 1
                // replaces the old content instead of being appended to it.
                page = 1;
                lastPageReached = false;
                reviews.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadReviews(true);
                break;
            default:
                break;
        }
    }

    private final void loadReviews(boolean showLoading) {
        // No request is made here. The toast appears only after at least one page has added rows.
        // Example: the first page returns 7 rows, so page becomes 2 and later pulls show the
        // toast; if it returned 0 rows, page stays 1 and nothing is shown.
        if (lastPageReached) {
            if (page > 1) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }
            reviewGrid.onRefreshComplete();
            return;
        }

        showLoading();

        // The token comes from the default shared preferences and is null if never saved.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String token = prefs.getString("key_user_token", null);

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("classId", classId);
        params.put("childId", childId);
        // The page size of 20 must match the count below which handleReviewsResult treats a page
        // as the last one.
        params.put("page", page);
        params.put("rows", 20);

        final ReviewListRequest api = null;
        sendBundle(api.createRequest(showLoading, params));
    }

    private final void handleReviewsResult(Bundle bundle) {
        boolean result = false;
        ArrayList<Review> fetchedReviews = new ArrayList<Review>();
        if (bundle != null) {
            String[] response = bundle.getStringArray("key_received_data");
            // Same reply layout as other requests: status text at index 0 and JSON body at index
            // 1.
            if (response[0].equals("200") && JsonUtils.isValidJson(response[1])) {
                try {
                    JSONObject rootJson = new JSONObject(response[1]);
                    switch (rootJson.getInt("code")) {
                        case 1:
                            // A code of 1 without a "reviews" array still counts as failure.
                            if (rootJson.has("reviews")) {
                                result = true;
                                JSONArray items = rootJson.getJSONArray("reviews");
                                int count = items.length();
                                for (int index = 0; index < count; index++) {
                                    // Entries for which fromJson returns null are skipped, but the
                                    // last-page test uses the raw array length.
                                    Review review = Review.fromJson(items.getJSONObject(index));
                                    if (review != null) {
                                        fetchedReviews.add(review);
                                    }
                                }
                                // Example: 20 entries leaves more pages to load; 13 entries marks
                                // this as the last page.
                                this.lastPageReached = count < 20;
                                break;
                            }
                            result = false;
                            break;
                        case 0:
                            // Code 0 shows a toast in addition to the error view shown below.
                            Toast.makeText(this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                            result = false;
                            break;
                        default:
                            result = false;
                            break;
                    }
                } catch (Exception e) {
                    result = false;
                    Log.e("rk", "can not parse reviews: " + e.getMessage());
                }
            }
        } else {
            result = false;
        }

        // The loading view and the pull indicator are cleared on every outcome, including
        // failures.
        hideLoading();
        reviewGrid.onRefreshComplete();
        // A failed or empty reply leaves page unchanged, so the next load asks for the same page
        // again.
        if (fetchedReviews.size() > 0) {
            page++;
            reviews.addAll(fetchedReviews);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (result) {
            // After the increment, page > 2 means at least two pages have added rows. Example:
            // page 2 returns 5 rows, page becomes 3, and the toast shows. A short first page
            // leaves page at 2, so no toast.
            if (lastPageReached && page > 2) {
                Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
            }

            // The empty view appears only for a successful load with no reviews at all. Any
            // failure shows the error view, even when earlier reviews are still in the grid.
            if (reviews.size() == 0) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
        } else {
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The first call inflates the stub, which makes the view visible; later calls only toggle
     * visibility.
     */
    private final void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else if (loadingStub != null) {
            loadingView = (LinearLayout) loadingStub.inflate();
        }
    }

    /**
     * Before the first inflate there is nothing to hide, so this does nothing.
     */
    private final void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh(final PullToRefreshBase<GridView> refreshView) {
        // A pull loads the next page and relies on the pull indicator instead of the loading view.
        loadReviews(false);
    }

    private static final class ChildConversationHandler extends Handler {
        private final WeakReference<ChildConversationActivity> activityRef;

        public ChildConversationHandler(ChildConversationActivity activity) {
            activityRef = new WeakReference<ChildConversationActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChildConversationActivity activity = activityRef.get();
            if (activity != null) {
                Bundle bundle = msg.getData();
                int requestCode = bundle.getInt("key_request_code");
                switch (msg.what) {
                    // Message 141 starts a load with the loading view, and message 118 with
                    // request code 1204 delivers review results. Any other message type falls
                    // through with no action.
                    case 141:
                        activity.loadReviews(true);
                        break;
                    case 118:
                        Log.d("rk", "handlemesage requestcode =" + requestCode);
                        if (requestCode == 1204) {
                            activity.handleReviewsResult(bundle);
                        }
                        break;
                }
            }
        }
    }
}
