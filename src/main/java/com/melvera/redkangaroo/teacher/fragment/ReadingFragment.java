/*
 * Drives a tabbed book-browsing screen. A radio group switches a ViewFlipper among new books,
 * classic books, categories, favorites and local reading history, and each list loads on first
 * selection, on a refresh tap or when the handler is told to. Network lists go out as Bundles
 * through sendBundle and come back as Messages to ReadingHandler. The handler dispatches on the
 * message code and, for code 118, on the request code to the matching parse method, which fills
 * the backing list and adapter and toggles the loading, empty and error views. Category detail and
 * favorites page through results twenty rows at a time with pull-to-refresh, while reading history
 * is queried from a content provider on an AsyncTask. onCreate has to run before any request,
 * because it builds the handler, the reply messenger and the service binding that the load methods
 * rely on.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.activity.BookCategoryDetailActivity;
import com.melvera.redkangaroo.teacher.activity.BookDetailActivity;
import com.melvera.redkangaroo.teacher.activity.ReaderActivity;
import com.melvera.redkangaroo.teacher.adapter.BookAdapter;
import com.melvera.redkangaroo.teacher.adapter.BookCategoryAdapter;
import com.melvera.redkangaroo.teacher.adapter.ReadingHistoryAdapter;
import com.melvera.redkangaroo.teacher.api.Requests;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.Book;
import com.melvera.redkangaroo.teacher.model.BookCategory;
import com.melvera.redkangaroo.teacher.model.ReadingHistory;
import com.melvera.redkangaroo.teacher.monitor.ProviderChangeNotifier;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles clicks, grid item taps, tab changes and pull-to-refresh. Each callback
 * switches on the id of the view or parent it receives to find which list the event concerns.
 */
public class ReadingFragment extends MessageFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        PullToRefreshBase.OnRefreshListener<GridView> {
    public static final String TAG = ReadingFragment.class.getCanonicalName();
    /**
     * Codes passed both to the ServiceBinder and to unbindMessageService in onDestroy, so binding
     * and unbinding use the same set. handleMessage acts on 141, 114 and 118 from this set and
     * also on 112.
     */
    private static final int[] MESSAGE_CODES = new int[] {
            141, 117, 118, 114
    };

    private Context appContext;
    private RadioGroup optionGroup;
    private ViewFlipper viewFlipper;

    private LinearLayout categoryDetailLayout;
    private ImageButton detailBackButton;
    private TextView detailTitle;

    private BookAdapter newAdapter;
    private GridView newGrid;
    private LinearLayout newEmptyView;
    private Button newRefreshButton;
    private LinearLayout newLoadingView;
    private ViewStub newLoadingStub;
    /**
     * Set once a request has gone out, so onCheckedChanged does not re-request each time the tab
     * is shown again. The refresh button calls loadNewBooks directly and ignores it.
     */
    private boolean newLoaded = false;
    private final ArrayList<Book> newBooks = new ArrayList<Book>();

    private BookAdapter classicAdapter;
    private GridView classicGrid;
    private LinearLayout classicEmptyView;
    private Button classicRefreshButton;
    private LinearLayout classicLoadingView;
    private ViewStub classicLoadingStub;
    private boolean classicLoaded = false;
    private final ArrayList<Book> classicBooks = new ArrayList<Book>();

    private BookCategoryAdapter categoryAdapter;
    private GridView categoryGrid;
    private LinearLayout categoryEmptyView;
    private Button categoryRefreshButton;
    private LinearLayout categoryLoadingView;
    private ViewStub categoryLoadingStub;
    private boolean categoryLoaded = false;
    private final ArrayList<BookCategory> categories = new ArrayList<BookCategory>();

    private BookAdapter detailAdapter;
    private PullToRefreshGridView detailRefreshGrid;
    private LinearLayout detailEmptyView;
    private Button detailRefreshButton;
    private LinearLayout detailLoadingView;
    private ViewStub detailLoadingStub;
    private LinearLayout detailErrorView;
    /**
     * Next page number to request. It rises by one only when a reply actually adds books, so a
     * failed or empty reply asks for the same page again.
     */
    private int detailPage = 1;
    /**
     * Becomes true when a reply's "books" array has fewer than 20 entries. From then on, a
     * pull-to-refresh shows the last-page toast instead of sending a request.
     */
    private boolean detailLastPage = false;
    final ArrayList<Book> detailBooks = new ArrayList<Book>();

    private String categoryId;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    private BookAdapter favoriteAdapter;
    private PullToRefreshGridView favoriteRefreshGrid;
    private LinearLayout favoriteEmptyView;
    private Button favoriteRefreshButton;
    private LinearLayout favoriteLoadingView;
    private ViewStub  favoriteLoadingStub;
    private LinearLayout favoriteErrorView;
    /**
     * Cleared by a reset in loadFavorites, so the next switch to the favorites tab sends another
     * request.
     */
    private boolean favoriteLoaded = false;
    private int favoritePage = 1;
    private boolean favoriteLastPage = false;
    final ArrayList<Book> favoriteBooks = new ArrayList<Book>();

