/*
 * Runs a screen with a cover-flow banner, a list of classes and a paged grid of one class's
 * shares, plus notice, book and courseware detail panes that slide in over the grid. Requests are
 * built as Bundles and sent with the inherited sendBundle. Replies come back as Messages to
 * ShareHandler, which picks a parse method from the message what and the bundle's
 * key_request_code. Each parser accepts a reply only when its first element is "200" and its JSON
 * body has code 1, then updates classes, shares or ebooks and notifies the matching adapter. The
 * paging fields page, noMorePages and showLastPageToast are shared by loadShares, loadAlbums and
 * their parsers, and are reset together by resetView and the reload button.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.content.ServiceConnection;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.BannerAdapter;
import com.melvera.redkangaroo.teacher.adapter.ClassListAdapter;
import com.melvera.redkangaroo.teacher.adapter.ShareAdapter;
import com.melvera.redkangaroo.teacher.adapter.ShareCategoryAdapter;
import com.melvera.redkangaroo.teacher.activity.BookDetailActivity;
import com.melvera.redkangaroo.teacher.activity.ClassShareActivity;
import com.melvera.redkangaroo.teacher.activity.CoursewarePlayerActivity;
import com.melvera.redkangaroo.teacher.activity.CreateNoticeActivity;
import com.melvera.redkangaroo.teacher.activity.DeleteActivity;
import com.melvera.redkangaroo.teacher.request.gallery.GalleryListRequest;
import com.melvera.redkangaroo.teacher.request.gallery.BannerGalleryRequest;
import com.melvera.redkangaroo.teacher.request.share.ClassShareListRequest;
import com.melvera.redkangaroo.teacher.api.classes.ClassListRequest;
import com.melvera.redkangaroo.teacher.model.ResourceInfo;
import com.melvera.redkangaroo.teacher.model.Resource;
import com.melvera.redkangaroo.teacher.model.SchoolClass;
import com.melvera.redkangaroo.teacher.model.Share;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.view.CoverFlow;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch serves every button, onItemClick serves the class list, and onRefresh serves
 * the pull-to-refresh share grid.
 */
public class ClassShareFragment extends MessageFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<GridView> {
	/**
	 * Identifies this fragment to ServiceBinder and to unbindMessageService, so the same value
	 * must be used for binding and unbinding.
	 */
	public final static String CLASS_NAME = ClassShareFragment.class.getCanonicalName();

	/**
	 * Created in onCreate and wrapped by replyMessenger, so replies to requests end up in
	 * ShareHandler.handleMessage.
	 */
	private ShareHandler handler;

	/**
	 * The same array is passed to ServiceBinder at construction and to unbindMessageService in
	 * onDestroy, so any edit applies to both calls.
	 */
	private final int[] requestCodes = { 141, 117, 118, 128, 116 };

	/**
	 * Built at field initialisation with CLASS_NAME and requestCodes, which both appear above it
	 * and are therefore already set.
	 */
	private ServiceConnection connection = new ServiceBinder(CLASS_NAME, requestCodes);

	// 封面轮播
	private CoverFlow coverFlow;
	/**
	 * Backed by the ebooks list itself, so changes to ebooks show in the banner only after
	 * notifyDataSetChanged.
	 */
	private BannerAdapter coverAdapter;

	// 班级列表
	private LinearLayout classView;
	private Button createNoticeButton;
	private ListView classList;
	/**
	 * Backed by classes, which parseClasses replaces in place.
	 */
	private ClassListAdapter classAdapter;

	// 班级分享
	LinearLayout shareView;
	private ImageButton backButton;
	private TextView className;
	private ImageButton reloadButton;
	private GridView shareCategoryGrid;
	private PullToRefreshGridView shareGrid;
	/**
	 * Backed by shares. parseShares appends pages to that list, while parseAlbums rebuilds it from
	 * scratch.
	 */
	ShareAdapter shareAdapter;

	// 公告详情
	LinearLayout noticeView;
	private ImageButton closeNoticeButton;
	ImageButton deleteNoticeButton;
	ImageButton deleteBookButton;
	ImageButton deleteCoursewareButton;
	TextView noticeTitle;
	TextView noticeTime;
	TextView noticeContent;
	TextView noticeAuthor;

	// 电子书详情
	LinearLayout bookView;
	private ImageButton closeBookButton;
	TextView bookTitle;
	ImageView bookCover;
	TextView bookTime;
	TextView bookAuthor;
	TextView bookReason;
	private Button bookDetailButton;

