/*
 * Runs a paged keyword search for coursewares, books or diaries through MessageService and lists
 * the results, with pull-to-refresh for further pages. search builds a request bundle from the
 * keyword, the page and a row count of 20 and sends it as a 117 message. The service's replies
 * come back through ResultHandler, which passes 118 replies with request codes 1001 to 1003 to
 * parseSearchResult; that method parses the JSON, appends the items, updates the count and
 * advances the page. The keyword and type live in a static Keyword shared by all instances, filled
 * from arguments or saved state and rewritten by every search.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.SearchAdapter;
import com.melvera.redkangaroo.teacher.api.request.BookSearchRequest;
import com.melvera.redkangaroo.teacher.api.request.CoursewareSearchRequest;
import com.melvera.redkangaroo.teacher.api.request.DiarySearchRequest;
import com.melvera.redkangaroo.teacher.model.Keyword;
import com.melvera.redkangaroo.teacher.model.Material;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends MessageFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView> {
    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment alive;
     * messages that arrive after it is collected are dropped.
     */
    private static final class ResultHandler extends Handler {
        private final WeakReference<SearchResultFragment> ownerRef;

        public ResultHandler(final SearchResultFragment owner) {
            this.ownerRef = new WeakReference<SearchResultFragment>(owner);
        }

        @Override
        public void handleMessage(final Message msg) {
            final SearchResultFragment owner = this.ownerRef.get();
            if(owner == null) {
                return;
            }
            final Bundle data = msg.getData();
            // A message without a bundle gets request code 0, which matches no case.
            final int requestCode = data == null ? 0 : data.getInt("key_request_code");
            switch(msg.what) {
                case 118:
                    switch(requestCode) {
                        case 1001:
                        case 1002:
                        case 1003:
                            owner.parseSearchResult(data);
                            break;
                        default:
                            break;
                    }
                    break;
                case 141:
                    // A 141 message restarts the search from the first page with the shared
                    // parameters.
                    owner.search(sSearchParams, true);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    public static final String CLASS_NAME = SearchResultFragment.class.getCanonicalName();

    /**
     * Static, so every instance and every handler reads and writes the same keyword and type, and
     * the last search wins.
     */
    private static Keyword sSearchParams = new Keyword();

    /**
     * Only the keyword and type are copied into the arguments; onCreate reads them back into
     * sSearchParams.
     */
    public static final SearchResultFragment newInstance(final Keyword searchParams) {
        Log.d("rk", "newInstance");
        final SearchResultFragment fragment = new SearchResultFragment();

        final Bundle args = new Bundle();
        args.putString("keyword", searchParams.keyword);
        args.putInt("searchtype", searchParams.type);
        fragment.setArguments(args);

        return fragment;
    }

    private TextView resultCountView;

    private PullToRefreshListView resultList;

    private SearchAdapter resultAdapter;

    private ViewStub searchingStub;
    private LinearLayout loadingView;
    private String resultFormat;

    private ResultHandler handler;
    private final int[] interestedMessages = new int[] {
        141, 117, 118
    };;
    /**
     * Next page to request; it starts at 1, is reset by first-page searches and is advanced by
     * parseSearchResult only when a successful reply holds at least one item.
     */
    private int page = 1;
    final ArrayList<Material> results = new ArrayList<Material>();;
    /**
     * Declared after interestedMessages so that array already exists when this initializer runs,
     * since field initializers run in textual order.
     */
    private ServiceConnection connection = new ServiceBinder(CLASS_NAME, this.interestedMessages);

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the static parameters, so the saved state reflects the latest search rather than
        // the original arguments.
        outState.putString("keyword", sSearchParams.keyword);
        outState.putInt("searchtype", sSearchParams.type);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("rk", "onCreate");
        // The handler and replyMessenger are created before binding, because ServiceBinder sends
        // replyMessenger in its registration once connected.
        this.handler = new ResultHandler(this);
        this.replyMessenger = new Messenger(this.handler);
        bindMessageService(getActivity(), this.connection);
        final Bundle args = getArguments();
        // Arguments take priority over saved state; with neither, the static parameters keep
        // whatever an earlier instance left.
        if(args != null) {
            sSearchParams.keyword = args.getString("keyword");
            sSearchParams.type = args.getInt("searchtype");
        } else if(savedInstanceState != null) {
            sSearchParams.keyword = savedInstanceState.getString("keyword");
            sSearchParams.type = savedInstanceState.getInt("searchtype");
        }

        resultFormat = getActivity().getResources().getString(R.string.result_number);
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        Log.d("rk", "initContentView");

        final View view = inflater.inflate(R.layout.search_result, container, false);

        this.resultCountView = (TextView)view.findViewById(R.id.total_result);

        this.resultList = (PullToRefreshListView)view.findViewById(R.id.ptr_search_result);
        this.resultList.setOnRefreshListener(this);
        // The adapter wraps the results list itself, so changes to results show once
        // notifyDataSetChanged is called.
        this.resultAdapter = new SearchAdapter(getActivity(), this.results);
        // Row taps go to SearchItemClickListener, not to this fragment's empty onItemClick.
        this.resultList.setOnItemClickListener(new SearchItemClickListener(this));
        this.resultList.setAdapter(this.resultAdapter);

        this.searchingStub = (ViewStub)view.findViewById(R.id.searching_stub);

        Log.d("rk", "search mKeyword=" + sSearchParams.keyword);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the 142 unregistration and unbinds, matching the binding made in onCreate.
        unbindMessageService(getActivity(), this.connection, CLASS_NAME, this.interestedMessages);
    }

    @Override
    public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        Log.d("rk", "onRefresh mKeyword=" + sSearchParams.keyword);
        Log.d("rk", "onRefresh mKeytype=" + sSearchParams.type);
        // A pull asks for the current value of page without clearing results, so the reply is
        // appended to what is shown.
        search(sSearchParams, false);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {
    }

    public final void search(final Keyword keyword, final boolean firstPage) {
        // The shared parameters are overwritten first, so a later refresh or 141 message repeats
        // this search.
        sSearchParams.keyword = keyword.keyword;
        sSearchParams.type = keyword.type;
        Bundle data = null;

        final HashMap<String, Object> params = new HashMap<String, Object>();
        // A first-page search resets page to 1 and empties the list before the request, so the old
        // results disappear at once.
        if(firstPage) {
            this.page = 1;
            this.results.clear();
            this.resultAdapter.notifyDataSetChanged();
        }
        params.put("text", keyword.keyword);
        params.put("page", this.page);
        params.put("rows", 20);

        // Type 0 builds a courseware request, 1 a book request and 2 a diary request; any other
        // type leaves data null.
        switch(keyword.type) {
            case 0:
                data = CoursewareSearchRequest.create(params);
                break;
            case 1:
                data = BookSearchRequest.create(params);
                break;
            case 2:
                data = DiarySearchRequest.create(params);
                break;
            default:
                break;
        }

        // The loading view is inflated from the stub on the first first-page search and only shown
        // again after that, since a stub can be inflated once.
        if(firstPage) {
            this.resultCountView.setVisibility(View.GONE);
            if(this.loadingView != null) {
                if(this.loadingView.getVisibility() != View.VISIBLE) {
                    this.loadingView.setVisibility(View.VISIBLE);
                }
            } else if(this.searchingStub != null) {
                this.loadingView = (LinearLayout)this.searchingStub.inflate();
            }
        }

        // Nothing is sent when the service is not bound or not yet connected; a failed send is
        // handled as a failed reply, which hides the loading view and shows the failure toast.
        if(this.bound) {
            if(this.serviceMessenger != null) {
                try {
                    final Message msg = Message.obtain(null, 117);
                    msg.setData(data);
                    this.serviceMessenger.send(msg);
                    Log.d("rk", "mService.send(msg);");
                } catch (final RemoteException e) {
                    parseSearchResult(null);
                }
            } else {
                Log.d("rk", "mService == null");
            }
        }
    }

    /**
     * data carries key_received_data as a string array, whose element 0 must equal the string 200
     * and whose element 1 must be valid JSON. A code of 1 counts as success only if slides, books
     * or teacherLogs is present, checked in that order, so the first match sets both the array and
     * the material type. Code 0, any other code, a missing array or a JSON error counts as
     * failure, and items for which Material.parseMaterial returns null are skipped.
     */
    private final void parseSearchResult(final Bundle data) {
        Log.d("rk", "parseSearchResult");
        boolean success = false;
        final ArrayList<Material> list = new ArrayList<Material>();
        if(data != null) {
            final String[] rawData = data.getStringArray("key_received_data");
            if(rawData[0].equals("200") && JsonUtils.isValidJson(rawData[1])) {
                int code;
                try {
                    final JSONObject json = new JSONObject(rawData[1]);
                    code = json.getInt("code");
                    switch(code) {
                        case 0:
                            break;
                        case 1:
                            fetchData: {
                                Material.MaterialType type = Material.MaterialType.Courseware;
                                JSONArray array = null;
                                if(json.has("slides")) {
                                    array = json.getJSONArray("slides");
                                    type = Material.MaterialType.Courseware;
                                } else if(json.has("books")) {
                                    array = json.getJSONArray("books");
                                    type = Material.MaterialType.Book;
                                } else if(json.has("teacherLogs")) {
                                    array = json.getJSONArray("teacherLogs");
                                    type = Material.MaterialType.Diary;
                                }
                                if(array == null) {
                                    // Leaving the labeled block skips success = true, so a reply
                                    // without any known array is reported as a failure.
                                    break fetchData;
                                }
                                final int N = array.length();
                                for(int i = 0; i < N; ++i) {
                                    final JSONObject obj = array.getJSONObject(i);
                                    final Material material = Material.parseMaterial(obj, type);
                                    if(material != null) {
                                        list.add(material);
                                    }
                                }
                                success = true;
                            }
                            break;
                    }
                } catch (final JSONException e) {
                    Log.e("rk", "can not parse courseware: " + e.getMessage());
                }
            }
        }
        // The loading view is hidden and the refresh completed on every outcome, success or
        // failure.
        if(this.loadingView != null && this.loadingView.getVisibility() != View.GONE)

        {
            this.loadingView.setVisibility(View.GONE);
        }
        // The count is taken before the new items are merged, so it adds list's size to the
        // current total: 20 shown plus 7 new displays 27.
        this.resultCountView.setText(String.format(this.resultFormat,
                Integer.valueOf(this.results.size() + list.size())));
        this.resultCountView.setVisibility(View.VISIBLE);
        this.resultList.onRefreshComplete();

        // Paging example: page 1 returning 20 items makes page 2; page 2 returning 5 makes page 3
        // with no toast; page 3 returning 5 shows the last-page toast and makes page 4; an empty
        // reply leaves page unchanged and shows the no-result toast if nothing is listed,
        // otherwise the last-page toast.
        if(success) {
            this.results.addAll(list);
            if(this.resultAdapter != null) {
                this.resultAdapter.notifyDataSetChanged();
            }
            if(list.size() == 0) {
                if(this.results.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_search_result, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            } else if(list.size() < 20 && this.page > 2) {
                // 满足三个条件：
                // 1、返回的结果数小于每页的记录数
                // 2、不是第一次加载
                // 3、不是第二次加载
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                ++this.page;
            } else {
                ++this.page;
            }
        } else {
            // A failed reply leaves results and page unchanged, so the next refresh asks for the
            // same page again.
            Toast.makeText(getActivity(), R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
