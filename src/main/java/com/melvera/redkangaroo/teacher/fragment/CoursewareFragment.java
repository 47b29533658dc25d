/*
 * Runs a tabbed screen whose radio group switches a view flipper between own coursewares,
 * courseware categories, collected coursewares, a material library with audio and video playback,
 * and a teaching-plan page holding a calendar. Each load method shows a loading view, builds a
 * parameter map and hands a request bundle to sendBundle. Replies come back as messages to
 * ResponseHandler. Its message 118 dispatches on key_request_code to a handle method that parses
 * the JSON reply, fills the list behind an adapter and toggles the loading, empty and error views.
 * The detail, collection and material lists keep a page counter and a last-page flag that
 * pull-to-refresh consults. Content-observer and service messages trigger reloads of the
 * own-courseware list, which merges server results with locally stored entries that have no server
 * id.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.adapter.CoursewareCategoryAdapter;
import com.melvera.redkangaroo.teacher.adapter.CoursewareCollectionAdapter;
import com.melvera.redkangaroo.teacher.adapter.CoursewareLibraryAdapter;
import com.melvera.redkangaroo.teacher.adapter.CoursewareListAdapter;
import com.melvera.redkangaroo.teacher.adapter.PlayerGalleryAdapter;
import com.melvera.redkangaroo.teacher.adapter.ResourceAdapter;
import com.melvera.redkangaroo.teacher.adapter.SecondCategoryAdapter;
import com.melvera.redkangaroo.teacher.activity.CoursewareCategoryDetailActivity;
import com.melvera.redkangaroo.teacher.activity.CreateCoursewareActivity;
import com.melvera.redkangaroo.teacher.activity.StoryPreviewActivity;
import com.melvera.redkangaroo.teacher.activity.VideoPlayer;
import com.melvera.redkangaroo.teacher.api.MaterialRequests;
import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.ApiRequest;
import com.melvera.redkangaroo.teacher.QuerySlideCategoriesRequest;
import com.melvera.redkangaroo.teacher.QuerySlidesRequest;
import com.melvera.redkangaroo.teacher.net.request.SlideCategoriesRequest;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Book2;
import com.melvera.redkangaroo.teacher.model.Category;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.monitor.ContentChangeNotifier;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.view.CalendarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, item-click, tab-change and pull-to-refresh listener for many of its views, so
 * each callback switches on the view id to tell which control fired.
 */
public class CoursewareFragment extends MessageFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        PullToRefreshBase.OnRefreshListener<GridView> {

    /**
     * Forwards replies and notifications to the fragment on the thread that created it, which is
     * the thread running onCreate. The fragment is held through a WeakReference so queued messages
     * do not keep a destroyed fragment reachable, and messages arriving after it was collected are
     * ignored.
     */
    private static final class ResponseHandler extends Handler {

        private final WeakReference<CoursewareFragment> activityRef;

        public ResponseHandler(CoursewareFragment activity) {
            super();
            activityRef = new WeakReference<CoursewareFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CoursewareFragment activity;
            if ((activity = activityRef.get()) != null) {
                Bundle bundle = msg.getData();
                // Read for every message type. Messages without this key get 0, which matches none
                // of the request codes tested below.
                int requestCode = bundle.getInt("key_request_code");
                switch (msg.what) {
                // Message 112 reloads the own-courseware list from the server and then the local
                // database.
                case 112:
                    activity.loadMyCoursewares();
                    break;
                // Message 115 resets collection paging and reloads from page 1, because clean is
                // true.
                case 115:
                    activity.loadCollectionPage(true);
                    break;
                // Message 118 carries a server reply, and key_request_code picks the parser. A
                // request code not listed here is dropped without any view change.
                case 118:
                    if (requestCode == 403) {
                        activity.handleMyCoursewaresResult(bundle);
                    } else if (requestCode == 401) {
                        activity.handleCategoriesResult(bundle);
                    } else if (requestCode == 415) {
                        activity.handleSubCategoriesResult(bundle);
                    } else if (requestCode == 404) {
                        activity.handleDetailResult(bundle);
                    } else if (requestCode == 409) {
                        activity.handleCollectionResult(bundle);
                    } else if (requestCode == 1006) {
                        activity.handleStatisticResult(bundle);
                    } else if (requestCode == 1005) {
                        activity.handleMaterialResult(bundle);
                    }
                    break;
                // Message 129 removes one courseware from the own list, then resets detail paging
                // to page 1 and reruns the category-detail chain.
                case 129:
                    String uuid = bundle.getString("key_coursware_uuid", "");
                    String coursewareId = bundle.getString("key_coursware_serverid", "");
                    for (Courseware courseware : activity.myCoursewares) {
                        // An id of "-1" means the entry is matched by its local uuid; any other
                        // id is matched against courseId. When a key is absent, the empty default
                        // is compared instead.
                        if (coursewareId.equals("-1")) {
                            if (courseware.uuid.equals(uuid)) {
                                // Breaking right after remove stops the for-each loop from
                                // advancing over a modified list, which would throw
                                // ConcurrentModificationException. Only the first match is
                                // removed.
                                activity.myCoursewares.remove(courseware);
                                activity.myCoursewareAdapter.notifyDataSetChanged();
                                break;
                            }
                        } else {
                            if (courseware.courseId.equals(coursewareId)) {
                                activity.myCoursewares.remove(courseware);
                                activity.myCoursewareAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    activity.detailPage = 1;
                    activity.loadCoursewareDetail();
                    break;
                // Message 130 reloads both the own list and the category detail from page 1.
                case 130:
                    activity.loadMyCoursewares();
                    activity.detailPage = 1;
                    activity.loadCoursewareDetail();
                    break;
                // Message 141 reloads only the own-courseware list.
                case 141:
                    activity.loadMyCoursewares();
                    break;
                }
            }
        }
    }

    /**
     * Canonical class name, passed with requestCodes when the service connection is built and
     * again when unbinding.
     */
    public static final String TAG = CoursewareFragment.class.getCanonicalName();

    /**
     * Sets no arguments, so getArguments() returns null in onCreate.
     */
    public static final CoursewareFragment newInstance() {
        CoursewareFragment fragment = new CoursewareFragment();
        return fragment;
    }

    // views
    /** options */
    private RadioGroup optionGroup;
    /** category */
    private LinearLayout categoryDetailView;
    private ImageButton detailBackButton;
    private TextView detailTitle;
    /** mine courseware */
    private ImageButton createButton;
    private GridView mineGrid;
    /**
     * Each loading view starts as a ViewStub. The matching loading-view field stays null until the
     * first load inflates the stub.
     */
    private ViewStub mineLoadingStub;
    private LinearLayout mineLoadingView;
    private LinearLayout mineEmptyView;
    private LinearLayout mineErrorView;
    private Button mineRefreshButton;
    private ImageButton reloadButton;
    /** category */
    private GridView categoryGrid;
    private ViewStub categoryLoadingStub;
    private LinearLayout categoryLoadingView;
    private LinearLayout categoryEmptyView;
    private Button categoryRefreshButton;
    /** category detail */
    private PullToRefreshGridView detailRefreshGrid;
    private GridView categoryDetailGrid;
    private ViewStub detailLoadingStub;
    private LinearLayout detailLoadingView;
    private LinearLayout detailErrorView;
    private LinearLayout detailEmptyView;
    private Button detailRefreshButton;
    /** collection */
    private PullToRefreshGridView collectionRefreshGrid;
    private ViewStub collectionLoadingStub;
    private LinearLayout collectionLoadingView;
    private LinearLayout collectionErrorView;
    private LinearLayout collectionEmptyView;
    private Button collectionRefreshButton;
    /**
     * Child indices 0 to 4 follow the radio options in onCheckedChanged: mine, category,
     * collection, material library, teaching plan.
     */
    private ViewFlipper contentFlipper;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * Application context kept for resources and for the content resolver, so onDestroy
     * unregisters the observer through the same resolver it was registered with.
     */
    private Context appContext;
    /**
     * Format string filled in handleStatisticResult with five values in this order: total, story,
     * image, video, audio.
     */
    private String materialStatisticFormat;
    /**
     * One player is shared by all audio items. onDestroy and the material back button release it
     * and set it to null, and the next audio tap recreates it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * URL of the audio last started. A tap on the same URL toggles pause and resume instead of
     * reloading, and null makes the next tap load afresh.
     */
    private String currentAudioPath;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves nothing beyond the superclass state. After recreation the lists, page counters and
        // loaded flags start from their initial values.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Fragment arguments can be saved here if necessary
        }
        // Fragment ui is not ready
        if (savedInstanceState != null) {
            // Restore the state of this Fragment if necessary
        }
        // Initialize
        responseHandler = new ResponseHandler(this);
        // The messenger wraps responseHandler, so the handler must exist first. serviceConnection
        // is a field already built from TAG and requestCodes when the fragment was constructed.
        replyMessenger = new Messenger(responseHandler);
        bindMessageService(getActivity(), serviceConnection);

        // The observer is built on the same handler, so its notifications run on the handler's
        // thread alongside the service replies.
        coursewareObserver = new ContentChangeNotifier(responseHandler);

        appContext = getActivity().getApplicationContext();
        // notifyForDescendants is true, so a change to any URI under the courseware content URI
        // also notifies. onDestroy unregisters the observer.
        appContext.getContentResolver().registerContentObserver(
                TeacherDbContract.Courseware.CONTENT_URI, true, coursewareObserver);

        materialStatisticFormat = appContext.getResources().getString(R.string.material_statistic);
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
        slideOutAnimation = AnimationUtils
                .loadAnimation(getActivity(), R.anim.slide_out_from_right);
        // A player exists from creation, but later code may release it, so every playback path
        // checks for null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("rk", "CoursewareFragment -> initContentView");
        // The layout root must be a LinearLayout, because the inflated view is cast to one.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.courseware, container, false);

        optionGroup = (RadioGroup) view.findViewById(R.id.rg_option);
        // The default option is checked before the listener is attached, so no onCheckedChanged
        // fires here and nothing is loaded by this call. myCoursewareLoaded stays false until that
        // option fires the listener.
        optionGroup.check(R.id.rb_my_courseware);
        optionGroup.setOnCheckedChangeListener(this);

        contentFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);

