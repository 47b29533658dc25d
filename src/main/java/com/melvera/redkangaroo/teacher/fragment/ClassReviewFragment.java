/*
 * Drives a teacher screen built from four stacked panels: a class list, a student grid, one
 * student's review grid and one review's comment thread. Only one panel shows at a time, and the
 * others slide in and out. Data comes from a bound message service. Each load method builds a
 * parameter map with the saved user token and passes a request bundle to sendBundle. Replies
 * arrive on MessageHandler, which routes code-118 responses by request code to the matching handle
 * method; that method parses the JSON body, refills the shared list behind an adapter and picks
 * the empty or error view. Reviews and comments are paged 20 rows at a time, using page counters
 * and ended flags kept in fields.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.activity.CreateReviewActivity;
import com.melvera.redkangaroo.teacher.activity.DeleteActivity;
import com.melvera.redkangaroo.teacher.activity.StudentListActivity;
import com.melvera.redkangaroo.teacher.adapter.ClassListAdapter;
import com.melvera.redkangaroo.teacher.adapter.ReviewAdapter;
import com.melvera.redkangaroo.teacher.adapter.ReviewCommentAdapter;
import com.melvera.redkangaroo.teacher.adapter.StudentAdapter;
import com.melvera.redkangaroo.teacher.api.classes.ClassListRequest;
import com.melvera.redkangaroo.teacher.api.review.ReviewCommentListRequest;
import com.melvera.redkangaroo.teacher.api.review.ReviewCommentPostRequest;
import com.melvera.redkangaroo.teacher.api.review.ReviewListRequest;
import com.melvera.redkangaroo.teacher.api.student.StudentListRequest;
import com.melvera.redkangaroo.teacher.model.Child;
import com.melvera.redkangaroo.teacher.model.Review;
import com.melvera.redkangaroo.teacher.model.ReviewComment;
import com.melvera.redkangaroo.teacher.model.SchoolClass;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class and Student Review.
 */
public class ClassReviewFragment extends MessageFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<GridView> {

	/**
	 * Used as the registration name when binding and again when unbinding, so the same string
	 * identifies this fragment on both calls.
	 */
	public static final String CLASS_NAME = ClassReviewFragment.class
			.getCanonicalName();

	private LinearLayout classView, studentView;
	private Button createReviewButton;
	private ListView classList;
	private ImageButton backButton, reloadButton;
	private TextView classNameText;
	private GridView studentGrid;

	private ImageButton closeReviewButton, reloadReviewButton;
	LinearLayout reviewView;
	private TextView reviewTitleText;
	private PullToRefreshGridView reviewGrid;

	private ImageButton closeCommentButton, deleteReviewButton;
	LinearLayout reviewCommentView;
	TextView reviewContentText, reviewTimeText;
	private PullToRefreshListView commentList;
	private EditText commentEditor;
	private Button postCommentButton;

	private ViewStub loadingStub;
	private LinearLayout loadingView, classErrorView, classEmptyView,
			studentErrorView, studentEmptyView, reviewEmptyView,
			commentEmptyView;
	private Button refreshButton;

	private MessageHandler messageHandler;
	private ServiceConnection serviceConnection;

	private ClassListAdapter classAdapter;
	private StudentAdapter studentAdapter;
	/**
	 * The selected class and student for the student and review requests; studentId is taken from
	 * the tapped grid item, and classId is sent as it stands in both requests.
	 */
	private String classId, studentId;

	private ReviewAdapter reviewAdapter;
	/**
	 * Next review page to request, starting at 1; handleReviewsResult advances it only when a page
	 * brings at least one review.
	 */
	private int reviewPage = 1;
	/**
	 * Set once a successful page holds fewer than 20 items; while it is true, loadReviews sends
	 * nothing.
	 */
	private boolean reviewsEnded = false;
	final ArrayList<Review> reviews = new ArrayList<Review>();
	
