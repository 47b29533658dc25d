/*
 * Shows one courseware category, given by the intent extras for its id and name, as a grid of at
 * most six subcategories, whose first entry is a local "all" item, above a pull-to-refresh grid of
 * slides. Requests go out through sendBundle over the bound messenger service, and
 * CategoryDetailHandler routes replies by message what and by request code. Loading is chained:
 * loadCategories, then handleCategoriesResult, which on success calls loadSlides, then
 * handleSlidesResult. subCategoryId, page, lastPage, the adapters and the lists are
 * package-visible, and the two item click listeners receive the activity itself.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.content.ServiceConnection;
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
import com.melvera.redkangaroo.teacher.adapter.CoursewareLibraryAdapter;
import com.melvera.redkangaroo.teacher.adapter.SecondCategoryAdapter;
import com.melvera.redkangaroo.teacher.QuerySlideCategoriesRequest;
import com.melvera.redkangaroo.teacher.QuerySlidesRequest;
import com.melvera.redkangaroo.teacher.model.Category;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursewareCategoryDetailActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<GridView> {

    public static final String CANONICAL_NAME = CoursewareCategoryDetailActivity.class.getCanonicalName();

	/**
	 * Holds the activity through a WeakReference so pending messages do not keep it alive.
	 * Messages 141 and 129 both reload categories, 129 after setting page back to 1, and 118 is
	 * routed by request code: 415 goes to the category handler and 404 to the slide handler.
	 */
	private static final class CategoryDetailHandler extends Handler {

		private final WeakReference<CoursewareCategoryDetailActivity> activityRef;

		public CategoryDetailHandler(CoursewareCategoryDetailActivity activity) {
			super();
			activityRef = new WeakReference<CoursewareCategoryDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CoursewareCategoryDetailActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				int code = data.getInt("key_request_code");
				switch (msg.what) {
				case 141:
	                activity.loadCategories();
					break;

				case 118:
                    Log.d("rk", "handlemesage requestcode =" + code);
				    switch (code) {
                        case 415:
                            activity.handleCategoriesResult(data);
                            break;

                        case 404:
                            activity.handleSlidesResult(data);
                            break;

                        default:
                            break;
				    }
					break;

				case 129:
				    // Only page is reset here; lastPage keeps its last value.
				    activity.page = 1;
				    activity.loadCategories();
				    break;
				    
				default:
					break;
				}
			}
		}

	}

	private static final int[] messageCodes = new int[] {
	    141,
		129,
		118
	};

	/**
	 * Sent as both pid and cid. subCategoryId starts null and is sent as scid as it stands.
	 */
	private String categoryId = null;
	String subCategoryId = null;

	private TextView titleView;
    private GridView categoryGrid;
	
    private LinearLayout loadingView;
    private ViewStub loadingStub;
    private LinearLayout errorView;
    private LinearLayout emptyView;
    private Button refreshButton;
    private ImageButton backButton;
    private PullToRefreshGridView coursewareGrid;

	private CategoryDetailHandler handler;
    
    private ServiceConnection serviceConnection = new MessengerConnection(
            CANONICAL_NAME, messageCodes);

    
    SecondCategoryAdapter categoryAdapter;
	CoursewareLibraryAdapter slideAdapter;

	/**
	 * page is the next slide page to request, and lastPage is recomputed from every slide reply.
	 */
	int page = 1;
	boolean lastPage = false;

	final ArrayList<Category> categories = new ArrayList<Category>();
	final ArrayList<Courseware> slides = new ArrayList<Courseware>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courseware_category_detail);

		Intent intent = getIntent();
		String title = "";
		if (intent != null) {
			categoryId = intent.getStringExtra("key_courseware_category_id");
			title = intent.getStringExtra("key_courseware_category_name");
		}

		// Both extras must be non-empty; the early return keeps a finishing activity from binding
		// to the service or setting up its views.
		if (categoryId == null || categoryId.length() == 0) {
			finish();
			return;
		}
		if (title == null || title.length() == 0) {
			finish();
			return;
		}

		// Binding comes before the views are looked up, but replies are handled on the main
		// looper, which only runs them after onCreate returns, so every view field is set by then.
		handler = new CategoryDetailHandler(this);
        clientMessenger = new Messenger(handler);
        bindMessageService(serviceConnection);
        
		titleView = (TextView) findViewById(R.id.detail_title);
		titleView.setText(title);

		loadingStub = (ViewStub) findViewById(R.id.detail_loading_stub);
		errorView = (LinearLayout) findViewById(R.id.detail_error_view);
		emptyView = (LinearLayout) findViewById(R.id.detail_empty_view);
		
		refreshButton = (Button) findViewById(R.id.action_refresh_detail);
		refreshButton.setOnClickListener(this);

		categoryGrid = (GridView) findViewById(R.id.category_gridview);
		categoryAdapter = new SecondCategoryAdapter(this, categories);
		categoryGrid.setAdapter(categoryAdapter);
		categoryGrid.setOnItemClickListener(new CoursewareCategorySelectListener(this));
		
		slideAdapter = new CoursewareLibraryAdapter(this, slides);
		coursewareGrid = (PullToRefreshGridView)findViewById(R.id.gv_courseware_detail);
		// The scroll listener is set on both the wrapper and its inner grid; with both flags
		// false, image loading is not paused while scrolling or flinging.
		coursewareGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
				false, false));
		coursewareGrid.setOnRefreshListener(this);
		GridView gridView = coursewareGrid.getRefreshableView();
		gridView.setAdapter(slideAdapter);
		gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, false));
		gridView.setOnItemClickListener(new CoursewareItemClickListener(this));
		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        unbindMessageService(serviceConnection, CANONICAL_NAME, messageCodes);
    };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.action_back:
            finish();
            break;

        case R.id.action_refresh_detail:
            // A manual retry reloads categories, and slides follow on success; page is not reset
            // here.
            loadCategories();
            break;

        default:
            break;
		
        }
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// Only the slide grid is handled. Once lastPage is set, a pull shows the toast and ends
		// the spinner without sending a request.
		switch (refreshView.getId()) {
		case R.id.gv_courseware_detail:
			if (lastPage) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
				coursewareGrid.onRefreshComplete();
				return;
			} else {
				loadSlides();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Always asks for page 1 with 5 rows under categoryId, showing the loading view and hiding the
	 * error and empty views first.
	 */
	private final void loadCategories() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) loadingView.setVisibility(View.VISIBLE);
		} else if (loadingStub != null) {
			loadingView = (LinearLayout) loadingStub.inflate();
		}
		if (errorView != null && errorView.getVisibility() != View.GONE) errorView.setVisibility(View.GONE);
		if (emptyView != null && emptyView.getVisibility() != View.GONE) emptyView.setVisibility(View.GONE);
		
		String token = PreferenceManager.getDefaultSharedPreferences(this).getString("key_user_token", null);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("pid", categoryId);
		params.put("page", 1);
		params.put("rows", 5);
		sendBundle(QuerySlideCategoriesRequest.create(params));
	}
	
    /**
     * success is true only for result 1 with a slidecategories array present; any other outcome
     * shows the error view, and no slides request follows.
     */
    private final void handleCategoriesResult(Bundle data) {
        boolean success = false;
        ArrayList<Category> newest = new ArrayList<Category>();
        if (data != null) {
            String[] packedData = data.getStringArray("key_received_data");
            if (packedData[0].equals("200")) {
                if (JsonUtils.isValidJson(packedData[1])) {
                    try {
                        JSONObject jsonObject = new JSONObject(packedData[1]);
                        int resultCode = jsonObject.getInt("code");
                        
                        switch (resultCode) {
                            case 0:
                                break;
                            case 1:
                                JSONArray categoriesArray = null;
                                if (jsonObject.has("slidecategories")) {
                                    categoriesArray = jsonObject.getJSONArray("slidecategories");
                                }
                                
                                if (categoriesArray != null) {
                                    int length = categoriesArray.length();
                              
                                    // The "all" entry is built locally with only a name and always
                                    // sits at index 0, ahead of the parsed entries.
                                    Category first = new Category();
                                    first.name = getResources().getString(R.string.all);
                                    newest.add(first);
                                    for (int i = 0; i < length; i++) {
                                        Category category = Category.fromJson(categoriesArray.getJSONObject(i));
                                        if (category != null) newest.add(category);
                                    }
                                    
                                    success = true;
                                }
                                break;
                            default:
                                break;
                            }
                        
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse second courseware category: " + e.getMessage());
                    }
                }
            }
        }
        
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        if (success) {
            categories.clear();
            
            // The prepended entry counts toward the six: 5 categories from the server give 6
            // entries, all shown, while 8 give 9, of which the first 6 are kept.
            if (newest.size() < 7) {//超过6个分类，就只显示6个。
                categories.addAll(newest);
            } else {
                for (int i= 0; i < 6; i++) {
                    categories.add(newest.get(i));
                }
            }
            categoryAdapter.notifyDataSetChanged();
            categoryGrid.setSelection(0);
            // Slides load only after categories succeed, using the current subCategoryId and page.
            loadSlides();
        } else {
            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Not private, unlike the other loaders. Sends no token, only cid, scid, page and 20 rows, and
     * it hides the error and empty views first.
     */
    final void loadSlides() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) loadingView.setVisibility(View.VISIBLE);
		} else if (loadingStub != null) {
			loadingView = (LinearLayout) loadingStub.inflate();
		}
		if (errorView != null && errorView.getVisibility() != View.GONE) errorView.setVisibility(View.GONE);
		if (emptyView != null && emptyView.getVisibility() != View.GONE) emptyView.setVisibility(View.GONE);
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("cid", categoryId);
		params.put("scid", subCategoryId);
		params.put("page", page);
		params.put("rows", 20);
		sendBundle(QuerySlidesRequest.create(false, params));
	}

    
	/**
	 * lastPage comes from the count of parsed slides and is set even when the slides array is
	 * missing, since an empty list counts as fewer than 20. The grid is replaced rather than
	 * appended: each page that returns slides clears the earlier ones.
	 */
	private final void handleSlidesResult(Bundle data) {
        boolean success = false;
        ArrayList<Courseware> newest = new ArrayList<Courseware>();
        if (data != null) {
            String[] packedData = data.getStringArray("key_received_data");
            if (packedData[0].equals("200")) {
                if (JsonUtils.isValidJson(packedData[1])) {
                    try {
                        JSONObject jsonObject = new JSONObject(packedData[1]);
                        int resultCode = jsonObject.getInt("code");
                        
                        switch (resultCode) {
                        case 0:
                            break;
                        case 1:
                            JSONArray slidesArray = null;
                            if (jsonObject.has("slides")) {
                                slidesArray = jsonObject.getJSONArray("slides");
                            }
                            
                            if (slidesArray != null) {
                                int length = slidesArray.length();
                                for (int i = 0; i < length; i++) {
                                    Courseware slide = Courseware.fromJsonItem(slidesArray.getJSONObject(i));
                                    if (slide != null) newest.add(slide);
                                }
                                
                                success = true;
                            }
                            
                            if (newest.size() < 20) {
                                lastPage = true;
                            } else {
                                lastPage =  false;
                            }
                            break;
                        default:
                            break;
                        }
                    } catch (JSONException e) {
                        Log.e("rk", "can not parse courseware detail: " + e.getMessage());
                    }
                }
            }
        }
        
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        coursewareGrid.onRefreshComplete();
        
        if (success) {
            // An empty successful reply keeps the old slides on screen and leaves page unchanged.
            if (newest.size() > 0) {
                page += 1;
                slides.clear();
                slides.addAll(newest);
                if (slideAdapter != null) slideAdapter.notifyDataSetChanged();
                // page has already been advanced: a first page of 12 slides makes page 2 with no
                // toast, while a second page of 8 makes page 3 and shows it.
                if (lastPage && page > 2) {
                    Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            }

            if (slides.size() > 0) {
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Any failure, including a status other than 200, an invalid body, result 0 or a
            // missing array, shows the error view and leaves the current slides in place.
            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

}