        categoryDetailView = (LinearLayout) view.findViewById(R.id.category_detail);

        detailBackButton = (ImageButton) view.findViewById(R.id.action_detail_back);
        detailBackButton.setOnClickListener(this);

        detailTitle = (TextView) view.findViewById(R.id.detail_title);

        createButton = (ImageButton) view.findViewById(R.id.create_courseware);
        createButton.setOnClickListener(this);

        // setup mine tab
        myCoursewareAdapter = new CoursewareListAdapter(getActivity(), myCoursewares);
        // Every adapter is built over one of the fragment's final list fields. Handlers therefore
        // update content by mutating those lists and calling notifyDataSetChanged, never by
        // assigning new lists.
        mineGrid = (GridView) view.findViewById(R.id.gv_mine);
        mineGrid.setAdapter(myCoursewareAdapter);
        // Both flags are false, so image loading keeps running while the grid scrolls or flings.
        mineGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        mineGrid.setOnItemClickListener(this);
        mineLoadingStub = (ViewStub) view.findViewById(R.id.mine_loading_stub);
        mineEmptyView = (LinearLayout) view.findViewById(R.id.mine_empty_view);
        mineErrorView = (LinearLayout) view.findViewById(R.id.mine_error_view);
        mineRefreshButton = (Button) view.findViewById(R.id.action_refresh_mine);
        mineRefreshButton.setOnClickListener(this);

        reloadButton = (ImageButton) view.findViewById(R.id.action_reload);
        // The reload button and the mine refresh button both call loadMyCoursewares.
        reloadButton.setOnClickListener(this);

        // setup category tab
        categoryAdapter = new CoursewareCategoryAdapter(getActivity(), categories);
        categoryGrid = (GridView) view.findViewById(R.id.courseware_category);
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        categoryGrid.setOnItemClickListener(this);
        categoryLoadingStub = (ViewStub) view.findViewById(R.id.category_loading_stub);
        categoryEmptyView = (LinearLayout) view.findViewById(R.id.category_empty_view);
        categoryRefreshButton = (Button) view.findViewById(R.id.action_refresh_category);
        categoryRefreshButton.setOnClickListener(this);

        // setup category detail
        detailAdapter = new CoursewareLibraryAdapter(getActivity(), detailCoursewares);