	/**
	 * Comment-thread state mirrors the review paging fields: reviewId names the review whose
	 * comments are loaded and posted to, commentPage and commentsEnded track paging, and comments
	 * backs commentAdapter.
	 */
	String reviewId;
	ReviewCommentAdapter commentAdapter;
	int commentPage = 1;
	boolean commentsEnded = false;
	final ArrayList<ReviewComment> comments = new ArrayList<ReviewComment>();

	private Animation slideOutRightAnim, slideOutLeftAnim, slideInRightAnim,
			slideInLeftAnim, shakeAnim;

	// message codes this fragment registers for with the message service
	private final int[] messageCodes = { 141, 117, 118, 116, 131, 169 };

	/**
	 * Backing lists handed to the adapters in createView; the handlers change them in place and
	 * then notify, so these same list objects must be kept.
	 */
	private final ArrayList<SchoolClass> classes = new ArrayList<SchoolClass>();
	private final ArrayList<Child> students = new ArrayList<Child>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Messenger wrapping this handler, kept in the inherited replyMessenger field, is what
		// the service answers on, and it is set up before binding.
		messageHandler = new MessageHandler(this);
		replyMessenger = new Messenger(messageHandler);
		// Registers messageCodes under CLASS_NAME; onDestroy unbinds with the same pair.
		serviceConnection = new ServiceBinder(CLASS_NAME, messageCodes);
		bindMessageService(getActivity(), serviceConnection);