	// 课件详情
	LinearLayout coursewareView;
	private ImageButton closeCoursewareButton;
	TextView coursewareTitle;
	ImageView coursewareCover;
	TextView coursewareTime;
	TextView coursewareAuthor;
	TextView coursewareReason;
	private Button coursewareDetailButton;

	// 通用视图
	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private LinearLayout listEmptyView;
	private LinearLayout listErrorView;
	LinearLayout shareErrorView;
	LinearLayout shareEmptyView;
	private Button refreshButton;

	/**
	 * Its selectedPosition is reset to 0 by the back button, together with shareType.
	 */
	ShareCategoryAdapter categoryAdapter;

	/**
	 * Replaced only when a class reply parses with code 1. After a failed fetch the previous list
	 * stays on screen.
	 */
	private final ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>();
	/**
	 * Cleared by resetView and the reload button before the first page is fetched again.
	 */
	final ArrayList<Share> shares = new ArrayList<Share>();
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Labels for the category tabs. createView fills them, and the album label sits at index 4,
	 * the same value onRefresh treats as the album type.
	 */
	private String[] categories;

	private Animation slideOutRightAnim;
	private Animation slideOutLeftAnim;
	private Animation slideInRightAnim;
	private Animation slideInLeftAnim;

	// 班级分享数据
	int page = 1;
	/**
	 * Set by a parser when a reply holds fewer than 20 raw entries. While it is true, loadShares
	 * and loadAlbums send nothing.
	 */
	boolean noMorePages = false;
	String classId;
	/**
	 * Sent as the "type" parameter of share requests. 0 is restored when leaving the share view.
	 */
	int shareType = 0;
	String serverId;

	/**
	 * A false value suppresses one last-page toast in the next parse, and the parser then sets it
	 * back to true.
	 */
	private boolean showLastPageToast = true;

	/**
	 * Filled by parseEbooks through appending. reloadEbooks clears it first, so the banner is not
	 * duplicated.
	 */
	final ArrayList<Resource> ebooks = new ArrayList<Resource>();
	String bookId;
	String coursewareId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before replyMessenger wraps it, and both are set before
		// bindMessageService is called.
		handler = new ShareHandler(this);
		replyMessenger = new Messenger(handler);

		bindMessageService(getActivity(), connection);

		// Five slots, matching the five tab labels assigned in createView.
		categories = new String[5];