        // The pull-to-refresh wrapper owns the gesture. The adapter and item clicks go on its
        // inner GridView, obtained from getRefreshableView.
        detailRefreshGrid = (PullToRefreshGridView) view
                .findViewById(R.id.gv_courseware_detail);
        detailRefreshGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, false));
        // Pulling this grid loads the next detail page, not page 1.
        detailRefreshGrid.setOnRefreshListener(this);
        GridView actualListView = detailRefreshGrid.getRefreshableView();
        actualListView.setAdapter(detailAdapter);
        // Item clicks on this grid go to SelectItemListener, so onItemClick never receives them.
        actualListView.setOnItemClickListener(new SelectItemListener(this));

        detailLoadingStub = (ViewStub) view.findViewById(R.id.detail_loading_stub);
        detailErrorView = (LinearLayout) view.findViewById(R.id.detail_error_view);
        detailEmptyView = (LinearLayout) view.findViewById(R.id.detail_empty_view);

        detailRefreshButton = (Button) view.findViewById(R.id.action_refresh_detail);
        detailRefreshButton.setOnClickListener(this);

        // setup collection tab
        collectionAdapter = new CoursewareCollectionAdapter(getActivity(),
                collections);
        collectionRefreshGrid = (PullToRefreshGridView) view
                .findViewById(R.id.gv_collection_courseware);
        collectionRefreshGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, false));
        collectionRefreshGrid.setOnRefreshListener(this);
        // actualListView is reused here for the collection grid's inner view.
        actualListView = collectionRefreshGrid.getRefreshableView();
        actualListView.setAdapter(collectionAdapter);
        actualListView.setOnItemClickListener(new SelectDetailListener(this));

        collectionLoadingStub = (ViewStub) view.findViewById(R.id.collection_loading_stub);
        collectionErrorView = (LinearLayout) view.findViewById(R.id.collection_error_view);
        collectionEmptyView = (LinearLayout) view.findViewById(R.id.collection_empty_view);

        collectionRefreshButton = (Button) view.findViewById(R.id.action_collection_refresh);
        collectionRefreshButton.setOnClickListener(this);

        categoryDetailGrid = (GridView) view.findViewById(R.id.category_gridview);
        // Backs the sub-category filter. After a successful reply its first entry is the synthetic
        // all-categories item added by handleSubCategoriesResult.
        categoryFilterAdapter = new SecondCategoryAdapter(getActivity(), subCategories);
        categoryDetailGrid.setAdapter(categoryFilterAdapter);
        categoryDetailGrid.setOnItemClickListener(new ChapterItemClickListener(this));
        
        materialStatisticText = (TextView) view.findViewById(R.id.material_statistic);
        materialRefreshGrid = (PullToRefreshGridView) view.findViewById(R.id.gv_material_library);
        materialLoadingStub = (ViewStub) view.findViewById(R.id.material_loading_stub);
        materialDetailView = (LinearLayout) view.findViewById(R.id.material_detail);
        materialBackButton = (ImageButton) view.findViewById(R.id.action_material_back);
        materialBackButton.setOnClickListener(this);
        materialTitle = (TextView) view.findViewById(R.id.material_title);
        imageGallery = (Gallery) view.findViewById(R.id.image_gallery);
        imagePreviewAdapter = new PlayerGalleryAdapter(getActivity(), imageUrls);
        imageGallery.setAdapter(imagePreviewAdapter);
        // The gallery, the audio list and the video list share onItemClick, which tells them apart
        // by the parent's id.
        imageGallery.setOnItemClickListener(this);

        audioListView = (ListView) view.findViewById(R.id.audio_list);
        // audioNames feeds the visible rows. audioPaths at the same index holds the URL that
        // onItemClick plays, so both lists must stay the same length and order.
        audioListAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, audioNames);
        audioListView.setAdapter(audioListAdapter);
        audioListView.setOnItemClickListener(this);

        videoListView = (ListView) view.findViewById(R.id.video_list);
        videoListAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, videoNames);
        videoListView.setAdapter(videoListAdapter);
        videoListView.setOnItemClickListener(this);

        materialErrorView = (LinearLayout) view.findViewById(R.id.material_error_view);
        materialRefreshButton = (Button) view.findViewById(R.id.action_material_refresh);
        materialRefreshButton.setOnClickListener(this);

        materialAdapter = new ResourceAdapter(getActivity(), materials);
        materialRefreshGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        materialRefreshGrid.setOnRefreshListener(this);
        GridView materialList = materialRefreshGrid.getRefreshableView();
        materialList.setAdapter(materialAdapter);
        // Material grid clicks go to ResourceOpenListener, not to onItemClick.
        materialList.setOnItemClickListener(new ResourceOpenListener(this));
        
        // Year-month-day pattern used to parse the calendar's start value.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        calendarView = (CalendarView) view.findViewById(R.id.calendar);
        calendarView.setSelectMore(false);
        calendarLeftButton = (ImageButton) view.findViewById(R.id.calendarLeft);
        calendarCenterText = (TextView) view.findViewById(R.id.calendarCenter);
        calendarRightButton = (ImageButton) view.findViewById(R.id.calendarRight);
        try {
            // A fixed start date is parsed and handed to the calendar. A ParseException is only
            // printed, and the calendar is then not given data by this call.
            Date date = dateFormat.parse("2015-01-01");
            calendarView.setCalendarData(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Splits the calendar's year-month string on '-' and shows it with the Chinese year and
        // month characters. For example, "A-B" becomes "A年B月". At least two parts are required, or
        // reading ds[1] throws.
        String[] ds = calendarView.getYearAndmonth().split("-");
        calendarCenterText.setText(ds[0] + "年" + ds[1] + "月");
        // The arrows step the calendar month through their own listener objects, which receive
        // this fragment.
        calendarLeftButton.setOnClickListener(new PrevMonthClickListener(this));
        calendarRightButton.setOnClickListener(new NextMonthClickListener(this));
        calendarView.setOnItemClickListener(new CalendarItemClickListener(this));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds with the same connection, TAG and requestCodes that describe this fragment's
        // registration.
        unbindMessageService(getActivity(), serviceConnection, TAG, requestCodes);
        appContext.getContentResolver().unregisterContentObserver(coursewareObserver);
        // The player may already be null because the material back button released it.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.create_courseware:
            // Opens CreateCoursewareActivity through an explicit class, so the ACTION_VIEW action
            // and category do not select the target.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(getActivity(), CreateCoursewareActivity.class);
            startActivity(intent);
            break;
        case R.id.action_refresh_detail:
            // Retries the whole detail chain from the sub-category query, keeping the current
            // detailPage.
            loadCoursewareDetail();
            break;
        case R.id.action_reload:
            loadMyCoursewares();
            break;
        case R.id.action_refresh_mine:
            loadMyCoursewares();
            break;
        case R.id.action_refresh_category:
            loadCategories();
            break;
        case R.id.action_detail_back:
            // The guard skips the slide-out animation when the detail panel is already gone.
            if (categoryDetailView != null && categoryDetailView.getVisibility() != View.GONE) {
                categoryDetailView.startAnimation(slideOutAnimation);
                categoryDetailView.setVisibility(View.GONE);
            }
            break;
        case R.id.action_collection_refresh:
            // The collection retry keeps the current page and items, because clean is false.
            loadCollectionPage(false);
            break;
        case R.id.action_material_back:
            // Leaving the material detail stops and releases the audio. Clearing currentAudioPath
            // sends the next audio tap through the load branch, which recreates the player.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            currentAudioPath = null;
            if (materialDetailView != null && materialDetailView.getVisibility() != View.GONE) {
                materialDetailView.startAnimation(slideOutAnimation);
                materialDetailView.setVisibility(View.GONE);
            }
            break;
        case R.id.action_material_refresh:
            // The material retry requests the statistics and the current material page again.
            loadMaterialLibrary();
            break;
        }
    }

    /** RadioGroup.OnCheckedChangeListener */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.rb_my_courseware:
            // The own tab loads only on its first selection; later refreshes come from handler
            // messages or buttons. Entering the tab also clears every selected flag set by item
            // taps, and the adapter is notified only if a flag actually changed.
            contentFlipper.setDisplayedChild(0);
            if (!myCoursewareLoaded) {
                loadMyCoursewares();
                myCoursewareLoaded = true;
            }
            boolean changed = false;
            for (Courseware courseware : myCoursewares) {
                if (courseware.selected) {
                    courseware.selected = false;
                    changed = true;
                }
            }
            if (changed) {
                myCoursewareAdapter.notifyDataSetChanged();
            }
            break;
        case R.id.rb_courseware_category:
            contentFlipper.setDisplayedChild(1);
            // Categories are requested again every time this tab is shown.
            loadCategories();
            break;
        case R.id.rb_collection_courseware:
            contentFlipper.setDisplayedChild(2);
            // collectionLoaded is also set to false by loadCollectionPage(true). After such a
            // reset, the next visit to this tab requests another page.
            if (!collectionLoaded) {
                loadCollectionPage(false);
                collectionLoaded = true;
            }
            changed = false;
            for (Courseware courseware : collections) {
                if (courseware.selected) {
                    courseware.selected = false;
                    changed = true;
                }
            }
            if (changed) {
                collectionAdapter.notifyDataSetChanged();
            }
            break;
        case R.id.rb_material_library:
            contentFlipper.setDisplayedChild(3);
            // The material library loads only on the first visit to this tab.
            if (!materialLoaded){
                loadMaterialLibrary();
                materialLoaded = true;
            }
            break;
        case R.id.rb_teaching_plan:
            // The teaching-plan page just becomes visible. Its calendar was set up in createView.
            contentFlipper.setDisplayedChild(4);
            break;
        }
    }

    /** AdapterView.OnItemClickListener */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.gv_mine:
            // Marks the tapped item as selected. Earlier selections stay set until the tab is
            // entered again.
            Courseware courseware = myCoursewares.get(position);
            if (courseware != null) {
                courseware.selected = true;
            }
            if (myCoursewareAdapter != null) {
                myCoursewareAdapter.notifyDataSetChanged();
            }
            break;
        case R.id.courseware_category:
            // Category taps open CoursewareCategoryDetailActivity with the category id and name as
            // extras. They do not open the category-detail panel inside this fragment.
            Category category = categories.get(position);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(getActivity(), CoursewareCategoryDetailActivity.class);
            intent.putExtra("key_courseware_category_id", category.categoryId);
            intent.putExtra("key_courseware_category_name", category.name);
            startActivity(intent);
            break;
        case R.id.image_gallery:
              intent = new Intent(Intent.ACTION_VIEW);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.setClass(getActivity(), StoryPreviewActivity.class);
              // The preview opens at the tapped index over the whole imageUrls list.
              intent.putExtra("key_index", position);
              intent.putStringArrayListExtra("key_preview_images", imageUrls);
              getActivity().startActivity(intent);
             break;
        case R.id.audio_list:
            // For the same URL, a tap toggles pause and resume, but only after the load task has
            // FINISHED. A tap while the track is still preparing does nothing. Example: a tap on A
            // starts loading, a second tap on A during prepare is ignored, and a tap after A plays
            // pauses it.
            String audioUrl = audioPaths.get(position);
            if (currentAudioPath != null && currentAudioPath.equals(audioUrl)) {
                // audioPlayTask is non-null here, because it is assigned in the same branch that
                // sets currentAudioPath.
                if (mediaPlayer != null && audioPlayTask.getStatus() == AsyncTask.Status.FINISHED) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                    }
                }
            }else{
                // The player must exist before the task is constructed, because AudioPlayTask
                // captures mediaPlayer in its constructor. Reversing these steps after a release
                // would hand the task a null player.
                if(mediaPlayer==null){
                    mediaPlayer=new  MediaPlayer(); 
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }else{
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                }

                audioPlayTask = new AudioPlayTask(audioUrl);
                audioPlayTask.execute();
                // Set right after execute, so the next tap on this URL takes the toggle branch
                // even while the track is loading.
                currentAudioPath = audioUrl;
            }
            break;
        case R.id.video_list:
            // Audio is paused rather than stopped before video opens, so tapping the same audio
            // URL later resumes it.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            String videoUrl = videoPaths.get(position);
            // Only URLs starting with "http" open VideoPlayer, which receives the URL as the "uri"
            // extra. Other entries are ignored.
            if (videoUrl.startsWith("http")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(getActivity(), VideoPlayer.class);
                Uri uri = Uri.parse(videoUrl);
                Log.d("rk","video ="+uri);
                intent.setClass(getActivity(), VideoPlayer.class);
                Bundle bundle = new Bundle();
                bundle.putString("uri", videoUrl);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
            break;
        default:
            break;
        }
    }

    /** PullToRefreshBase.OnRefreshListener<GridView> */
    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pulling loads the next page of that grid. On a last page no request is sent, so
        // onRefreshComplete is called here to stop the indicator; otherwise the result handler
        // calls it when the reply arrives.
        switch (refreshView.getId()) {
        case R.id.gv_collection_courseware:
            if (collectionLastPage) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                collectionRefreshGrid.onRefreshComplete();
            } else {
                loadCollectionPage(false);
            }
            break;
        case R.id.gv_material_library:
            if (materialLastPage) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                materialRefreshGrid.onRefreshComplete();
            } else {
                loadMaterialPage();
            }
            break;
        case R.id.gv_courseware_detail:
            if (detailLastPage) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                detailRefreshGrid.onRefreshComplete();
            } else {
                loadDetailPage();
            }
            break;
        }
    }

    /**
     * Shows loading, hides the empty and error views, then requests the server list.
     * handleMyCoursewaresResult continues with LocalCoursewareTask, which hides the loading view.
     * No request is sent when no token is stored.
     */
    private final void loadMyCoursewares() {
        if (mineLoadingView != null) {
            if (mineLoadingView.getVisibility() != View.VISIBLE) {
                mineLoadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mineLoadingStub != null) {
                // A ViewStub can be inflated only once, so the returned layout is kept. Later
                // calls only toggle its visibility.
                mineLoadingView = (LinearLayout) mineLoadingStub.inflate();
            }
        }
        if (mineEmptyView != null && mineEmptyView.getVisibility() != View.GONE) {
            mineEmptyView.setVisibility(View.GONE);
        }
        if (mineErrorView != null && mineErrorView.getVisibility() != View.GONE) {
            mineErrorView.setVisibility(View.GONE);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (token != null) {
            params.put("token", token);
            Bundle bundle = ((Requests.MyCoursewaresRequest) null).build(true, params);
            sendBundle(bundle);
        }
    }

    /**
     * Parses into a local list and copies it into the field only on success, so a failed reply
     * leaves the shown items unchanged. res[0] is a status string and res[1] the body. Success
     * needs "200", valid JSON, code 1 and a slides array; an empty array still counts. Entries
     * that fromJson returns as null are skipped.
     */
    private final void handleMyCoursewaresResult(Bundle data) {
        boolean succeeded = true;
        ArrayList<Courseware> myCoursewares = new ArrayList<Courseware>();
        if (data != null) {
            String[] res = data.getStringArray("key_received_data");
            if (res[0].equals("200") && JsonUtils.isValidJson(res[1])) {
                try {
                    JSONObject json = new JSONObject(res[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("slides")) {
                            JSONArray slides = json.getJSONArray("slides");
                            int c = slides.length();
                            for (int i = 0; i < c; i++) {
                                Courseware courseware = Courseware
                                        .fromJson(slides.getJSONObject(i));
                                if (courseware != null) {
                                    myCoursewares.add(courseware);
                                }
                            }
                        } else {
                            succeeded = false;
                        }
                        break;
                    default:
                        succeeded = false;
                    }
                } catch (Exception e) {
                    Log.e("rk", "can not parse courseware: " + e.getMessage());
                    succeeded = false;
                }
            } else {
                succeeded = false;
            }
        } else {
            succeeded = false;
        }
        if (succeeded) {
            // Server items replace the list. The adapter is not notified here, because
            // LocalCoursewareTask appends the local entries and notifies it when done.
            this.myCoursewares.clear();
            if (myCoursewares.size() > 0) {
                this.myCoursewares.addAll(myCoursewares);
            }
            startLocalCoursewareTask();
        } else {
            // On failure the error view is shown and any previously listed items stay in the
            // adapter.
            if (mineLoadingView != null && mineLoadingView.getVisibility() != View.GONE) {
                mineLoadingView.setVisibility(View.GONE);
            }
            if (mineErrorView != null && mineErrorView.getVisibility() != View.VISIBLE) {
                mineErrorView.setVisibility(View.VISIBLE);
            }
            if (mineEmptyView != null && mineEmptyView.getVisibility() != View.GONE) {
                mineEmptyView.setVisibility(View.GONE);
            }
        }
    }

    private final void startLocalCoursewareTask() {
        // Cancelling the previous task stops its onPostExecute from running. An older query
        // therefore cannot append a second copy of the local entries after the list was cleared.
        if (localCoursewareTask != null && !localCoursewareTask.isCancelled()) {
            localCoursewareTask.cancel(true);
        }
        localCoursewareTask = new LocalCoursewareTask(getActivity());
        localCoursewareTask.execute();
    }

    /**
     * Uses the same loading-view pattern. Unlike the own-courseware and material loads, the
     * request is sent whether or not a token is stored.
     */
    private final void loadCategories() {
        if (categoryLoadingView != null) {
            if (categoryLoadingView.getVisibility() != View.VISIBLE) {
                categoryLoadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (categoryLoadingStub != null) {
                categoryLoadingView = (LinearLayout) categoryLoadingStub.inflate();
            }
        }
        if (categoryEmptyView != null && categoryEmptyView.getVisibility() != View.GONE) {
            categoryEmptyView.setVisibility(View.GONE);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        Bundle bundle = SlideCategoriesRequest.create(params);
        sendBundle(bundle);
    }

    private final void handleCategoriesResult(Bundle data) {
        boolean succeeded = true;
        ArrayList<Category> cats = new ArrayList<Category>();
        if (data != null) {
            String[] res = data.getStringArray("key_received_data");
            if (res[0].equals("200") && JsonUtils.isValidJson(res[1])) {
                try {
                    JSONObject json = new JSONObject(res[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("slidecategories")) {
                            JSONArray categories = json.getJSONArray("slidecategories");
                            int c = categories.length();
                            for (int i = 0; i < c; i++) {
                                Category category = Category.fromJson(categories
                                        .getJSONObject(i));
                                if (category != null) {
                                    cats.add(category);
                                }
                            }
                        } else {
                            succeeded = false;
                        }
                        break;
                    default:
                        succeeded = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse courseware category: " + e.getMessage());
                    succeeded = false;
                }
            } else {
                succeeded = false;
            }
        } else {
            succeeded = false;
        }
        // The loading view is hidden on both paths. This tab has no error view, so a failure shows
        // the empty view and leaves the old categories listed.
        if (categoryLoadingView != null && categoryLoadingView.getVisibility() != View.GONE) {
            categoryLoadingView.setVisibility(View.GONE);
        }
        if (succeeded) {
            // Success replaces all categories, even when the array is empty, and hides the empty
            // view.
            categories.clear();
            categories.addAll(cats);
            categoryAdapter.notifyDataSetChanged();
            if (categoryEmptyView != null && categoryEmptyView.getVisibility() != View.GONE) {
                categoryEmptyView.setVisibility(View.GONE);
            }
        } else {
            if (categoryEmptyView != null && categoryEmptyView.getVisibility() != View.VISIBLE) {
                categoryEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * First step of the detail chain: it requests the sub-categories of categoryId, sent as pid.
     * On success, handleSubCategoriesResult calls loadDetailPage to fetch the slides.
     */
    private final void loadCoursewareDetail() {
        if (detailLoadingView != null) {
            if (detailLoadingView.getVisibility() != View.VISIBLE) {
                detailLoadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (detailLoadingStub != null) {
                detailLoadingView = (LinearLayout) detailLoadingStub.inflate();
            }
        }
        if (detailErrorView != null && detailErrorView.getVisibility() != View.GONE) {
            detailErrorView.setVisibility(View.GONE);
        }
        if (detailEmptyView != null && detailEmptyView.getVisibility() != View.GONE) {
            detailEmptyView.setVisibility(View.GONE);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("pid", categoryId);
        Bundle bundle = QuerySlideCategoriesRequest.create(params);
        sendBundle(bundle);
    }

    private final void handleSubCategoriesResult(Bundle data) {
        boolean succeeded = true;
        ArrayList<Category> cats = new ArrayList<Category>();
        if (data != null) {
            String[] res = data.getStringArray("key_received_data");
            if (res[0].equals("200") && JsonUtils.isValidJson(res[1])) {
                try {
                    JSONObject json = new JSONObject(res[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("slidecategories")) {
                            JSONArray categories = json.getJSONArray("slidecategories");
                            int c = categories.length();
                            // A synthetic entry named by R.string.all goes first, so on success
                            // position 0 of the filter stands for all sub-categories. For example,
                            // two server categories give a three-item list.
                            Category category = new Category();
                            category.name = appContext.getResources().getString(R.string.all);
                            cats.add(category);
                            for (int i = 0; i < c; i++) {
                                category = Category.fromJson(categories.getJSONObject(i));
                                if (category != null) {
                                    cats.add(category);
                                }
                            }
                        } else {
                            succeeded = false;
                        }
                        break;
                    default:
                        succeeded = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse second courseware category: " + e.getMessage());
                    succeeded = false;
                }
            } else {
                succeeded = false;
            }
        } else {
            succeeded = false;
        }
        if (detailLoadingView != null && detailLoadingView.getVisibility() != View.GONE) {
            detailLoadingView.setVisibility(View.GONE);
        }
        if (succeeded) {
            subCategories.clear();
            subCategories.addAll(cats);
            categoryFilterAdapter.notifyDataSetChanged();
            // The selection moves to the all entry before the first slide page is requested.
            categoryDetailGrid.setSelection(0);
            loadDetailPage();
        } else {
            // A failed sub-category reply shows the detail error view and requests no slides.
            if (detailErrorView != null && detailErrorView.getVisibility() != View.VISIBLE) {
                detailErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requests page detailPage of 20 slides for categoryId and subCategoryId. Nothing is sent
     * while categoryId is null.
     */
    final void loadDetailPage() {
        if (detailLoadingView != null) {
            if (detailLoadingView.getVisibility() != View.VISIBLE) {
                detailLoadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (detailLoadingStub != null) {
                detailLoadingView = (LinearLayout) detailLoadingStub.inflate();
            }
        }
        if (detailErrorView != null && detailErrorView.getVisibility() != View.GONE) {
            detailErrorView.setVisibility(View.GONE);
        }
        if (detailEmptyView != null && detailEmptyView.getVisibility() != View.GONE) {
            detailEmptyView.setVisibility(View.GONE);
        }
        if (categoryId != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("cid", categoryId);
            params.put("scid", subCategoryId);
            params.put("page", detailPage);
            params.put("rows", 20);
            Bundle bundle = QuerySlidesRequest.create(false, params);
            sendBundle(bundle);
        }
    }

    private final void handleDetailResult(Bundle data) {
        boolean succeeded = true;
        ArrayList<Courseware> coursewares = new ArrayList<Courseware>();
        if (data != null) {
            String[] res = data.getStringArray("key_received_data");
            if (res[0].equals("200") && JsonUtils.isValidJson(res[1])) {
                try {
                    JSONObject json = new JSONObject(res[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("slides")) {
                            JSONArray slides = json.getJSONArray("slides");
                            int c = slides.length();
                            for (int i = 0; i < c; i++) {
                                Courseware courseware = Courseware.fromJson(slides
                                        .getJSONObject(i));
                                if (courseware != null) {
                                    coursewares.add(courseware);
                                }
                            }
                        } else {
                            succeeded = false;
                        }
                        // Fewer than 20 items marks the last page: 20 returned means more may
                        // follow, while 7 returned means last. When the slides key is missing the
                        // count is 0, so the flag is set to true even though the reply failed.
                        detailLastPage = coursewares.size() >= 20 ? false
                                : true;
                        break;
                    default:
                        succeeded = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse courseware detail: " + e.getMessage());
                    succeeded = false;
                }
            } else {
                succeeded = false;
            }
        } else {
            succeeded = false;
        }
        if (detailLoadingView != null && detailLoadingView.getVisibility() != View.GONE) {
            detailLoadingView.setVisibility(View.GONE);
        }
        // Called for every reply, so a pull-to-refresh indicator is stopped on both success and
        // failure.
        detailRefreshGrid.onRefreshComplete();
        if (succeeded) {
            // A non-empty page replaces the shown items rather than appending, then advances
            // detailPage. An empty page leaves both unchanged.
            if (coursewares.size() > 0) {
                detailPage++;
                detailCoursewares.clear();
                detailCoursewares.addAll(coursewares);
                if(detailAdapter!=null){
                    detailAdapter.notifyDataSetChanged();
                }
                // The toast needs detailPage above 2, meaning at least two non-empty pages have
                // loaded. A short first page moves detailPage from 1 to 2 and shows no toast.
                if (detailLastPage && detailPage > 2) {
                    Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            }
            // The empty view depends on the list contents after this reply, so an empty page
            // following earlier items keeps those items shown.
            if (detailCoursewares.size() > 0) {
                if (detailErrorView != null && detailErrorView.getVisibility() != View.GONE) {
                    detailErrorView.setVisibility(View.GONE);
                }
                if (detailEmptyView != null && detailEmptyView.getVisibility() != View.GONE) {
                    detailEmptyView.setVisibility(View.GONE);
                }
            } else {
                if (detailEmptyView != null && detailEmptyView.getVisibility() != View.VISIBLE) {
                    detailEmptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (detailErrorView != null && detailErrorView.getVisibility() != View.VISIBLE) {
                detailErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With clean set, paging restarts at page 1 and the list is emptied. Without it, page
     * collectionPage is requested and handleCollectionResult appends it.
     */
    private final void loadCollectionPage(boolean clean) {
        if (clean) {
            // Clearing the flag lets the next visit to the collection tab trigger a load again.
            collectionLoaded = false;
            collectionPage = 1;
            collectionLastPage = false;
            collections.clear();
            if (collectionAdapter != null) {
                collectionAdapter.notifyDataSetChanged();
            }
        }
        if (collectionLoadingView != null) {
            if (collectionLoadingView.getVisibility() != View.VISIBLE) {
                collectionLoadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (collectionLoadingStub != null) {
                collectionLoadingView = (LinearLayout) collectionLoadingStub.inflate();
            }
        }
        if (collectionErrorView != null && collectionErrorView.getVisibility() != View.GONE) {
            collectionErrorView.setVisibility(View.GONE);
        }
        if (collectionEmptyView != null && collectionEmptyView.getVisibility() != View.GONE) {
            collectionEmptyView.setVisibility(View.GONE);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = preferences.getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("page", collectionPage);
        params.put("rows", 20);
        Bundle bundle = ((Requests.CollectionRequest) null).build(params);
        sendBundle(bundle);
    }

    private final void handleCollectionResult(Bundle data) {
        boolean succeeded = true;
        ArrayList<Courseware> coursewares = new ArrayList<Courseware>();
        if (data != null) {
            String[] res = data.getStringArray("key_received_data");
            if (res[0].equals("200") && JsonUtils.isValidJson(res[1])) {
                try {
                    JSONObject json = new JSONObject(res[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("slides")) {
                            JSONArray slides = json.getJSONArray("slides");
                            int c = slides.length();
                            for (int i = 0; i < c; i++) {
                                Courseware courseware = Courseware.fromJson(slides
                                        .getJSONObject(i));
                                if (courseware != null) {
                                    coursewares.add(courseware);
                                }
                            }
                        } else {
                            succeeded = false;
                        }
                        // Same last-page rule as the detail list: fewer than 20 items, or a
                        // missing slides array, sets the flag.
                        collectionLastPage = coursewares.size() >= 20 ? false
                                : true;
                        break;
                    default:
                        succeeded = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse courseware collection: " + e.getMessage());
                    succeeded = false;
                }
            } else {
                succeeded = false;
            }
        } else {
            succeeded = false;
        }
        if (collectionLoadingView != null && collectionLoadingView.getVisibility() != View.GONE) {
            collectionLoadingView.setVisibility(View.GONE);
        }
        collectionRefreshGrid.onRefreshComplete();
        if (succeeded) {
            if (coursewares.size() > 0) {
                collectionPage++;
                // Collection pages are appended across requests, unlike the category detail, which
                // replaces its items.
                collections.addAll(coursewares);
                if(collectionAdapter!=null){
                    collectionAdapter.notifyDataSetChanged();
                }
                if (collectionLastPage && collectionPage > 2) {
                    Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            }
            // Success with no items at all shows the empty view. Any items show the grid, and the
            // error view is hidden in both cases.
            if (collections.size() > 0) {
                if (collectionEmptyView != null && collectionEmptyView.getVisibility() != View.GONE) {
                    collectionEmptyView.setVisibility(View.GONE);
                }
                if (collectionErrorView != null && collectionErrorView.getVisibility() != View.GONE) {
                    collectionErrorView.setVisibility(View.GONE);
                }
            } else {
                if (collectionEmptyView != null && collectionEmptyView.getVisibility() != View.VISIBLE) {
                    collectionEmptyView.setVisibility(View.VISIBLE);
                }
                if (collectionErrorView != null && collectionErrorView.getVisibility() != View.GONE) {
                    collectionErrorView.setVisibility(View.GONE);
                }
            }
        } else {
            // On failure the error view replaces the empty view. Items already loaded remain in
            // the adapter.
            if (collectionEmptyView != null && collectionEmptyView.getVisibility() != View.GONE) {
                collectionEmptyView.setVisibility(View.GONE);
            }
            if (collectionErrorView != null && collectionErrorView.getVisibility() != View.VISIBLE) {
                collectionErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 加载素材库
     */
    private final void loadMaterialLibrary(){
        // Sends two requests, the statistics and the current material page. Both replies hide the
        // same loading view, so it disappears when the first reply arrives. Without a stored token
        // neither request is sent.
        if (materialErrorView != null && materialErrorView.getVisibility() != View.GONE) {
            materialErrorView.setVisibility(View.GONE);
        }
        if (materialLoadingView != null) {
            if (materialLoadingView.getVisibility() != View.VISIBLE) {
                materialLoadingView.setVisibility(View.VISIBLE);
            }
        } else {
            if (materialLoadingStub != null) {
                materialLoadingView = (LinearLayout) materialLoadingStub.inflate();
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = preferences.getString("key_user_token", null);
        if (token!=null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            Bundle bundle = MaterialRequests.StatisticRequest.build(params);
            sendBundle(bundle);
            
            loadMaterialPage();
        }
    }

    private final void handleStatisticResult(Bundle data){
        boolean succeeded = true;
        // The counts default to 0 and are filled only by a code-1 reply.
        int storyCount=0,imageCount=0,videoCount=0,audioCount=0,totalCount=0;
        if (data != null) {
            String[] res = data.getStringArray("key_received_data");
            if (res[0].equals("200") && JsonUtils.isValidJson(res[1])) {
                try {
                    JSONObject json = new JSONObject(res[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        storyCount=json.getInt("storycounts");
                        imageCount=json.getInt("imagecounts");
                        audioCount=json.getInt("audiocounts");
                        videoCount=json.getInt("videocounts");
                        // The total is the sum of the four counts. For example, 3 stories, 4
                        // images, 1 audio and 2 videos give 10.
                        totalCount=storyCount+imageCount+audioCount+videoCount;
                        break;
                    default:
                        succeeded = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse material statistic: " + e.getMessage());
                    succeeded = false;
                }
            } else {
                succeeded = false;
            }
        } else {
            succeeded = false;
        }
        // The statistic reply is the only one that drives the material error view. The material
        // page reply never touches it.
        if (materialLoadingView != null && materialLoadingView.getVisibility() != View.GONE) {
            materialLoadingView.setVisibility(View.GONE);
        }
        if (succeeded) {
            // Arguments follow the format's order: total, story, image, video, audio. Here video
            // is passed before audio, although audio was read first.
            materialStatisticText.setText(String.format(materialStatisticFormat,totalCount, storyCount,imageCount,videoCount,audioCount));

            if (materialErrorView != null && materialErrorView.getVisibility() != View.GONE) {
                materialErrorView.setVisibility(View.GONE);
            }
        } else {
            if (materialErrorView != null && materialErrorView.getVisibility() != View.VISIBLE) {
                materialErrorView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Requests page materialPage of 20 resources. It serves both the first load and
     * pull-to-refresh for the following pages.
     */
    private final void loadMaterialPage(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = preferences.getString("key_user_token", null);
        if (token != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("page", materialPage);
            params.put("rows", 20);
            Bundle bundle = ApiRequest.searchResources(params);
            sendBundle(bundle);
        }
    }
    
    private final void handleMaterialResult(Bundle data){
        boolean succeeded = true;
        ArrayList<Book2> books = new ArrayList<Book2>();
        if (data != null) {
            String[] res = data.getStringArray("key_received_data");
            if (res[0].equals("200") && JsonUtils.isValidJson(res[1])) {
                try {
                    JSONObject json = new JSONObject(res[1]);
                    switch (json.getInt("code")) {
                    case 1:
                        if (json.has("resources")) {
                            JSONArray resources = json.getJSONArray("resources");
                            int c = resources.length();
                            for (int i = 0; i < c; i++) {
                                Book2 book = Book2.fromJson(resources.getJSONObject(i));
                                if (book != null) {
                                    books.add(book);
                                }
                            }
                        } else {
                            succeeded = false;
                        }
                        // Same last-page rule: fewer than 20 resources, or a missing resources
                        // array, marks the last page.
                        materialLastPage = books.size() >= 20 ? false
                                : true;
                        break;
                    default:
                        succeeded = false;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse stroies: " + e.getMessage());
                    succeeded = false;
                }
            } else {
                succeeded = false;
            }
        } else {
            succeeded = false;
        }
        if (materialLoadingView != null && materialLoadingView.getVisibility() != View.GONE) {
            materialLoadingView.setVisibility(View.GONE);
        }
        materialRefreshGrid.onRefreshComplete();
        // Only a successful, non-empty page is appended and advances materialPage. A failed page
        // changes nothing except the loading view and the refresh indicator.
        if (succeeded&&books.size() > 0) {
            materialPage++;
            materials.addAll(books);
            if(materialAdapter!=null){
                materialAdapter.notifyDataSetChanged();
            }
            if (materialLastPage && materialPage > 2) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Parent category for the detail chain, sent as pid and then as cid. loadDetailPage sends
     * nothing while it is null.
     */
    private String categoryId = null;
    /**
     * Sent as scid with every detail page request, including when it is null.
     */
    String subCategoryId = null;
    SimpleDateFormat dateFormat;
    private CoursewareListAdapter myCoursewareAdapter;
    private LocalCoursewareTask localCoursewareTask;
    private CoursewareCategoryAdapter categoryAdapter;
    SecondCategoryAdapter categoryFilterAdapter;
    CoursewareLibraryAdapter detailAdapter;
    CoursewareCollectionAdapter collectionAdapter;

    private TextView materialStatisticText;
    private PullToRefreshGridView materialRefreshGrid;
    private ViewStub materialLoadingStub;
    private LinearLayout materialLoadingView;
    private LinearLayout materialDetailView;
    private ImageButton materialBackButton;
    private TextView materialTitle;
    public Gallery imageGallery;
    private ListView audioListView;
    private ListView videoListView;
    private LinearLayout materialErrorView;
    private Button materialRefreshButton;
    private ResourceAdapter materialAdapter;
    
    private PlayerGalleryAdapter imagePreviewAdapter;
    private ArrayAdapter<String> audioListAdapter;
    private ArrayAdapter<String> videoListAdapter;
    
    CalendarView calendarView;
    TextView calendarCenterText;
    private ImageButton calendarLeftButton;
    private ImageButton calendarRightButton;
    /**
     * Non-null whenever currentAudioPath is non-null, because both are set in the same branch of
     * onItemClick. The same-URL branch relies on this when it reads the task's status.
     */
    private AudioPlayTask audioPlayTask;
    
    /**
     * Prepares and starts one audio URL on a background thread with prepare(), which blocks until
     * the source is ready. Any exception during setup makes it return false. A URL not starting
     * with "http" is skipped and still reports true.
     */
    private final class AudioPlayTask extends AsyncTask<Void, Integer, Boolean> {
        private final String url;
        private final MediaPlayer player;

        public AudioPlayTask(String url) {
            this.url = url;
            // Captures the player current at construction, so a later release or replacement of
            // mediaPlayer does not change which player this task drives.
            this.player = mediaPlayer;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (url.startsWith("http")) {
                try {
                    // a stopped or finished player must be reset before a new data source
                    player.reset();
                    player.setDataSource(url);
                    player.prepare();
                    player.start();
                } catch (IllegalArgumentException e) {
                    return false;
                } catch (SecurityException e) {
                    return false;
                } catch (IllegalStateException e) {
                    return false;
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean preapred) {
            onAudioPrepared(preapred);
        }

        protected void onAudioPrepared(Boolean preapred) {
            // Clears currentAudioPath only if it still names this task's URL, so a failed older
            // task cannot undo a newer selection. Clearing it lets the next tap on the URL retry
            // the load.
            if (!preapred && url.equals(currentAudioPath)) {
                currentAudioPath = null;
            }
        }
    }

    /**
     * Queries the content provider off the main thread for coursewares whose server id is "-1" and
     * whose author is the current user, newest first. It then appends them after the server items
     * on the main thread.
     */
    private final class LocalCoursewareTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        /**
         * Filled in doInBackground and read only in onPostExecute, which runs after the background
         * work has finished.
         */
        private final ArrayList<Courseware> localCoursewares = new ArrayList<Courseware>();

        public LocalCoursewareTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return queryLocalCoursewares();
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            updateLocalCoursewareList(succeeded);
        }

        protected Boolean queryLocalCoursewares() {
            // Without a current user nothing is queried and the task still reports success, so the
            // list keeps only the server items.
            UserAccount account = RedKangaroo.getInstance().getCurrentUser();
            if (account != null) {
                Cursor cursor = context.getContentResolver().query(TeacherDbContract.Courseware.CONTENT_URI,
                        TeacherDbContract.Courseware.DEFAULT_PROJECTION,
                        "c_server_id=? AND c_author_id=?",
                        new String[] { "-1", account.userId },
                        "c_create_time DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Courseware courseware = Courseware.fromCursor(cursor);
                        if (courseware != null) {
                            localCoursewares.add(courseware);
                        }
                    }
                    // The cursor is closed once all rows are read. Courseware objects are built
                    // from it before closing, so nothing reads the cursor afterwards.
                    cursor.close();
                }
            }
            // Returns true on every path that completes, so onPostExecute always takes the success
            // branch unless the query throws.
            return true;
        }

        protected void updateLocalCoursewareList(Boolean succeeded) {
            // This hides the loading view that loadMyCoursewares showed, which ends the own-list
            // load.
            if (mineLoadingView != null && mineLoadingView.getVisibility() != View.GONE) {
                mineLoadingView.setVisibility(View.GONE);
            }
            if (succeeded) {
                if (localCoursewares.size() > 0) {
                    myCoursewares.addAll(localCoursewares);
                }
                if(myCoursewareAdapter!=null){
                    myCoursewareAdapter.notifyDataSetChanged();
                }
            }
            // The empty view depends on the combined list of server and local items. The error
            // view is hidden in both cases.
            if (myCoursewares.size() == 0) {
                if (mineEmptyView != null && mineEmptyView.getVisibility() != View.VISIBLE) {
                    mineEmptyView.setVisibility(View.VISIBLE);
                }
                if (mineErrorView != null && mineErrorView.getVisibility() != View.GONE) {
                    mineErrorView.setVisibility(View.GONE);
                }
            } else {
                if (mineErrorView != null && mineErrorView.getVisibility() != View.GONE) {
                    mineErrorView.setVisibility(View.GONE);
                }
                if (mineEmptyView != null && mineEmptyView.getVisibility() != View.GONE) {
                    mineEmptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Created in onCreate. The reply messenger and the content observer are both built on it.
     */
    private ResponseHandler responseHandler;
    private ContentChangeNotifier coursewareObserver;
    // message types this fragment registers for at the shared service
    private final int[] requestCodes = new int[] {141, 117, 118, 129, 130, 115};

    /**
     * Field initializers run in textual order, so requestCodes is already set when this connection
     * is built. Moving requestCodes below this line would pass null.
     */
    private ServiceConnection serviceConnection = new ServiceBinder(TAG,
            requestCodes);

    /**
     * Set once the own tab first triggers a load, so later visits to that tab do not reload it.
     */
    private boolean myCoursewareLoaded = false;
    /**
     * Backs myCoursewareAdapter: server items come first, and local entries with no server id are
     * appended after them.
     */
    private final ArrayList<Courseware> myCoursewares = new ArrayList<Courseware>();

    private final ArrayList<Category> categories = new ArrayList<Category>();

    /**
     * Backs the sub-category filter. It is replaced as a whole on each successful sub-category
     * reply.
     */
    final ArrayList<Category> subCategories = new ArrayList<Category>();

    /**
     * Next detail page to request, starting at 1. It advances only on a non-empty result and is
     * reset to 1 by messages 129 and 130.
     */
    int detailPage = 1;
    boolean detailLastPage = false;
    final ArrayList<Courseware> detailCoursewares = new ArrayList<Courseware>();

    private boolean collectionLoaded = false;
    /**
     * Next collection page to request. It advances on each non-empty result and returns to 1 only
     * through loadCollectionPage(true).
     */
    private int collectionPage = 1;
    private boolean collectionLastPage = false;
    final ArrayList<Courseware> collections = new ArrayList<Courseware>();
    
    private boolean materialLoaded = false;
    /**
     * Next material page to request, advanced by each non-empty result.
     */
    private int materialPage = 1;
    private boolean materialLastPage = false;
    final ArrayList<Book2> materials = new ArrayList<Book2>();
    /**
     * Shared by the gallery adapter and the preview intent, so the preview index matches the
     * tapped gallery position.
     */
    private final ArrayList<String> imageUrls = new ArrayList<String>();
    private ArrayList<String> audioNames = new ArrayList<String>();
    /**
     * URLs aligned by index with audioNames. onItemClick reads this list at the tapped position.
     */
    private ArrayList<String> audioPaths = new ArrayList<String>();
    private ArrayList<String> videoNames = new ArrayList<String>();
    /**
     * URLs aligned by index with videoNames. Only entries starting with "http" are opened.
     */
    private ArrayList<String> videoPaths = new ArrayList<String>();    
}