		// Loaded once and reused by the panel transitions in onClick, backToStudents and
		// hideCommentView.
		slideOutRightAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_from_right);
		slideOutLeftAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_from_left);
		slideInRightAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_from_right);
		slideInLeftAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_in_from_left);

		shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All four panels live in this one layout, and visibility alone decides which one shows.
		RelativeLayout layout = (RelativeLayout) View.inflate(getActivity(),
				R.layout.conversation, null);
		classView = (LinearLayout) layout.findViewById(R.id.class_view);
		createReviewButton = (Button) layout.findViewById(R.id.create_review);
		createReviewButton.setOnClickListener(this);
		classList = (ListView) layout.findViewById(R.id.class_list);
		classAdapter = new ClassListAdapter(getActivity(), classes);
		classList.setAdapter(classAdapter);
		classList.setOnItemClickListener(this);

		studentView = (LinearLayout) layout.findViewById(R.id.student_view);
		backButton = (ImageButton) layout.findViewById(R.id.action_back);
		backButton.setOnClickListener(this);
		classNameText = (TextView) layout.findViewById(R.id.class_name);
		reloadButton = (ImageButton) layout.findViewById(R.id.action_reload);
		reloadButton.setOnClickListener(this);
		studentGrid = (GridView) layout.findViewById(R.id.student_grid);

		reviewView = (LinearLayout) layout.findViewById(R.id.review_view);
		closeReviewButton = (ImageButton) layout
				.findViewById(R.id.action_close_review);
		closeReviewButton.setOnClickListener(this);
		reloadReviewButton = (ImageButton) layout
				.findViewById(R.id.action_reload_review);
		reloadReviewButton.setOnClickListener(this);
		reviewTitleText = (TextView) layout.findViewById(R.id.review_title);
		reviewGrid = (PullToRefreshGridView) layout
				.findViewById(R.id.review_grid);
		// Pulling the review grid calls this fragment's onRefresh, which loads the next page; the
		// comment list uses a separate RefreshListener.
		reviewGrid.setOnRefreshListener(this);

		reviewCommentView = (LinearLayout) layout
				.findViewById(R.id.review_comment_view);
		closeCommentButton = (ImageButton) layout
				.findViewById(R.id.action_close_comment);
		closeCommentButton.setOnClickListener(this);
		deleteReviewButton = (ImageButton) layout
				.findViewById(R.id.action_delete_review);
		deleteReviewButton.setOnClickListener(this);
		reviewContentText = (TextView) layout.findViewById(R.id.review_content);
		reviewTimeText = (TextView) layout.findViewById(R.id.review_time);
		commentList = (PullToRefreshListView) layout
				.findViewById(R.id.comment_list);
		commentList.setOnRefreshListener(new RefreshListener(this));
		commentEditor = (EditText) layout.findViewById(R.id.comment_editor);
		postCommentButton = (Button) layout
				.findViewById(R.id.action_post_comment);
		postCommentButton.setOnClickListener(this);

		// The loading overlay stays an uninflated ViewStub until showLoading first needs it.
		loadingStub = (ViewStub) layout.findViewById(R.id.loading_stub);
		classErrorView = (LinearLayout) layout
				.findViewById(R.id.list_error_view);
		classEmptyView = (LinearLayout) layout
				.findViewById(R.id.list_empty_view);
		studentErrorView = (LinearLayout) layout
				.findViewById(R.id.student_error_view);
		studentEmptyView = (LinearLayout) layout
				.findViewById(R.id.student_empty_view);
		reviewEmptyView = (LinearLayout) layout
				.findViewById(R.id.review_empty_view);
		commentEmptyView = (LinearLayout) layout
				.findViewById(R.id.comment_empty_view);

		refreshButton = (Button) layout.findViewById(R.id.action_refresh);
		refreshButton.setOnClickListener(this);

		studentAdapter = new StudentAdapter(getActivity(), students);
		studentGrid.setAdapter(studentAdapter);
		studentGrid.setOnItemClickListener(this);

		reviewAdapter = new ReviewAdapter(getActivity(), reviews);
		reviewGrid.setAdapter(reviewAdapter);
		reviewGrid.setOnItemClickListener(new CategoryItemClickListener(this));

		commentAdapter = new ReviewCommentAdapter(getActivity(), comments);
		// The adapter, divider and selector go on the inner ListView that the pull-to-refresh
		// wrapper holds.
		ListView listView = commentList.getRefreshableView();
		listView.setDivider(getActivity().getResources().getDrawable(R.drawable.divider));
		listView.setSelector(R.drawable.transparent_selector);
		listView.setAdapter(commentAdapter);
		
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the bind in onCreate, releasing the registration for messageCodes.
		unbindMessageService(getActivity(), serviceConnection, CLASS_NAME,
				messageCodes);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dispatches on the id of the tapped list, since both the class list and the student grid
		// report to this listener.
		switch (parent.getId()) {
		case R.id.class_list:
			SchoolClass schoolClass = classes.get(position);

			// A class tap leaves this screen: the class id and name go as extras to
			// StudentListActivity instead of opening the student panel here.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(getActivity(), StudentListActivity.class);
			intent.putExtra("key_class_id", schoolClass.classId);
			intent.putExtra("key_class_name", schoolClass.className);
			startActivity(intent);

			break;

		case R.id.student_grid:
			Child child = students.get(position);

			// Kept so that loadReviews sends it as childId in this and later page requests.
			studentId = child.childId;

			if (studentView != null && studentView.getVisibility() != View.GONE) {
				studentView.setVisibility(View.GONE);
				studentView.setAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_out_from_left));
			}

			if (reviewView != null && reviewView.getVisibility() != View.VISIBLE) {
				reviewView.setVisibility(View.VISIBLE);
				reviewView.setAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_in_from_right));
			}

			reviewTitleText.setText(child.childName);

			// Paging restarts at page 1, and the true flag marks a fresh load; handleReviewsResult
			// clears the list when the reply's key_flag is true, so the previous child's reviews
			// are not kept.
			reviewPage = 1;
			reviewsEnded = false;
			loadReviews(true);

			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_review:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setClass(getActivity(), CreateReviewActivity.class);
			startActivity(intent);
			break;

		case R.id.action_reload:
			// Clearing first matters because handleStudentsResult appends to students rather than
			// replacing it.
			students.clear();
			if (studentAdapter != null) {
				studentAdapter.notifyDataSetChanged();
			}

			loadStudents();
			break;

		case R.id.action_back:
			// Slides the class panel in from the left and the student panel out to the right; each
			// step runs only if the view is not already in its target state, so repeated taps
			// replay no animation.
			if (classView != null && classView.getVisibility() != View.VISIBLE) {
				classView.setVisibility(View.VISIBLE);
				classView.startAnimation(slideInLeftAnim);
			}

			if (studentView != null && studentView.getVisibility() != View.GONE) {
				studentView.setVisibility(View.GONE);
				studentView.startAnimation(slideOutRightAnim);
			}
			break;

		case R.id.action_refresh:
			loadClasses();
			break;

		case R.id.action_close_review:
			if (reviewView != null && reviewView.getVisibility() != View.GONE) {
				reviewView.setVisibility(View.GONE);
				reviewView.startAnimation(slideOutRightAnim);
			}

			if (studentView != null
					&& studentView.getVisibility() != View.VISIBLE) {
				studentView.setVisibility(View.VISIBLE);
				studentView.startAnimation(slideInLeftAnim);
			}
			
			break;
			
		case R.id.action_reload_review:
			// Resets paging and empties the grid at once, then requests page 1 as a fresh load.
			reviewPage = 1;
			reviewsEnded = false;
			reviews.clear();
			if (reviewAdapter != null) {
				reviewAdapter.notifyDataSetChanged();
			}

			loadReviews(true);
			
			break;
			
		case R.id.action_close_comment:
			if (reviewCommentView != null && reviewCommentView.getVisibility() != View.GONE) {
				reviewCommentView.setVisibility(View.GONE);
				reviewCommentView.startAnimation(slideOutRightAnim);
			}
			
			if (reviewView != null && reviewView.getVisibility() != View.VISIBLE) {
				reviewView.setVisibility(View.VISIBLE);
				reviewView.startAnimation(slideInLeftAnim);
			}
			
			break;
			
		case R.id.action_delete_review:
			// The actual deletion is left to DeleteActivity, which receives a type code and the
			// current reviewId as key_server_id.
			Intent deleteIntent = new Intent(Intent.ACTION_VIEW);
			deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
			deleteIntent.putExtra("key_type", 9);
			deleteIntent.putExtra("key_server_id", reviewId);
			deleteIntent.setClass(getActivity(), DeleteActivity.class);
			getActivity().startActivity(deleteIntent);
			
			break;
			
		case R.id.action_post_comment:
			// Text that is empty after trimming shakes the editor and shows a toast without
			// sending anything; otherwise the comment is posted to the current review.
			String content = commentEditor.getText().toString().trim();
			if (content == null || content.length() == 0) {
				commentEditor.startAnimation(shakeAnim);
				Toast.makeText(getActivity(), R.string.content_not_null,
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			postComment(reviewId, content);
			
			break;
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// Pulling the grid appends the next page rather than reloading, so flag is false.
		loadReviews(false);
	}

	private final void loadClasses() {
		// The overlay stays up until handleClassesResult calls hideLoading, which it does on every
		// outcome.
		showLoading();

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// With no saved token, the request carries a null token.
		String token = preferences.getString("key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// The reply comes back later as a code-118 message with request code 201.
		sendBundle(ClassListRequest.createRequest(params));
	}

	/**
	 * result[0] holds the HTTP status text and result[1] the body; only status 200 with valid
	 * JSON, code 1 and a classes array counts as success.
	 */
	private final void handleClassesResult(Bundle bundle) {
		boolean ok = false;
		ArrayList<SchoolClass> newClasses = new ArrayList<SchoolClass>();
		
		if (bundle != null) {
			String[] result = bundle.getStringArray("key_received_data");

			if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
				try {
					JSONObject obj = new JSONObject(result[1]);
					switch (obj.getInt("code")) {
					case 0:
						break;

					case 1:
						if (obj.has("classes")) {
							JSONArray array = obj
									.getJSONArray("classes");
							int size = array.length();

							JSONObject item;
							SchoolClass schoolClass;
							for (int i = 0; i < size; ++i) {
								item = array.getJSONObject(i);
								// Entries that fromJson turns into null are skipped, so the built
								// list can be shorter than the array.
								schoolClass = SchoolClass.fromJson(item);
								if (schoolClass != null) {
									newClasses.add(schoolClass);
								}
							}

							ok = true;
							
							// The list is replaced only on success, so a failed reload leaves the
							// previous classes on screen.
							classes.clear();
							classes.addAll(newClasses);
							if (classAdapter != null) {
								classAdapter.notifyDataSetChanged();
							}
						}

						break;

					default:
						break;
					}

				} catch (JSONException e) {
					Log.e("rk", "can not parse classes: " + e.getMessage());
					ok = false;
				}
			}
		}
		
		hideLoading();

		// Three outcomes: any classes hide both notices, an empty successful reply shows the empty
		// view, and anything else with no classes shows the error view.
		if (classes.size() > 0) {
			if (classEmptyView != null && classEmptyView.getVisibility() != View.GONE) {
				classEmptyView.setVisibility(View.GONE);
			}
			
			if (classErrorView != null && classErrorView.getVisibility() != View.GONE) {
				classErrorView.setVisibility(View.GONE);
			}
		} else {
			if (ok) {
				if (classEmptyView != null && classEmptyView.getVisibility() != View.VISIBLE) {
					classEmptyView.setVisibility(View.VISIBLE);
				}
				
				if (classErrorView != null && classErrorView.getVisibility() != View.GONE) {
					classErrorView.setVisibility(View.GONE);
				}
			} else {
				if (classEmptyView != null && classEmptyView.getVisibility() != View.GONE) {
					classEmptyView.setVisibility(View.GONE);
				}
				
				if (classErrorView != null && classErrorView.getVisibility() != View.VISIBLE) {
					classErrorView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Requests the students of classId; this method does not clear the list, so callers clear
	 * students first.
	 */
	private final void loadStudents() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String token = preferences.getString("key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("cid", classId);

		sendBundle(StudentListRequest.createRequest(params));
	}

	/**
	 * Parses a student reply like handleClassesResult, except that code 0 also shows a
	 * fetch-failed toast and new children are appended to students.
	 */
	private final void handleStudentsResult(Bundle bundle) {
		boolean ok = false;
		ArrayList<Child> newStudents = new ArrayList<Child>();		

		if (bundle != null) {
			String[] result = bundle.getStringArray("key_received_data");

			if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
				try {
					JSONObject obj = new JSONObject(result[1]);
					switch (obj.getInt("code")) {
					case 0:
						Toast.makeText(getActivity(),
								R.string.fetch_data_failed, Toast.LENGTH_SHORT)
								.show();
						break;

					case 1:
						if (obj.has("children")) {
							JSONArray array = obj
									.getJSONArray("children");
							int size = array.length();

							JSONObject item;
							Child child;
							for (int i = 0; i < size; ++i) {
								item = array.getJSONObject(i);
								child = Child.fromJson(item);
								if (child != null) {
									newStudents.add(child);
								}
							}

							ok = true;
						}

						break;

					default:
						break;
					}

				} catch (Exception e) {
					Log.e("rk", "can not parse students: " + e.getMessage());
					ok = false;
				}
			}
		}

		int length = newStudents.size();
		// Nothing is added on failure or on an empty reply, so the students already shown stay.
		if (ok && length > 0) {
			students.addAll(newStudents);
			if (studentAdapter != null) {
				studentAdapter.notifyDataSetChanged();
			}
		}

		// The same empty-or-error choice as for classes: with no students, a successful reply
		// shows the empty view and a failed one the error view.
		if (students.size() == 0) {
			if (ok) {
				if (studentEmptyView != null && studentEmptyView.getVisibility() != View.VISIBLE) { 
					studentEmptyView.setVisibility(View.VISIBLE);
				}
				
				if (studentErrorView != null && studentErrorView.getVisibility() != View.GONE) { 
					studentErrorView.setVisibility(View.GONE);
				}
			} else {
				if (studentEmptyView != null && studentEmptyView.getVisibility() != View.GONE) { 
					studentEmptyView.setVisibility(View.GONE);
				}
				
				if (studentErrorView != null && studentErrorView.getVisibility() != View.VISIBLE) { 
					studentErrorView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (studentEmptyView != null && studentEmptyView.getVisibility() != View.GONE) {
				studentEmptyView.setVisibility(View.GONE);
			}
			
			if (studentErrorView != null && studentErrorView.getVisibility() != View.GONE) {
				studentErrorView.setVisibility(View.GONE);
			}
			
		}
	}

	/**
	 * Run for service message 169: returns from the review panel to the student panel and reloads
	 * the students from scratch.
	 */
	private final void backToStudents() {
		if (reviewView != null && reviewView.getVisibility() != View.GONE) {
			reviewView.setVisibility(View.GONE);
			reviewView.startAnimation(slideOutRightAnim);
		}

		if (studentView != null && studentView.getVisibility() != View.VISIBLE) {
			studentView.setVisibility(View.VISIBLE);
			studentView.startAnimation(slideInLeftAnim);
		}
		
		students.clear();
		if (studentAdapter != null) {
			studentAdapter.notifyDataSetChanged();
		}
		
		loadStudents();
	}

	/**
	 * The flag goes with the request, and the handler reads key_flag back from the reply: true
	 * replaces the review list, false appends to it. Once the last page has been seen, no request
	 * is sent and only the pull spinner is stopped.
	 */
	private final void loadReviews(boolean flag) {
		if (reviewsEnded) {
			// A reviewPage above 1 means at least one page arrived, so the last-page toast
			// applies; after an empty first page it stays silent.
			if (reviewPage > 1) {
				Toast.makeText(getActivity(), R.string.last_page,
						Toast.LENGTH_SHORT).show();
			}

			reviewGrid.onRefreshComplete();
			return;
		}

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String token = preferences.getString("key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("classId", classId);
		params.put("childId", studentId);
		params.put("page", reviewPage);
		// Page size 20 must match the size < 20 end test in handleReviewsResult.
		params.put("rows", 20);
		sendBundle(ReviewListRequest.createRequest(flag, params));
	}

	/**
	 * Example: page 1 returns 20 reviews, so reviewPage becomes 2 and paging continues. Page 2
	 * returns 7, so reviewPage becomes 3, reviewsEnded turns true and, since 3 > 2, the last-page
	 * toast shows. A first page of 5 ends paging at reviewPage 2 without a toast.
	 */
	private final void handleReviewsResult(Bundle bundle) {
		boolean ok = false, flag = false;
		ArrayList<Review> newReviews = new ArrayList<Review>();
		boolean ended = false;

		if (bundle != null) {
			flag = bundle.getBoolean("key_flag");
			String[] result = bundle.getStringArray("key_received_data");

			if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
				try {
					JSONObject obj = new JSONObject(result[1]);
					switch (obj.getInt("code")) {
					case 0:
						Toast.makeText(getActivity(),
								R.string.fetch_data_failed, Toast.LENGTH_SHORT)
								.show();
						break;

					case 1:
						if (obj.has("reviews")) {
							JSONArray array = obj
									.getJSONArray("reviews");
							int size = array.length();

							JSONObject item;
							Review review;
							for (int i = 0; i < size; ++i) {
								item = array.getJSONObject(i);
								review = Review.fromJson(item);
								if (review != null) {
									newReviews.add(review);
								}
							}

							ok = true;

							// A short page ends paging; when the last page holds exactly 20,
							// paging ends on the empty page that follows it.
							if (size < 20) {
								ended = true;
							}
						}

						break;

					default:
						break;
					}

				} catch (Exception e) {
					Log.e("rk", "can not parse reviews: " + e.getMessage());
					ok = false;
				}
			}
		}

		// The spinner is stopped on every path, success or failure, before any list work.
		reviewGrid.onRefreshComplete();

		int length = newReviews.size();

		// A fresh load clears the old reviews even when the reply failed or was empty, so a failed
		// reload leaves the grid empty.
		if (flag) {
			reviews.clear();
		}

		if (length > 0) {
			++reviewPage;
			reviews.addAll(newReviews);
		}

		if (reviewAdapter != null) {
			reviewAdapter.notifyDataSetChanged();
		}

		// On failure, reviewsEnded keeps its old value, so a later pull asks for the same page
		// again.
		if (ok) {
			reviewsEnded = ended;
			if (reviewsEnded && reviewPage > 2) {
				Toast.makeText(getActivity(), R.string.last_page,
						Toast.LENGTH_SHORT).show();
			}
		}
		
		if (reviews.size() == 0) {
			if (reviewEmptyView != null && reviewEmptyView.getVisibility() != View.VISIBLE) { 
				reviewEmptyView.setVisibility(View.VISIBLE);
			}
		} else {
			if (reviewEmptyView != null && reviewEmptyView.getVisibility() != View.GONE) { 
				reviewEmptyView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Follows the same scheme as loadReviews for the comments of reviewId, but with no ended
	 * check: it always sends a request for commentPage.
	 */
	final void loadComments(boolean flag) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String token = preferences.getString("key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("reviewId", reviewId);
		params.put("page", commentPage);
		params.put("rows", 20);
		sendBundle(ReviewCommentListRequest.createRequest(flag, params));
	}
	
	/**
	 * Mirrors handleReviewsResult for the reviewcomments array: key_flag chooses replace or
	 * append, commentPage advances only when comments arrive, and a page under 20 ends paging.
	 */
	private final void handleCommentsResult(Bundle bundle) {
		boolean ok = false, flag = false;
		ArrayList<ReviewComment> newComments = new ArrayList<ReviewComment>();
		boolean ended = false;

		if (bundle != null) {
			flag = bundle.getBoolean("key_flag");
			String[] result = bundle.getStringArray("key_received_data");

			if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
				try {
					JSONObject obj = new JSONObject(result[1]);
					switch (obj.getInt("code")) {
					case 0:
						Toast.makeText(getActivity(),
								R.string.fetch_data_failed, Toast.LENGTH_SHORT)
								.show();
						break;

					case 1:
						if (obj.has("reviewcomments")) {
							JSONArray array = obj
									.getJSONArray("reviewcomments");
							int size = array.length();

							JSONObject item;
							ReviewComment comment;
							for (int i = 0; i < size; ++i) {
								item = array.getJSONObject(i);
								comment = ReviewComment.parseReviewComment(item);
								if (comment != null) {
									newComments.add(comment);
								}
							}

							ok = true;

							if (size < 20) {
								ended = true;
							}
						}

						break;

					default:
						break;
					}

				} catch (Exception e) {
					Log.e("rk", "can not parse review comments: " + e.getMessage());
					ok = false;
				}
			}
		}

		commentList.onRefreshComplete();

		int length = newComments.size();

		if (flag) {
			comments.clear();
		}

		if (length > 0) {
			++commentPage;
			comments.addAll(newComments);
		}

		if (commentAdapter != null) {
			commentAdapter.notifyDataSetChanged();
		}

		if (ok) {
			commentsEnded = ended;
			if (commentsEnded && commentPage > 2) {
				Toast.makeText(getActivity(), R.string.last_page,
						Toast.LENGTH_SHORT).show();
			}
		}
		
		if (comments.size() == 0) {
			if (commentEmptyView != null && commentEmptyView.getVisibility() != View.VISIBLE) { 
				commentEmptyView.setVisibility(View.VISIBLE);
			}
		} else {
			if (commentEmptyView != null && commentEmptyView.getVisibility() != View.GONE) { 
				commentEmptyView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The reply to this post arrives with request code 1202 and is handled by
	 * handleCommentPostResult.
	 */
	private final void postComment(String reviewId, String content) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String token = preferences.getString("key_user_token", null);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("reviewId", reviewId);
		params.put("content", content);
		sendBundle(ReviewCommentPostRequest.createRequest(params));
	}
	
	private final void handleCommentPostResult(Bundle bundle) {
		boolean ok = false;

		if (bundle != null) {
			String[] result = bundle.getStringArray("key_received_data");

			if (result[0].equals("200") && JsonUtils.isValidJson(result[1])) {
				try {
					JSONObject obj = new JSONObject(result[1]);
					switch (obj.getInt("code")) {
					case 0:
						break;

					case 1:
						ok = true;
						break;

					default:
						break;
					}

				} catch (Exception e) {
					Log.e("rk", "can not parse send comment: " + e.getMessage());
					ok = false;
				}
			}
		}
		
		// After a successful post, the editor is cleared and the thread reloads from page 1 as a
		// fresh load; on failure, the typed text stays in the editor.
		if (ok) {
			commentEditor.setText("");
			Toast.makeText(getActivity(), R.string.review_comment_success,
					Toast.LENGTH_SHORT).show();
			commentPage = 1;
			commentsEnded = false;
			loadComments(true);
		} else {
			Toast.makeText(getActivity(), R.string.review_comment_failed,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Run for service message 131: closes the comment panel and, if the review panel was hidden,
	 * shows it and reloads reviews from page 1. Nothing happens when the comment panel is already
	 * gone.
	 */
	private final void hideCommentView() {
		if (reviewCommentView != null && reviewCommentView.getVisibility() != View.GONE) {
			reviewCommentView.setVisibility(View.GONE);
			reviewCommentView.startAnimation(slideOutRightAnim);
			
			if (reviewView != null && reviewView.getVisibility() != View.VISIBLE) {
				reviewView.setVisibility(View.VISIBLE);
				reviewView.startAnimation(slideInLeftAnim);
				
				reviewPage = 1;
				reviewsEnded = false;
				loadReviews(true);
			}
		}
	}

	/**
	 * The first call inflates the stub, which also shows the layout; later calls only make the
	 * kept view visible again. The null check also keeps inflate from running a second time, which
	 * ViewStub does not allow.
	 */
	private final void showLoading() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if (loadingStub != null) {
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}
	}

	private final void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the fragment only weakly, so pending messages do not keep a destroyed fragment alive;
	 * once the fragment is collected, messages are dropped.
	 */
	private final static class MessageHandler extends Handler {

		private final WeakReference<ClassReviewFragment> fragment;

		public MessageHandler(ClassReviewFragment fragment) {
			this.fragment = new WeakReference<ClassReviewFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			ClassReviewFragment f = fragment.get();
			if (f != null) {
				Bundle bundle = msg.getData();
				// Tells which request a reply belongs to; only the 118 branch reads it.
				int requestCode = bundle
						.getInt("key_request_code");

				switch (msg.what) {
				// Codes 116 and 141 both start a class-list load.
				case 116:
					f.loadClasses();
					break;

				// response received; dispatch by the request that produced it
				case 118:
					if (requestCode == 201) {
						f.handleClassesResult(bundle);
					} else if (requestCode == 301) {
						f.handleStudentsResult(bundle);
					} else if (requestCode == 1204) {
						f.handleReviewsResult(bundle);
					} else if (requestCode == 1206) {
						f.handleCommentsResult(bundle);
					} else if (requestCode == 1202) {
						f.handleCommentPostResult(bundle);
					}

					break;

				case 131:
					f.hideCommentView();
					break;

				case 141:
					f.loadClasses();
					break;
					
				case 169:
					f.backToStudents();
					break;
				}
			}
		}
	}

}