    private GridView readingHistoryGrid;
    private ReadingHistoryAdapter readingHistoryAdapter;
    private final ArrayList<ReadingHistory> readingHistoryItems = new ArrayList<ReadingHistory>();
    private LinearLayout readingHistoryLoadingView;
    private ViewStub readingHistoryLoadingStub;
    private LinearLayout readingHistoryEmptyView;
    /**
     * Target of both service replies, through replyMessenger, and provider-change notifications,
     * through historyObserver. All list updates therefore run on the thread that created it in
     * onCreate.
     */
    private ReadingHandler handler;

    private ReadingHistoryLoader historyLoader;
    private ProviderChangeNotifier historyObserver;

    /**
     * Built with this fragment's tag and MESSAGE_CODES, the same pair onDestroy hands to
     * unbindMessageService.
     */
    private ServiceConnection historyServiceConnection = new ServiceBinder(TAG, MESSAGE_CODES);

    /**
     * Static nested class holding only a weak reference, so a message still queued after the
     * fragment is gone does not keep the fragment and its views reachable.
     */
    private static final class ReadingHandler extends Handler {
        private final WeakReference<ReadingFragment> fragmentRef;

        public ReadingHandler(final ReadingFragment fragment) {
            fragmentRef = new WeakReference<ReadingFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            // A cleared reference means the fragment has been collected, and the message is
            // dropped without effect.
            final ReadingFragment fragment = fragmentRef.get();
            if (fragment != null) {
                final Bundle data = msg.getData();
                // Message.getData creates an empty Bundle when none was attached, so a message
                // without a request code reads 0 here and falls to the inner default case.
                final int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
                case 112:
                    fragment.loadReadingHistory();
                    break;
                case 141:
                    fragment.loadNewBooks();
                    break;
                case 114:
                    fragment.loadFavorites(true, true);
                    break;
                case 118:
                    // The request code tells which request this reply answers. For example, code
                    // 601 with key_auto_load false calls parseCategoryDetail(false, data), which
                    // ends the pull-to-refresh animation rather than hiding the full loading view.
                    switch (requestCode) {
                    case 606:
                        fragment.parseNewBooks(data);
                        break;
                    case 605:
                        fragment.parseClassicBooks(data);
                        break;
                    case 600:
                        fragment.parseCategories(data);
                        break;
                    case 601:
                        fragment.parseCategoryDetail(data.getBoolean("key_auto_load"), data);
                        break;
                    case 604:
                        fragment.parseFavorites(data.getBoolean("key_auto_load"), data);
                        break;
                    default:
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets no arguments, so getArguments in onCreate returns null for instances made here.
     */
    public static final ReadingFragment newInstance() {
        final ReadingFragment fragment = new ReadingFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null || savedInstanceState == null) {
        }
        // The application context is used for the service binding and the content observer;
        // onDestroy releases both through the application context as well.
        appContext = getActivity().getApplicationContext();
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_from_right);
        handler = new ReadingHandler(this);
        // A Messenger wrapping the handler delivers anything sent to it into
        // ReadingHandler.handleMessage, which is how parsed replies reach this fragment.
        replyMessenger = new Messenger(handler);
        bindMessageService(appContext, historyServiceConnection);
        historyObserver = new ProviderChangeNotifier(handler);
        // Passing true for notifyForDescendants means changes to any URI beneath the
        // reading-history content URI also notify the observer.
        appContext.getContentResolver().registerContentObserver(
                TeacherDbContract.ReadingHistory.CONTENT_URI, true, historyObserver);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        Log.e("rk", "ReadingFragment -> initContentView");
        // Looks up and wires every tab's views; the loading views stay null until a load inflates
        // their ViewStub.
        final LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.reading, container, false);
        optionGroup = (RadioGroup) contentView.findViewById(R.id.rg_option);
        // The button is checked before the listener is attached, so this initial selection does
        // not call onCheckedChanged and sends no new-books request from here.
        optionGroup.check(R.id.rb_new);
        optionGroup.setOnCheckedChangeListener(this);

        viewFlipper = (ViewFlipper) contentView.findViewById(R.id.view_flipper);

        categoryDetailLayout = (LinearLayout) contentView.findViewById(R.id.category_detail);
        detailBackButton = (ImageButton) contentView.findViewById(R.id.detail_back);
        detailBackButton.setOnClickListener(this);
        detailTitle = (TextView) contentView.findViewById(R.id.detail_title);

        newAdapter = new BookAdapter(getActivity(), newBooks);
        newGrid = (GridView) contentView.findViewById(R.id.new_grid);
        newGrid.setAdapter(newAdapter);
        // Both flags are false, so image loading is not paused while the grid scrolls or flings.
        newGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        newGrid.setOnItemClickListener(this);
        newLoadingStub = (ViewStub) contentView.findViewById(R.id.loading_new_stub);
        newEmptyView = (LinearLayout) contentView.findViewById(R.id.empty_new_view);
        newRefreshButton = (Button) contentView.findViewById(R.id.action_refresh_new);
        newRefreshButton.setOnClickListener(this);

        classicAdapter = new BookAdapter(getActivity(), classicBooks);
        classicGrid = (GridView) contentView.findViewById(R.id.classic_grid);
        classicGrid.setAdapter(classicAdapter);
        classicGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        classicGrid.setOnItemClickListener(this);
        classicLoadingStub = (ViewStub) contentView.findViewById(R.id.loading_classic_stub);
        classicEmptyView = (LinearLayout) contentView.findViewById(R.id.empty_classic_view);
        classicRefreshButton = (Button) contentView.findViewById(R.id.action_refresh_classic);
        classicRefreshButton.setOnClickListener(this);

        categoryAdapter = new BookCategoryAdapter(getActivity(), categories);
        categoryGrid = (GridView) contentView.findViewById(R.id.book_category);
        categoryGrid.setAdapter(categoryAdapter);
        categoryGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        categoryGrid.setOnItemClickListener(this);
        categoryLoadingStub = (ViewStub) contentView.findViewById(R.id.loading_category_stub);
        categoryEmptyView = (LinearLayout) contentView.findViewById(R.id.empty_category_view);
        categoryRefreshButton = (Button) contentView.findViewById(R.id.action_refresh_category);
        categoryRefreshButton.setOnClickListener(this);

        detailAdapter = new BookAdapter(getActivity(), detailBooks);
        detailRefreshGrid = (PullToRefreshGridView) contentView.findViewById(R.id.ptr_detail);
        detailRefreshGrid.setOnRefreshListener(this);
        // The inner GridView holds the adapter and item clicks, while the wrapper holds the
        // refresh listener, so onRefresh receives the wrapper whose id is ptr_detail.
        final GridView detailGridView = detailRefreshGrid.getRefreshableView();
        detailGridView.setAdapter(detailAdapter);
        detailGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        // Taps on category-detail books go to a separate listener, not to onItemClick, whose
        // switch has no case for this grid.
        detailGridView.setOnItemClickListener(new WorkBookItemClickListener(this));
        detailLoadingStub = (ViewStub) contentView.findViewById(R.id.loading_detail_stub);
        detailErrorView = (LinearLayout) contentView.findViewById(R.id.error_detail_view);
        detailEmptyView = (LinearLayout) contentView.findViewById(R.id.empty_detail_view);
        detailRefreshButton = (Button) contentView.findViewById(R.id.action_refresh_detail);
        detailRefreshButton.setOnClickListener(this);

        favoriteAdapter = new BookAdapter(getActivity(), favoriteBooks);
        favoriteRefreshGrid = (PullToRefreshGridView) contentView.findViewById(R.id.ptr_favorite);
        favoriteRefreshGrid.setOnRefreshListener(this);
        final GridView favoriteGridView = favoriteRefreshGrid.getRefreshableView();
        favoriteGridView.setAdapter(favoriteAdapter);
        favoriteGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        // Favorite taps likewise go to their own listener rather than onItemClick.
        favoriteGridView.setOnItemClickListener(new ClassBookItemClickListener(this));
        favoriteLoadingStub = (ViewStub) contentView.findViewById(R.id.loading_favorite_stub);
        favoriteEmptyView = (LinearLayout) contentView.findViewById(R.id.empty_favorite_view);
        favoriteErrorView = (LinearLayout) contentView.findViewById(R.id.favorite_error_view);
        favoriteRefreshButton = (Button) contentView.findViewById(R.id.action_refresh_favorite);
        favoriteRefreshButton.setOnClickListener(this);

        readingHistoryAdapter = new ReadingHistoryAdapter(getActivity(), readingHistoryItems);
        readingHistoryGrid = (GridView) contentView.findViewById(R.id.reading_history);
        readingHistoryGrid.setAdapter(readingHistoryAdapter);
        readingHistoryGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        readingHistoryGrid.setOnItemClickListener(this);
        readingHistoryLoadingStub = (ViewStub) contentView.findViewById(R.id.loading_reading_history_stub);
        readingHistoryEmptyView = (LinearLayout) contentView.findViewById(R.id.empty_reading_history_view);

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindMessageService(getActivity().getApplicationContext(), historyServiceConnection,
                TAG, MESSAGE_CODES);
        // Cancelling with interrupt means a query still in flight will not reach onPostExecute and
        // touch this fragment's views.
        if (historyLoader != null && !historyLoader.isCancelled()) {
            historyLoader.cancel(true);
        }
        appContext.getContentResolver().unregisterContentObserver(historyObserver);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.action_refresh_new:
            loadNewBooks();
            break;
        case R.id.action_refresh_classic:
            loadClassicBooks();
            break;
        case R.id.action_refresh_category:
            loadCategories();
            break;
        case R.id.action_refresh_detail:
            // autoLoad true shows the full loading view and bypasses the last-page check. The page
            // counter is not reset, so the request asks for detailPage as it stands.
            loadCategoryDetail(true, categoryId);
            break;
        case R.id.action_refresh_favorite:
            // No reset: the request fetches the current favoritePage and appends whatever comes
            // back to the books already shown.
            loadFavorites(true, false);
            break;
        case R.id.detail_back:
            // The animation starts before the layout is hidden; the GONE check stops a second tap
            // from replaying it.
            if (categoryDetailLayout != null && categoryDetailLayout.getVisibility() != View.GONE) {
                categoryDetailLayout.startAnimation(slideOutAnimation);
                categoryDetailLayout.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        switch (checkedId) {
        case R.id.rb_new:
            viewFlipper.setDisplayedChild(0);
            if (!newLoaded) {
                loadNewBooks();
                newLoaded = true;
            }
            break;
        case R.id.rb_classic:
            viewFlipper.setDisplayedChild(1);
            if (!classicLoaded) {
                loadClassicBooks();
                classicLoaded = true;
            }
            break;
        case R.id.rb_library:
            viewFlipper.setDisplayedChild(2);
            if (!categoryLoaded) {
                loadCategories();
                categoryLoaded = true;
            }
            break;
        case R.id.rb_favorite:
            viewFlipper.setDisplayedChild(3);
            if (!favoriteLoaded) {
                loadFavorites(true, false);
                favoriteLoaded = true;
            }
            break;
        case R.id.rb_reading_history:
            viewFlipper.setDisplayedChild(4);
            // Unlike the other tabs, reading history has no loaded flag and is queried again on
            // every selection.
            loadReadingHistory();
            break;
        default:
            break;
        }
    }

    @Override
    public void onRefresh(final PullToRefreshBase<GridView> refreshView) {
        switch (refreshView.getId()) {
        case R.id.ptr_detail:
            loadCategoryDetail(false, categoryId);
            break;
        case R.id.ptr_favorite:
            loadFavorites(false, false);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        switch (parent.getId()) {
        case R.id.new_grid:
            final Book newBook = newBooks.get(position);
            final Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.setClass(getActivity(), BookDetailActivity.class);
            newIntent.putExtra("key_book_id", newBook.bookId);
            startActivity(newIntent);
            break;
        case R.id.classic_grid:
            final Book classicBook = classicBooks.get(position);
            final Intent classicIntent = new Intent(Intent.ACTION_VIEW);
            classicIntent.addCategory(Intent.CATEGORY_DEFAULT);
            classicIntent.setClass(getActivity(), BookDetailActivity.class);
            classicIntent.putExtra("key_book_id", classicBook.bookId);
            startActivity(classicIntent);
            break;
        case R.id.book_category:
            final BookCategory category = categories.get(position);
            final Intent categoryIntent = new Intent(Intent.ACTION_VIEW);
            categoryIntent.addCategory(Intent.CATEGORY_DEFAULT);
            categoryIntent.setClass(getActivity(), BookCategoryDetailActivity.class);
            categoryIntent.putExtra("key_book_category_id", category.categoryId);
            categoryIntent.putExtra("key_book_category_name", category.categoryName);
            startActivity(categoryIntent);
            break;
        case R.id.reading_history:
            final ReadingHistory readingHistory = readingHistoryItems.get(position);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClass(getActivity(), ReaderActivity.class);
            // The reader is opened on the book's isbn at the stored start page, so the user
            // resumes where the history row left off.
            intent.putExtra("key_id", readingHistory.isbn);
            intent.putExtra("key_start_page", readingHistory.startPage);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * The first call inflates the ViewStub, whose inflated view is visible at once; later calls
     * only make that kept view visible again, since a ViewStub can be inflated just once.
     */
    private final void loadNewBooks() {
        if (newLoadingView != null) {
            if (newLoadingView.getVisibility() != View.VISIBLE) {
                newLoadingView.setVisibility(View.VISIBLE);
            }
        } else if (newLoadingStub != null) {
            newLoadingView = (LinearLayout) newLoadingStub.inflate();
        }
        if (newEmptyView != null && newEmptyView.getVisibility() != View.GONE) {
            newEmptyView.setVisibility(View.GONE);
        }
        final SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String token = sf.getString("key_user_token", null);
        // Without a stored token nothing is sent, so the loading view stays visible and newLoaded
        // is left unchanged.
        if (token != null) {
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("name", "BookNew");
            final Bundle data = Requests.NewBooksRequest.buildRequest(params);
            sendBundle(data);
            newLoaded = true;
        }
    }

    /**
     * Expects a string array under key_received_data whose first element is compared with "200"
     * and whose second is the JSON body; any other outcome counts as not retrieved.
     */
    private final void parseNewBooks(final Bundle data) {
        final ArrayList<Book> books = new ArrayList<Book>();
        boolean retrieved = true;
        String[] results = null;
        JSONObject jsonData = null;
        JSONArray jsonBooks = null;
        int booksLen = 0;
        // The assignment inside the condition fills results for the try block, and && stops
        // evaluation at the first test that fails.
        if (data != null
                && (results = data.getStringArray("key_received_data"))[0].equals("200")
                        && JsonUtils.isValidJson(results[1])) {
            try {
                jsonData = new JSONObject(results[1]);
                // A body without "books" counts as a failure. A present but empty array counts as
                // retrieved, yet replaces nothing, because the replace step needs at least one
                // book.
                if (jsonData.has("books")) {
                    jsonBooks = jsonData.getJSONArray("books");
                    booksLen = jsonBooks.length();
                    for (int i = 0; i < booksLen; i++) {
                        JSONObject jsonBook = null;
                        Book mongoBook = null;
                        // A non-object entry makes getJSONObject throw; the catch then discards
                        // every book parsed so far, because they live only in the local list.
                        jsonBook = jsonBooks.getJSONObject(i);
                        mongoBook = Book.fromJson(jsonBook);
                        if (mongoBook != null) {
                            books.add(mongoBook);
                        }
                    }
                } else {
                    /* No books retrieved */
                    retrieved = false;
                }
            } catch (final JSONException ex) {
                Log.e("rk", "can not parse new: " + ex.getMessage());
                retrieved = false;
            }
        } else {
            /* No books retrieved */
            retrieved = false;
        }
        if (newLoadingView != null && newLoadingView.getVisibility() != View.GONE) {
            newLoadingView.setVisibility(View.GONE);
        }
        // Parsed books replace the earlier entries. A failed or empty reply leaves the current
        // list as it is.
        if (retrieved && books.size() > 0) {
            newBooks.clear();
            newBooks.addAll(books);
            if (newAdapter != null) {
                newAdapter.notifyDataSetChanged();
            }
        }
        // The empty view follows the list as it now stands, so after a failed refresh the earlier
        // books stay on screen with the empty view hidden.
        if (newBooks.size() > 0) {
            if (newEmptyView != null && newEmptyView.getVisibility() != View.GONE) {
                newEmptyView.setVisibility(View.GONE);
            }
        } else {
            if (newEmptyView != null && newEmptyView.getVisibility() != View.VISIBLE) {
                newEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike loadNewBooks, the request is sent whether or not a token is stored; with none, the
     * token parameter is null.
     */
    private final void loadClassicBooks() {
        if (classicLoadingView != null) {
            if (classicLoadingView.getVisibility() != View.VISIBLE) {
                classicLoadingView.setVisibility(View.VISIBLE);
            }
        } else if (classicLoadingStub != null) {
            classicLoadingView = (LinearLayout) classicLoadingStub.inflate();
        }
        if (classicEmptyView != null && classicEmptyView.getVisibility() != View.GONE) {
            classicEmptyView.setVisibility(View.GONE);
        }
        final SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String token = sf.getString("key_user_token", null);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("name", "BookHot");
        final Bundle data = Requests.HotBooksRequest.buildRequest(params);
        sendBundle(data);
        classicLoaded = true;
    }

    /**
     * Reads the same reply format as parseNewBooks, but adds parsed books after the current ones
     * instead of replacing them. For example, 10 books on screen and a reply of 8 leaves 18.
     */
    private final void parseClassicBooks(final Bundle data) {
        final ArrayList<Book> books = new ArrayList<Book>();
        boolean retrieved = true;
        String[] results = null;
        JSONObject jsonData = null;
        JSONArray jsonBooks = null;
        int booksLen = 0;
        if (data != null
                && (results = data.getStringArray("key_received_data"))[0].equals("200")
                        && JsonUtils.isValidJson(results[1])) {
            try {
                jsonData = new JSONObject(results[1]);
                if (jsonData.has("books")) {
                    jsonBooks = jsonData.getJSONArray("books");
                    booksLen = jsonBooks.length();
                    for (int i = 0; i < booksLen; i++) {
                        JSONObject jsonBook = null;
                        Book mongoBook = null;
                        jsonBook = jsonBooks.getJSONObject(i);
                        mongoBook = Book.fromJson(jsonBook);
                        if (mongoBook != null) {
                            books.add(mongoBook);
                        }
                    }
                } else {
                    /* No books retrieved */
                    retrieved = false;
                }
            } catch (final JSONException ex) {
                Log.e("rk", "can not parse classic: " + ex.getMessage());
                retrieved = false;
            }
        } else {
            /* No books retrieved */
            retrieved = false;
        }
        if (classicLoadingView != null && classicLoadingView.getVisibility() != View.GONE) {
            classicLoadingView.setVisibility(View.GONE);
        }
        if (retrieved && books.size() > 0) {
            classicBooks.addAll(books);
            if (classicAdapter != null) {
                classicAdapter.notifyDataSetChanged();
            }
        }
        if (classicBooks.size() > 0) {
            if (classicEmptyView != null && classicEmptyView.getVisibility() != View.GONE) {
                classicEmptyView.setVisibility(View.GONE);
            }
        } else {
            if (classicEmptyView != null && classicEmptyView.getVisibility() != View.VISIBLE) {
                classicEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Follows the same stub-then-visibility pattern as the other loaders and, like
     * loadClassicBooks, sends without checking the token.
     */
    private final void loadCategories() {
        if (categoryLoadingView != null) {
            if (categoryLoadingView.getVisibility() != View.VISIBLE) {
                // LinearLayout.VISIBLE is the same constant View declares, so this matches the
                // other loaders.
                categoryLoadingView.setVisibility(LinearLayout.VISIBLE);
            }
        } else if (categoryLoadingStub != null) {
            categoryLoadingView = (LinearLayout) categoryLoadingStub.inflate();
        }
        if (categoryEmptyView != null && categoryEmptyView.getVisibility() != View.GONE) {
            categoryEmptyView.setVisibility(View.GONE);
        }
        final SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String token = sf.getString("key_user_token", null);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("name", "BookCategory");
        final Bundle data = Requests.CategoriesRequest.buildRequest(params);
        sendBundle(data);
        categoryLoaded = true;
    }

    /**
     * Besides the "200" status and valid JSON, requires the body's "code" field to be 1 before
     * reading "bookcategories".
     */
    private final void parseCategories(final Bundle data) {
        final ArrayList<BookCategory> bookCategories = new ArrayList<BookCategory>();
        boolean retrieved = true;
        String[] results = null;
        JSONObject jsonData = null;
        JSONArray jsonCategories = null;
        int resultCode = 0;
        int categoriesLen = 0;
        if (data != null
                && (results = data.getStringArray("key_received_data"))[0].equals("200")
                        && JsonUtils.isValidJson(results[1])) {
            try {
                jsonData = new JSONObject(results[1]);
                // getInt throws when "code" is missing or not numeric; the catch then treats the
                // reply as not retrieved.
                resultCode = jsonData.getInt("code");
                switch (resultCode) {
                // Only code 1 is accepted; 0 and every other value leave the category list
                // unchanged.
                case 1:
                    if (jsonData.has("bookcategories")) {
                        jsonCategories = jsonData.getJSONArray("bookcategories");
                        categoriesLen = jsonCategories.length();
                        for (int i = 0; i < categoriesLen; i++) {
                            JSONObject jsonCategory = null;
                            BookCategory bookCategory = null;
                            jsonCategory = jsonCategories.getJSONObject(i);
                            bookCategory = BookCategory.fromJson(jsonCategory);
                            if (bookCategory != null) {
                                bookCategories.add(bookCategory);
                            }
                        }
                    } else {
                        /* No book categories retrieved */
                        retrieved = false;
                    }
                    break;
                case 0:
                default:
                    /* No book categories retrieved */
                    retrieved = false;
                    break;
                }
            } catch (final JSONException ex) {
                Log.e("rk", "can not parse book category: " + ex.getMessage());
                retrieved = false;
            }
        } else {
            /* No book categories retrieved */
            retrieved = false;
        }
        if (categoryLoadingView != null && categoryLoadingView.getVisibility() != View.GONE) {
            categoryLoadingView.setVisibility(View.GONE);
        }
        if (retrieved && bookCategories.size() > 0) {
            // Categories are appended to those already held, in the order the array lists them.
            categories.addAll(bookCategories);
            if (categoryAdapter != null) {
                categoryAdapter.notifyDataSetChanged();
            }
        }
        if (categories.size() > 0) {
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
     * The categoryId parameter shadows the field of the same name, and only the parameter is sent
     * as "cid".
     */
    private final void loadCategoryDetail(final boolean autoLoad, final String categoryId) {
        // autoLoad true always sends; a pull (autoLoad false) sends only while detailLastPage is
        // false. For example, with detailLastPage true, a pull shows the toast and stops the
        // refresh animation without any request.
        if (!detailLastPage || autoLoad) {
            // Only an automatic load shows the full loading view; a pull relies on the
            // pull-to-refresh indicator instead.
            if (autoLoad) {
                if (detailLoadingView != null) {
                    if (detailLoadingView.getVisibility() != View.VISIBLE) {
                        detailLoadingView.setVisibility(View.VISIBLE);
                    }
                } else if (detailLoadingStub != null) {
                    detailLoadingView = (LinearLayout) detailLoadingStub.inflate();
                }
            }
            if (detailEmptyView != null && detailEmptyView.getVisibility() != View.GONE) {
                detailEmptyView.setVisibility(View.GONE);
            }
            if (detailErrorView != null && detailErrorView.getVisibility() != View.GONE) {
                detailErrorView.setVisibility(View.GONE);
            }
            final SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final String token = sf.getString("key_user_token", null);
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("cid", categoryId);
            params.put("page", detailPage);
            // 20 rows per page matches the "fewer than 20" test in parseCategoryDetail that marks
            // the last page.
            params.put("rows", 20);
            params.put("asc", "false");
            final Bundle data = Requests.CategoryDetailRequest.buildRequest(autoLoad, params);
            sendBundle(data);
        } else {
            Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            // No reply will arrive to end the pull animation, so it is ended here.
            detailRefreshGrid.onRefreshComplete();
        }
    }

    /**
     * Appends one page of category books. It checks the "200" status, valid JSON and a "code" of
     * 1, then updates the paging state and the empty and error views.
     */
    private final void parseCategoryDetail(final boolean autoLoad, final Bundle data) {
        Log.e("rk", "parseCategoryDetail -> autoLoad: " + autoLoad);
        final ArrayList<Book> categoryBooks = new ArrayList<Book>();
        boolean retrieved = true;
        String[] results = null;
        JSONObject jsonData = null;
        JSONArray jsonBooks = null;
        int resultCode = 0;
        int booksLen = 0;
        if (data != null
                && (results = data.getStringArray("key_received_data"))[0].equals("200")
                        && JsonUtils.isValidJson(results[1])) {
            try {
                jsonData = new JSONObject(results[1]);
                resultCode = jsonData.getInt("code");
                switch (resultCode) {
                case 1:
                    if (jsonData.has("books")) {
                        jsonBooks = jsonData.getJSONArray("books");
                        booksLen = jsonBooks.length();
                        for (int i = 0; i < booksLen; i++) {
                            JSONObject jsonBook = null;
                            Book mongoBook = null;
                            jsonBook = jsonBooks.getJSONObject(i);
                            mongoBook = Book.fromJson(jsonBook);
                            if (mongoBook != null) {
                                categoryBooks.add(mongoBook);
                            }
                        }
                        // Counts raw array entries, not parsed books. For example, 20 entries with
                        // 2 rejected by Book.fromJson adds 18 books but keeps detailLastPage
                        // false, so another page can be requested.
                        detailLastPage = booksLen < 20;
                    } else {
                        /* No books retrieved */
                        retrieved = false;
                    }
                    break;
                case 0:
                    retrieved = false;
                    // Code 0 tells the user the fetch failed; any other code other than 1 fails
                    // silently.
                    Toast.makeText(getActivity(), R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    /* No books retrieved */
                    retrieved = false;
                    break;
                }
            } catch (final JSONException ex) {
                Log.e("rk", "can not parse book category detail: " + ex.getMessage());
                retrieved = false;
            }
        } else {
            /* No books retrieved */
            retrieved = false;
        }
        // Only an automatic load showed the full loading view, so only that case hides it.
        if (autoLoad && detailLoadingView != null && detailLoadingView.getVisibility() != View.GONE) {
            detailLoadingView.setVisibility(View.GONE);
        }
        if (retrieved) {
            if (categoryBooks.size() > 0) {
                // The page moves on once per reply that adds books: a first reply of 20 books
                // makes detailPage 2, and the next request asks for page 2.
                detailPage++;
                detailBooks.addAll(categoryBooks);
                if (detailAdapter != null) {
                    detailAdapter.notifyDataSetChanged();
                }
            }
            if (detailLastPage) {
                // The toast needs at least two pages added. A first reply of 7 books moves
                // detailPage from 1 to 2 with no toast; a later reply of 5 moves it to 3 and shows
                // the toast.
                if (detailPage > 2) {
                    Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            }
            // Not retrieved or not, the empty and error views are exclusive: a successful reply
            // hides the error view and shows the empty view only if no books are held at all.
            if (detailBooks.size() > 0) {
                if (detailEmptyView != null && detailEmptyView.getVisibility() != View.GONE) {
                    detailEmptyView.setVisibility(View.GONE);
                }
                if (detailErrorView != null && detailErrorView.getVisibility() != View.GONE) {
                    detailErrorView.setVisibility(View.GONE);
                }
            } else {
                if (detailEmptyView != null && detailEmptyView.getVisibility() != View.VISIBLE) {
                    detailEmptyView.setVisibility(View.VISIBLE);
                }
                if (detailErrorView != null && detailErrorView.getVisibility() != View.GONE) {
                    detailErrorView.setVisibility(View.GONE);
                }
            }
        } else {
            // On failure the books already shown stay in the list and adapter; only the error view
            // is raised.
            if (detailEmptyView != null && detailEmptyView.getVisibility() != View.GONE) {
                detailEmptyView.setVisibility(View.GONE);
            }
            if (detailErrorView != null && detailErrorView.getVisibility() != View.VISIBLE) {
                detailErrorView.setVisibility(View.VISIBLE);
            }
        }
        // A pull has no loading view to hide, so its end is signalled by stopping the refresh
        // animation here.
        if (!autoLoad) {
            detailRefreshGrid.onRefreshComplete();
        }
    }

    /**
     * reset clears the paging state and the shown list before loading, so the request starts again
     * from page 1. Handler code 114 uses this with autoLoad true.
     */
    private final void loadFavorites(final boolean autoLoad, final boolean reset) {
        if (reset) {
            favoriteLoaded = false;
            favoritePage = 1;
            favoriteLastPage = false;
            favoriteBooks.clear();
            if (favoriteAdapter != null) {
                // Notifying at once empties the grid before the new reply arrives, so stale
                // favorites are not shown during the request.
                favoriteAdapter.notifyDataSetChanged();
            }
        }
        // Uses the same gate as loadCategoryDetail: automatic loads always send, while pulls stop
        // at the last page.
        if (!favoriteLastPage || autoLoad) {
            if (autoLoad) {
                if (favoriteLoadingView != null) {
                    if (favoriteLoadingView.getVisibility() != View.VISIBLE) {
                        favoriteLoadingView.setVisibility(View.VISIBLE);
                    }
                } else if (favoriteLoadingStub != null) {
                    favoriteLoadingView = (LinearLayout) favoriteLoadingStub.inflate();
                }
            }
            if (favoriteEmptyView != null && favoriteEmptyView.getVisibility() != View.GONE) {
                favoriteEmptyView.setVisibility(View.GONE);
            }
            if (favoriteErrorView != null && favoriteErrorView.getVisibility() != View.GONE) {
                favoriteErrorView.setVisibility(View.GONE);
            }
            final SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final String token = sf.getString("key_user_token", null);
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("page", favoritePage);
            params.put("rows", 20);
            final Bundle data = Requests.FavoritesRequest.buildRequest(autoLoad, params);
            sendBundle(data);
        } else {
            Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            favoriteRefreshGrid.onRefreshComplete();
        }
    }

    /**
     * Unlike parseCategoryDetail, reads "books" without checking a "code" field; the "200" status
     * and valid JSON are the only gates.
     */
    private final void parseFavorites(final boolean autoLoad, final Bundle data) {
        final ArrayList<Book> collectBooks = new ArrayList<Book>();
        boolean retrieved = true;
        String[] results = null;
        JSONObject jsonData = null;
        JSONArray jsonBooks = null;
        if (data != null
                && (results = data.getStringArray("key_received_data"))[0].equals("200")
                        && JsonUtils.isValidJson(results[1])) {
            try {
                jsonData = new JSONObject(results[1]);
                if (jsonData.has("books")) {
                    jsonBooks = jsonData.getJSONArray("books");
                    final int booksLength = jsonBooks.length();
                    for (int i = 0; i < booksLength; i++) {
                        JSONObject jsonBook = null;
                        Book mongoBook = null;
                        jsonBook = jsonBooks.getJSONObject(i);
                        mongoBook = Book.fromJson(jsonBook);
                        if (mongoBook != null) {
                            collectBooks.add(mongoBook);
                        }
                    }
                    // Counts raw entries as in parseCategoryDetail. An empty array therefore marks
                    // the last page while adding no books and leaving favoritePage as it was.
                    favoriteLastPage = booksLength < 20;
                } else {
                    /* No books retrieved */
                    retrieved = false;
                }
            } catch (final JSONException ex) {
                Log.e("rk", "can not parse collection: " + ex.getMessage());
                retrieved = false;
            }
        } else {
            /* No books retrieved */
            retrieved = false;
        }
        if (autoLoad && favoriteLoadingView != null && favoriteLoadingView.getVisibility() != View.GONE) {
            favoriteLoadingView.setVisibility(View.GONE);
        }
        if (retrieved) {
            if (collectBooks.size() > 0) {
                favoritePage++;
                favoriteBooks.addAll(collectBooks);
                if (favoriteAdapter != null) {
                    favoriteAdapter.notifyDataSetChanged();
                }
            }
            if (favoriteLastPage) {
                // Shows the toast only after at least two pages have been added, as favoritePage
                // starts at 1 and rises once per non-empty reply.
                if (favoritePage > 2) {
                    Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            }
            if (favoriteBooks.size() > 0) {
                if (favoriteEmptyView != null && favoriteEmptyView.getVisibility() != View.GONE) {
                    favoriteEmptyView.setVisibility(View.GONE);
                }
            } else {
                if (favoriteEmptyView != null && favoriteEmptyView.getVisibility() != View.VISIBLE) {
                    favoriteEmptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A failure raises the error view and leaves the empty view and the books already
            // shown as they were.
            if (favoriteErrorView != null && favoriteErrorView.getVisibility() != View.VISIBLE) {
                favoriteErrorView.setVisibility(View.VISIBLE);
            }
        }
        if (!autoLoad) {
            favoriteRefreshGrid.onRefreshComplete();
        }
    }

    /**
     * Any running query is cancelled first, so only the newest loader's result is shown.
     */
    private final void loadReadingHistory() {
        if (historyLoader != null && !historyLoader.isCancelled()) {
            historyLoader.cancel(true);
        }
        historyLoader = new ReadingHistoryLoader(getActivity());
        historyLoader.execute();
    }

    /**
     * Inner class: onPreExecute, onPostExecute and onCancelled run on the main thread and change
     * fragment views directly, while doInBackground touches only its own context and list.
     */
    private final class ReadingHistoryLoader extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        /**
         * Filled in the background and copied into readingHistoryItems only on the main thread, so
         * the adapter's list never changes off that thread.
         */
        private final ArrayList<ReadingHistory> historyItems = new ArrayList<ReadingHistory>();

        public ReadingHistoryLoader(final Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (readingHistoryLoadingView != null) {
                if (readingHistoryLoadingView.getVisibility() != View.VISIBLE) {
                    readingHistoryLoadingView.setVisibility(View.VISIBLE);
                }
            } else if (readingHistoryLoadingStub != null) {
                readingHistoryLoadingView = (LinearLayout) readingHistoryLoadingStub.inflate();
            }
            if (readingHistoryEmptyView != null && readingHistoryEmptyView.getVisibility() != View.GONE) {
                readingHistoryEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean success = true;
            final ContentResolver resolver = context.getContentResolver();
            final Uri uri = TeacherDbContract.ReadingHistory.FULL_CONTENT_URI;
            final String[] projection = TeacherDbContract.ReadingHistory.FULL_PROJECTION;
            final String selection = null;
            final String[] selectionArgs = null;
            // Asks for rows newest-first by rh_read_time. LIMIT 100 rides in the sort-order
            // string, so the cap holds only when the provider places this string into its SQL
            // ORDER BY clause.
            final String order = "rh_read_time DESC LIMIT 100";
            // A null cursor skips the loop, leaving historyItems empty; showHistory then keeps the
            // previous items.
            final Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, order);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Rows that fromCursorWithBook turns into null are skipped rather than ending
                    // the loop.
                    final ReadingHistory history = ReadingHistory.fromCursorWithBook(cursor);
                    if (history != null) {
                        Log.e("rk", "ReadingHistory: " + history.toString());
                        historyItems.add(history);
                    }
                }
                cursor.close();
            }
            // success is never set to false, so the result is always true and showHistory's
            // decision rests on the list size.
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            showHistory(result);
        }

        /**
         * Replaces the shown history only when the query returned rows. An empty result keeps the
         * earlier items, and the empty view appears only when nothing at all is held.
         */
        protected void showHistory(final Boolean result) {
            if (readingHistoryLoadingView != null && readingHistoryLoadingView.getVisibility() != View.GONE) {
                readingHistoryLoadingView.setVisibility(View.GONE);
            }
            if (result && historyItems.size() > 0) {
                readingHistoryItems.clear();
                readingHistoryItems.addAll(historyItems);
                if (readingHistoryAdapter != null) {
                    readingHistoryAdapter.notifyDataSetChanged();
                }
            }
            if (readingHistoryItems.size() > 0) {
                if (readingHistoryEmptyView != null && readingHistoryEmptyView.getVisibility() != View.GONE) {
                    readingHistoryEmptyView.setVisibility(View.GONE);
                }
            } else {
                if (readingHistoryEmptyView != null && readingHistoryEmptyView.getVisibility() != View.VISIBLE) {
                    readingHistoryEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (readingHistoryLoadingView != null && readingHistoryLoadingView.getVisibility() != View.GONE) {
                readingHistoryLoadingView.setVisibility(View.GONE);
            }
        }
    }
}