		// The four slide animations are loaded once here and reused by every show and hide in
		// onClick and resetView.
		slideOutRightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_from_right);
		slideOutLeftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_from_left);

		slideInRightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
		slideInLeftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout contentView = (RelativeLayout) View.inflate(getActivity(), R.layout.class_share, null);

		// 封面轮播
		coverFlow = (CoverFlow) contentView.findViewById(R.id.banner_cover);
		coverAdapter = new BannerAdapter(getActivity(), ebooks);
		coverFlow.setAdapter(coverAdapter);
		// Starts the banner at position 100. parseEbooks applies the same selection again after
		// new ebooks arrive.
		coverFlow.setSelection(100);
		coverFlow.setOnItemClickListener(new PicItemClickListener(this));

		// 班级列表
		classView = (LinearLayout) contentView.findViewById(R.id.class_view);
		createNoticeButton = (Button) contentView.findViewById(R.id.create_notice);
		createNoticeButton.setOnClickListener(this);

		classList = (ListView) contentView.findViewById(R.id.class_list);
		classAdapter = new ClassListAdapter(getActivity(), classes);
		classList.setAdapter(classAdapter);
		classList.setOnItemClickListener(this);

		// 班级分享
		shareView = (LinearLayout) contentView.findViewById(R.id.share_view);
		backButton = (ImageButton) contentView.findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		className = (TextView) contentView.findViewById(R.id.class_name);

		reloadButton = (ImageButton) contentView.findViewById(R.id.action_reload);
		reloadButton.setOnClickListener(this);
		shareCategoryGrid = (GridView) contentView.findViewById(R.id.share_category_gridview);
		// Order here fixes which tab sits at which grid position.
		categories[0] = getActivity().getResources().getString(R.string.all);
		categories[1] = getActivity().getResources().getString(R.string.notice_share);
		categories[2] = getActivity().getResources().getString(R.string.reading_share);
		categories[3] = getActivity().getResources().getString(R.string.courseware_share);
		categories[4] = getActivity().getResources().getString(R.string.child_album);

		categoryAdapter = new ShareCategoryAdapter(getActivity(), categories);
		shareCategoryGrid.setAdapter(categoryAdapter);
		shareCategoryGrid.setOnItemClickListener(new AlbumTabClickListener(this));

		shareGrid = (PullToRefreshGridView) contentView.findViewById(R.id.class_share_grid);
		shareGrid.setOnRefreshListener(this);

		// The pull-to-refresh wrapper holds an inner GridView, and the adapter and item listener
		// have to be attached to that inner view.
		GridView actualGrid = shareGrid.getRefreshableView();

		shareAdapter = new ShareAdapter(getActivity(), shares);
		actualGrid.setAdapter(shareAdapter);
		actualGrid.setOnItemClickListener(new AlbumItemClickListener(this));

		// 公告详情
		noticeView = (LinearLayout) contentView.findViewById(R.id.notice_view);
		closeNoticeButton = (ImageButton) contentView.findViewById(R.id.action_close_notice);
		deleteNoticeButton = (ImageButton) contentView.findViewById(R.id.action_delete_notice);
		deleteBookButton = (ImageButton) contentView.findViewById(R.id.action_delete_book);
		deleteCoursewareButton = (ImageButton) contentView.findViewById(R.id.action_delete_courseware);
		closeNoticeButton.setOnClickListener(this);
		deleteNoticeButton.setOnClickListener(this);
		deleteBookButton.setOnClickListener(this);
		deleteCoursewareButton.setOnClickListener(this);

		noticeTitle = (TextView) contentView.findViewById(R.id.notice_title);
		noticeContent = (TextView) contentView.findViewById(R.id.notice_content);
		noticeAuthor = (TextView) contentView.findViewById(R.id.notice_author);
		noticeTime = (TextView) contentView.findViewById(R.id.notice_time);

		// 电子书详情
		bookView = (LinearLayout) contentView.findViewById(R.id.book_view);
		closeBookButton = (ImageButton) contentView.findViewById(R.id.action_close_book);
		closeBookButton.setOnClickListener(this);

		bookCover = (ImageView) contentView.findViewById(R.id.book_cover);
		bookTitle = (TextView) contentView.findViewById(R.id.book_title);
		bookTime = (TextView) contentView.findViewById(R.id.book_time);
		bookAuthor = (TextView) contentView.findViewById(R.id.book_author);
		bookReason = (TextView) contentView.findViewById(R.id.book_reason);
		bookDetailButton = (Button) contentView.findViewById(R.id.action_book_detail);
		bookDetailButton.setOnClickListener(this);

		// 课件详情

		coursewareView = (LinearLayout) contentView.findViewById(R.id.courseware_view);
		closeCoursewareButton = (ImageButton) contentView.findViewById(R.id.action_close_courseware);
		closeCoursewareButton.setOnClickListener(this);

		coursewareCover = (ImageView) contentView.findViewById(R.id.courseware_cover);
		coursewareTitle = (TextView) contentView.findViewById(R.id.courseware_title);
		coursewareAuthor = (TextView) contentView.findViewById(R.id.courseware_author);
		coursewareReason = (TextView) contentView.findViewById(R.id.courseware_reason);
		coursewareTime = (TextView) contentView.findViewById(R.id.courseware_time);
		coursewareDetailButton = (Button) contentView.findViewById(R.id.action_courseware_detail);
		coursewareDetailButton.setOnClickListener(this);

		// 通用视图
		loadingStub = (ViewStub) contentView.findViewById(R.id.loading_stub);
		listErrorView = (LinearLayout) contentView.findViewById(R.id.list_error_view);
		listEmptyView = (LinearLayout) contentView.findViewById(R.id.list_empty_view);
		shareErrorView = (LinearLayout) contentView.findViewById(R.id.share_error_view);
		shareEmptyView = (LinearLayout) contentView.findViewById(R.id.share_empty_view);
		refreshButton = (Button) contentView.findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);

		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds with the same connection, name and codes that were used for binding in onCreate.
		unbindMessageService(getActivity(), connection, CLASS_NAME, requestCodes);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the request code; no result is processed here.
		Log.e("rk", "MyClassFragment -> onActivityResult: " + requestCode);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes classes directly, because classAdapter is backed by that list.
		SchoolClass schoolClass = classes.get(position);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Opens ClassShareActivity with the chosen class's id and name instead of switching to the
		// in-fragment share view.
		intent.setClass(getActivity(), ClassShareActivity.class);
		intent.putExtra("key_class_id", schoolClass.classId);
		intent.putExtra("key_class_name", schoolClass.className);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Each case reacts to one view id. Every case that launches an activity reuses the one
		// intent variable declared in the create_notice case.
		switch (v.getId()) {
		case R.id.create_notice:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(getActivity(), CreateNoticeActivity.class);
			startActivity(intent);

			break;
		case R.id.action_back:
			// Slides the class list back in from the left and the share view out to the right.
			// Each step runs only if that view isn't already in its target state, so no animation
			// replays.
			if (classView != null && classView.getVisibility() != View.VISIBLE) {
				classView.setVisibility(View.VISIBLE);

				classView.startAnimation(slideInLeftAnim);
			}

			if (shareView != null && shareView.getVisibility() != View.GONE) {
				// Resets the category to the first tab, both in the request field and in the tab
				// highlight. Paging state and the shares list are left as they are.
				shareType = 0;
				categoryAdapter.selectedPosition = 0;
				categoryAdapter.notifyDataSetChanged();

				shareView.setVisibility(View.GONE);

				shareView.startAnimation(slideOutRightAnim);
			}

			break;
		case R.id.action_reload:
			// Drops all loaded shares and restarts paging from page 1 with the current class and
			// type, as resetView does but without changing which pane is visible.
			shares.clear();
			if (shareAdapter != null) {
				shareAdapter.notifyDataSetChanged();
			}

			page = 1;
			noMorePages = false;
			loadShares();

			break;
		case R.id.action_close_notice:
			// Hides the notice pane and brings the share grid back. The guards keep an already
			// hidden pane from animating again.
			if (noticeView != null && noticeView.getVisibility() != View.GONE) {
				noticeView.setVisibility(View.GONE);

				noticeView.startAnimation(slideOutRightAnim);
			}

			if (shareView != null && shareView.getVisibility() != View.VISIBLE) {
				shareView.setVisibility(View.VISIBLE);

				shareView.startAnimation(slideInLeftAnim);
			}

			break;
		case R.id.action_delete_notice:

			// Sends whatever serverId holds at click time, which is null if the field was never
			// set. The notice, book and courseware delete buttons differ only in their key_type
			// value, which is 1 here.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("key_type", 1);
			intent.putExtra("key_server_id", serverId);

			intent.setClass(getActivity(), DeleteActivity.class);
			startActivity(intent);

			break;
		case R.id.action_close_book:
			if (bookView != null && bookView.getVisibility() != View.GONE) {
				bookView.setVisibility(View.GONE);

				bookView.startAnimation(slideOutRightAnim);
			}

			if (shareView != null && shareView.getVisibility() != View.VISIBLE) {
				shareView.setVisibility(View.VISIBLE);

				shareView.startAnimation(slideInLeftAnim);
			}

			break;
		case R.id.action_delete_book:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Same delete flow as for the notice, but with key_type 10.
			intent.putExtra("key_type", 10);
			intent.putExtra("key_server_id", serverId);

			intent.setClass(getActivity(), DeleteActivity.class);
			startActivity(intent);

			break;
		case R.id.action_book_detail:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Passes bookId as it stands when clicked.
			intent.putExtra("key_book_id", bookId);

			intent.setClass(getActivity(), BookDetailActivity.class);
			startActivity(intent);

			break;
		case R.id.action_close_courseware:
			if (coursewareView != null && coursewareView.getVisibility() != View.GONE) {
				coursewareView.setVisibility(View.GONE);

				coursewareView.startAnimation(slideOutRightAnim);
			}

			if (shareView != null && shareView.getVisibility() != View.VISIBLE) {
				shareView.setVisibility(View.VISIBLE);

				shareView.startAnimation(slideInLeftAnim);
			}

			break;
		case R.id.action_delete_courseware:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("key_type", 11);
			intent.putExtra("key_server_id", serverId);

			intent.setClass(getActivity(), DeleteActivity.class);
			startActivity(intent);

			break;
		case R.id.action_courseware_detail:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The courseware id is passed under key_server_id, not under a courseware-specific
			// key.
			intent.putExtra("key_server_id", coursewareId);

			intent.setClass(getActivity(), CoursewarePlayerActivity.class);
			startActivity(intent);

			break;
		case R.id.action_refresh:
			// Retries the class list request, which shows the loading view and updates the list or
			// error views when the reply is parsed.
			requestClasses();
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// 相册分类需先加载相册
		if(shareType == 4 )
			loadAlbums();
		loadShares();

	}

	/**
	 * Shows the loading view, then sends the class request. A reply with message 118 and request
	 * code 201 goes to parseClasses, which hides the loading view again.
	 */
	private final void requestClasses() {
		showLoading();

		// The token is null when no key_user_token has been stored, and it is sent as is.
		String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);

		ClassListRequest classApi = null;
		Bundle bundle = classApi.createRequest(params);
		sendBundle(bundle);
	}

	/**
	 * Parses a class reply and shows one of three states: list, empty view or error view. Only a
	 * successful parse replaces the list, so stale classes survive a failed fetch.
	 */
	private final void parseClasses(Bundle data) {
		boolean ok = false;
		final ArrayList<SchoolClass> newClasses = new ArrayList<SchoolClass>();

		if (data != null) {
			String[] receivedData = data.getStringArray("key_received_data");
			// Element 0 is compared with "200", and element 1 must pass JsonUtils.isValidJson
			// before it is parsed.
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					JSONObject root = new JSONObject(receivedData[1]);
					int code = root.getInt("code");

					JSONArray array;
					JSONObject jsonClass;
					SchoolClass schoolClass;
					// Only code 1 with a "classes" array counts as success. Code 0 and any other
					// code leave ok false.
					switch (code) {
					case 1:
						if (root.has("classes")) {
							array = root.getJSONArray("classes");

							final int size = array.length();
							for (int index = 0; index < size; ++index) {
								jsonClass = array.getJSONObject(index);
								// Entries for which fromJson returns null are skipped without
								// failing the whole reply.
								schoolClass = SchoolClass.fromJson(jsonClass);
								if (schoolClass != null) {
									newClasses.add(schoolClass);
								}
							}

							ok = true;
						}

						break;
					case 0:
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse classes: " + e.getMessage());
				}
			}
		}

		// The loading view is hidden before the result is applied, whether parsing succeeded or
		// failed.
		hideLoading();

		if (ok) {
			classes.clear();
			classes.addAll(newClasses);
			if (classAdapter != null) {
				classAdapter.notifyDataSetChanged();
			}
		}

		// For example, if 3 classes are already shown and a reply fails, ok is false but the size
		// is 3, so both empty and error views stay hidden. If a reply succeeds with 0 classes, the
		// empty view shows. If it fails with no classes, the error view shows.
		if (classes.size() > 0) {
			if (listEmptyView != null && listEmptyView.getVisibility() != View.GONE) {
				listEmptyView.setVisibility(View.GONE);
			}

			if (listErrorView != null && listErrorView.getVisibility() != View.GONE) {
				listErrorView.setVisibility(View.GONE);
			}
		} else if (ok) {
			if (listEmptyView != null && listEmptyView.getVisibility() != View.VISIBLE) {
				listEmptyView.setVisibility(View.VISIBLE);
			}

			if (listErrorView != null && listErrorView.getVisibility() != View.GONE) {
				listErrorView.setVisibility(View.GONE);
			}
		} else {
			if (listEmptyView != null && listEmptyView.getVisibility() != View.GONE) {
				listEmptyView.setVisibility(View.GONE);
			}

			if (listErrorView != null && listErrorView.getVisibility() != View.VISIBLE) {
				listErrorView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Same paging guard as loadShares. While noMorePages is set it only stops the refresh spinner,
	 * and it shows the last-page toast when at least one page was already advanced. The request
	 * itself carries no type.
	 */
	final void loadAlbums() {
		if (noMorePages) {
			if (page > 1) {
				Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
			}

			// This must run on the early-return path too, or the pull-to-refresh indicator keeps
			// spinning.
			shareGrid.onRefreshComplete();
		} else {
			String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
					"key_user_token", null);

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("cid", classId);
			params.put("page", page);
			params.put("rows", 20);

			Bundle bundle = GalleryListRequest.create(params);
			sendBundle(bundle);
		}

	}

	//加载相册
	private final void parseAlbums(Bundle data) {
		// Rebuilds shares from an album reply. The list is replaced rather than extended, so only
		// the latest page of albums is shown, always after the "add album" entry.
		boolean ok = false;
		final ArrayList<ResourceInfo> newShares = new ArrayList<ResourceInfo>();

		if (data != null) {
			final String[] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					final JSONObject root = new JSONObject(receivedData[1]);
					final int code = root.getInt("code");

					JSONArray array;
					JSONObject jsonClass;
					ResourceInfo share;
					switch (code) {
					case 1:
						if (root.has("galleries")) {

							array = root.getJSONArray("galleries");

							final int size = array.length();
							for (int index = 0; index < size; ++index) {
								jsonClass = array.getJSONObject(index);
								share = ResourceInfo.parseResource(jsonClass);
								if (share != null) {
									newShares.add(share);
								}
							}
							// Uses the raw array length, so entries that fail to parse still
							// count. For example, 20 entries with 2 unparseable ones still leave
							// noMorePages false.
							noMorePages = size < 20;

							ok = true;
						}

						break;
					case 0:
						Toast.makeText(getActivity(), R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();

						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse shares: " + e.getMessage());
				}
			}
		}



		// Counts only the entries that parsed, which decides whether page advances.
		final int newSharesSize = newShares.size();

		// Stops the refresh spinner before the grid contents change.
		shareGrid.onRefreshComplete();

		// The list is cleared even when parsing fails, but the adapter is only notified in the
		// success branch.
		shares.clear();

		if (ok) {
			// The first item is always the "add album" entry. It has time -1 and type 4, so item
			// handlers can tell it apart from real albums.
			Share share = new Share();
			// The cover field here holds the drawable object's toString() text, not a URL.
			share.cover = getResources().getDrawable(R.drawable.default_icon).toString();
			share.type = 4;
			share.time = -1;
			share.title = getString(R.string.add_album);;
			// 首项为添加相册入口
			shares.add(share);

			if (newSharesSize > 0) {

				// For example, page 1 returning 5 albums moves page to 2, and with 5 < 20
				// noMorePages is now true.
				page++;
				for ( ResourceInfo shareInfo : newShares) {
					share=new Share();

					share.type=4;
					share.time = shareInfo.createTime;
					share.cover = shareInfo.cover;
					Log.d("rk","mcover="+shareInfo.cover);
					share.title = shareInfo.name;
					share.content = shareInfo.description;
					share.id = shareInfo.resourceId;

					shares.add(share);
				}


			}

			if (shareAdapter != null) {
				shareAdapter.notifyDataSetChanged();
			}

			// The toast needs page above 2, so a final page is only announced after at least two
			// pages advanced. When the toast is not shown, the flag is set back to true, so a
			// suppression lasts for one parse only.
			if (noMorePages && page > 2 && showLastPageToast) {
				Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
			} else {
				showLastPageToast = true;
			}

			if (shareErrorView != null && shareErrorView.getVisibility() != View.GONE) {
				shareErrorView.setVisibility(View.GONE);
			}
		} else {

			// On failure only the error view is shown. The empty view is not touched in this
			// method.
			if (shareErrorView != null && shareErrorView.getVisibility() != View.VISIBLE) {
				shareErrorView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Always requests page 1 with 20 rows. Replies with request code 1310 are parsed by
	 * parseEbooks.
	 */
	private final void requestEbooks() {
		String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
				"key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("page", 1);
		params.put("rows", 20);

		Bundle bundle = BannerGalleryRequest.create(params);
		sendBundle(bundle);
	}

	/**
	 * Clears the banner list and notifies the adapter before sending the request, because
	 * parseEbooks appends instead of replacing.
	 */
	private final void reloadEbooks() {
		ebooks.clear();
		if (coverAdapter != null) {
			coverAdapter.notifyDataSetChanged();
		}

		requestEbooks();
	}

	/**
	 * Appends banner entries from a reply that holds a "galleries" array, using Resource.fromJson
	 * and skipping null results. Banner replies have no paging state.
	 */
	private final void parseEbooks(Bundle data) {
		boolean ok = false;
		final ArrayList<Resource> newEbooks = new ArrayList<Resource>();

		if (data != null) {
			final String[] receivedData = data.getStringArray("key_received_data");

			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					final JSONObject root = new JSONObject(receivedData[1]);
					final int code = root.getInt("code");

					JSONArray array;
					JSONObject jsonBook;
					Resource eBook;
					switch (code) {
					case 1:

						if (root.has("galleries")) {
							Log.d("rk", "parseAlbum 3");

							array = root.getJSONArray("galleries");

							int size = array.length();
							for (int index = 0; index < size; ++index) {

								jsonBook = array.getJSONObject(index);

								eBook = Resource.fromJson(jsonBook);

								if (eBook != null) {
									eBook.toString();
									newEbooks.add(eBook);
								}
							}

							ok = true;
						}

						break;
					case 0:

						break;
					default:

						break;
					}
				} catch (JSONException e) {
					Log.e("rk", "can not parse ebooks: " + e.getMessage());
				}
			}
		}

		// A successful reply with no entries leaves the banner as it is, which after reloadEbooks
		// means empty.
		if (ok && newEbooks.size() > 0) {
			ebooks.addAll(newEbooks);

			if (coverAdapter != null) {
				coverAdapter.notifyDataSetChanged();
			}

			// Re-applies the starting selection of 100 after the adapter's contents change.
			coverFlow.setSelection(100);
		}
	}

	/**
	 * Sends one page of class shares using classId, shareType and page, 20 rows each. While
	 * noMorePages is true it only stops the spinner, and it shows the last-page toast when page is
	 * above 1.
	 */
	final void loadShares() {
		if (noMorePages) {
			if (page > 1) {
				Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
			}

			shareGrid.onRefreshComplete();
		} else {
			String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
					"key_user_token", null);

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("token", token);
			params.put("cid", classId);
			params.put("page", page);
			params.put("rows", 20);
			params.put("type", shareType);

			Bundle bundle = ClassShareListRequest.create(params);
			sendBundle(bundle);
		}

	}

	//加载班级分享
	private final void parseShares(Bundle data) {
		// Appends one page of class shares, advances paging and picks between the grid, the empty
		// view and the error view. Code 0 also shows a fetch-failed toast.
		boolean ok = false;
		final ArrayList<Share> newShares = new ArrayList<Share>();

		if (data != null) {
			final String[] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					final JSONObject root = new JSONObject(receivedData[1]);
					final int code = root.getInt("code");

					JSONArray array;
					JSONObject jsonClass;
					Share share;
					switch (code) {
					case 1:
						if (root.has("classshares")) {
							array = root.getJSONArray("classshares");

							final int size = array.length();
							for (int index = 0; index < size; ++index) {
								jsonClass = array.getJSONObject(index);
								share = Share.parseShare(jsonClass);
								if (share != null) {
									newShares.add(share);
								}
							}
							// For example, a first page of 20 entries keeps noMorePages false. A
							// second page of 7 sets it to true, so the next loadShares sends
							// nothing.
							noMorePages = size < 20;

							ok = true;
						}

						break;
					case 0:
						Toast.makeText(getActivity(), R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();

						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse shares: " + e.getMessage());
				}
			}
		}

		final int newSharesSize = newShares.size();

		shareGrid.onRefreshComplete();

		if (ok) {
			if (newSharesSize > 0) {

				// Continuing that example, page goes from 1 to 2 and then to 3, so the toast check
				// below sees page > 2 after the second page.
				page++;
				shares.addAll(newShares);

				if (shareAdapter != null) {
					shareAdapter.notifyDataSetChanged();
				}
			}

			// If the very first page is also the last one, page is only 2 and no toast appears.
			if (noMorePages && page > 2 && showLastPageToast) {
				Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
			} else {
				showLastPageToast = true;
			}
		}

		// For example, an empty grid after a successful reply shows the empty view, while an empty
		// grid after a failed reply shows the error view. A grid that already holds items hides
		// both, even if the latest page failed.
		if (shares.size() == 0) {
			if (ok) {
				if (shareEmptyView != null && shareEmptyView.getVisibility() != View.VISIBLE) {
					shareEmptyView.setVisibility(View.VISIBLE);
				}

				if (shareErrorView != null && shareErrorView.getVisibility() != View.GONE) {
					shareErrorView.setVisibility(View.GONE);
				}
			} else {
				if (shareEmptyView != null && shareEmptyView.getVisibility() != View.GONE) {
					shareEmptyView.setVisibility(View.GONE);
				}

				if (shareErrorView != null && shareErrorView.getVisibility() != View.VISIBLE) {
					shareErrorView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (shareEmptyView != null && shareEmptyView.getVisibility() != View.GONE) {
				shareEmptyView.setVisibility(View.GONE);
			}

			if (shareErrorView != null && shareErrorView.getVisibility() != View.GONE) {
				shareErrorView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Hides every detail pane, brings back the share grid, empties it and reloads from page 1 with
	 * the current classId and shareType. The handler calls it for message 128, after setting
	 * showLastPageToast to false.
	 */
	private final void resetView() {
		if (noticeView != null && noticeView.getVisibility() != View.GONE) {
			noticeView.setVisibility(View.GONE);

			noticeView.startAnimation(slideOutRightAnim);
		}

		if (bookView != null && bookView.getVisibility() != View.GONE) {
			bookView.setVisibility(View.GONE);

			bookView.startAnimation(slideOutRightAnim);
		}

		if (coursewareView != null && coursewareView.getVisibility() != View.GONE) {
			coursewareView.setVisibility(View.GONE);

			coursewareView.startAnimation(slideOutRightAnim);
		}

		if (shareView != null && shareView.getVisibility() != View.VISIBLE) {
			shareView.setVisibility(View.VISIBLE);

			shareView.startAnimation(slideInLeftAnim);
		}

		shares.clear();
		if (shareAdapter != null) {
			shareAdapter.notifyDataSetChanged();
		}

		page = 1;
		noMorePages = false;
		loadShares();
	}

	/**
	 * Success with code 1 only triggers reloadEbooks. A failure shows nothing to the user and
	 * leaves every view unchanged.
	 */
	private final void parseOperationResult(Bundle data) {
		boolean ok = false;

		if (data != null) {
			final String[] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					final JSONObject root = new JSONObject(receivedData[1]);
					final int code = root.getInt("code");

					switch (code) {
					case 1:
						ok = true;
						break;
					case 0:
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse result: " + e.getMessage());
				}
			}
		}

		if (ok) {
			reloadEbooks();
		}
	}

	/**
	 * Handles replies with request code 1302 exactly like parseOperationResult does: success
	 * reloads the banner.
	 */
	private final void parseRemoveResult(Bundle data) {
		boolean ok = false;

		if (data != null) {
			final String[] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					final JSONObject root = new JSONObject(receivedData[1]);
					final int code = root.getInt("code");

					switch (code) {
					case 1:
						ok = true;
						break;
					case 0:
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse result: " + e.getMessage());
				}
			}
		}

		if (ok) {
			reloadEbooks();
		}
	}

	/**
	 * Handles replies with request code 1301 the same way, reloading the banner on success.
	 */
	private final void parseUpdateResult(Bundle data) {
		boolean ok = false;

		if (data != null) {
			final String[] receivedData = data.getStringArray("key_received_data");
			if (receivedData[0].equals("200") && JsonUtils.isValidJson(receivedData[1])) {
				try {
					final JSONObject root = new JSONObject(receivedData[1]);
					final int code = root.getInt("code");

					switch (code) {
					case 1:
						ok = true;
						break;
					case 0:
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e("rk", "can not parse result: " + e.getMessage());
				}
			}
		}

		if (ok) {
			reloadEbooks();
		}
	}

	/**
	 * The first call inflates the stub and keeps the result, because a ViewStub can only be
	 * inflated once. Later calls just make the cached view visible again.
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
	 * Does nothing until showLoading has inflated the view at least once.
	 */
	private final void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * A static nested class holding only a weak reference, so the messenger's handler does not
	 * keep the fragment from being collected. Messages arriving after that are dropped.
	 */
	private final static class ShareHandler extends Handler {
		private final WeakReference<ClassShareFragment> owner;

		public ShareHandler(ClassShareFragment activity) {
			owner = new WeakReference<ClassShareFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ClassShareFragment activity = owner.get();
			if (activity != null) {
				Bundle data = msg.getData();
				// The request code is read for every message but only used to route message 118.
				int requestCode = data.getInt("key_request_code");

				switch (msg.what) {
				// Message 141 starts both the class list and the banner loads.
				case 141:
					activity.requestClasses();
					activity.reloadEbooks();
					break;
				case 128:
					activity.showLastPageToast = false;

					activity.resetView();
					break;
				case 116:
					activity.requestClasses();
					break;
				case 118:
					// Each request code has its own parser. A 118 message with a code not listed
					// here is ignored.
					if (requestCode == 201) {
						activity.parseClasses(data);
					} else if (requestCode == 701) {
						activity.parseShares(data);
					}
					else if(requestCode == 1303)
					{
						activity.parseAlbums(data);
					}
					else if (requestCode == 1300) {
						activity.parseOperationResult(data);
					} else if (requestCode == 1302) {
						activity.parseRemoveResult(data);
					} else if (requestCode == 1301) {
						activity.parseUpdateResult(data);
					} else if (requestCode == 1310) {
						activity.parseEbooks(data);
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
