/*
 * Runs a search screen where the user picks a search mode in a spinner and types or taps a
 * keyword; the result fragment is then shown above a two-page pager of hot keywords and search
 * history. KeywordLoadTask reads keyword lists from JSON cached in the default shared preferences,
 * sorts them by mode, and shows up to 16 for the current mode. HistoryTask can record a keyword in
 * the SearchHistory content provider, and it reloads up to 20 recent entries of one type. Both
 * tasks apply their results on the main thread and write colours into the keywordColors array.
 * Changing the mode restarts both tasks, and every search goes through performSearch.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.adapter.KeywordAdapter;
import com.melvera.redkangaroo.teacher.adapter.ViewPagerAdapter2;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract.SearchHistory;
import com.melvera.redkangaroo.teacher.fragment.SearchResultFragment;
import com.melvera.redkangaroo.teacher.model.Keyword;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.melvera.redkangaroo.teacher.util.TimeUtils;
import com.melvera.redkangaroo.teacher.view.RedKangarooViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseFragmentActivity implements TextWatcher, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener {

    /**
     * Mode values equal spinner positions: onItemSelected stores the position directly as
     * searchMode, and the same number is written to the sh_type column of history rows.
     */
    public static final int SEARCH_MODE_0 = 0;
    public static final int SEARCH_MODE_1 = 1;
    public static final int SEARCH_MODE_2 = 2;
    public static final int SEARCH_MODE_3 = 3;

    private ImageButton backButton;
    private Spinner searchModeSpinner;
    private ImageButton searchButton;
    private EditText keywordEditor;
    private ImageButton clearEditorButton;
    private LinearLayout hotKeywordsView;
    private GridView hotKeywordsGrid;
    private RelativeLayout historyView;
    private GridView historyGrid;
    private LinearLayout emptyView;
    private Button clearHistoryButton;

    private KeywordAdapter hotKeywordsAdapter;
    private KeywordAdapter historyAdapter;

    private LayoutInflater layoutInflater;
    private InputMethodManager inputMethodManager;
    /**
     * Tab titles for the two pager pages, in the same order as the views list built in onCreate (0
     * is hot keywords, 1 is history).
     */
    private String[] pagerTitles = new String[2];

    private KeywordLoadTask keywordTask;
    private HistoryTask historyTask;

    private KeyboardHandler keyboardHandler;
    private SearchResultFragment resultFragment;

    /**
     * Colour resource ids filled in onCreate; each task picks 16 of these 20 in random order and
     * copies them into keywordColors.
     */
    private int[] keywordBackgrounds = new int[20];
    /**
     * One array instance is handed to both KeywordAdapters, and the tasks overwrite its 16 slots
     * in place rather than replacing it, so both adapters keep holding the same array.
     */
    private final int[] keywordColors = new int[16];

    /**
     * Backing list of the hot keyword grid's adapter; it is changed in applyHotKeywords on the
     * main thread and indexed by grid position in onItemClick.
     */
    private final ArrayList<Keyword> hotKeywords = new ArrayList<Keyword>();
    /**
     * Per-mode lists are cleared and refilled by KeywordLoadTask.doInBackground off the main
     * thread, then read in applyHotKeywords after the background work has finished.
     */
    private final ArrayList<Keyword> keywordsMode1 = new ArrayList<Keyword>();
    private final ArrayList<Keyword> keywordsMode0 = new ArrayList<Keyword>();
    private final ArrayList<Keyword> keywordsMode2 = new ArrayList<Keyword>();

    /**
     * Backing list of the history grid's adapter; applyHistory replaces its contents, and the
     * clear-history click empties it.
     */
    private final ArrayList<Keyword> historyKeywords = new ArrayList<Keyword>();

    /**
     * Current spinner position; read when a HistoryTask is constructed and when hot keywords are
     * applied, so a task applies whatever mode is current at that moment.
     */
    private int searchMode = SEARCH_MODE_0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // Used by setKeyboardVisible to post the show-keyboard request as a message rather than
        // showing it inline.
        keyboardHandler = new KeyboardHandler(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        pagerTitles[0] = getResources().getString(R.string.hot_keywords);
        pagerTitles[1] = getResources().getString(R.string.search_history);

        keywordBackgrounds[0] = R.color.keyword_background_0;
        keywordBackgrounds[1] = R.color.keyword_background_1;
        keywordBackgrounds[2] = R.color.keyword_background_2;
        keywordBackgrounds[3] = R.color.keyword_background_3;
        keywordBackgrounds[4] = R.color.keyword_background_4;
        keywordBackgrounds[5] = R.color.keyword_background_5;
        keywordBackgrounds[6] = R.color.keyword_background_6;
        keywordBackgrounds[7] = R.color.keyword_background_7;
        keywordBackgrounds[8] = R.color.keyword_background_8;
        keywordBackgrounds[9] = R.color.keyword_background_9;
        keywordBackgrounds[10] = R.color.keyword_background_10;
        keywordBackgrounds[11] = R.color.keyword_background_11;
        keywordBackgrounds[12] = R.color.keyword_background_12;
        keywordBackgrounds[13] = R.color.keyword_background_13;
        keywordBackgrounds[14] = R.color.keyword_background_14;
        keywordBackgrounds[15] = R.color.keyword_background_15;
        keywordBackgrounds[16] = R.color.keyword_background_16;
        keywordBackgrounds[17] = R.color.keyword_background_17;
        keywordBackgrounds[18] = R.color.keyword_background_18;
        keywordBackgrounds[19] = R.color.keyword_background_19;


        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        searchModeSpinner = (Spinner) findViewById(R.id.search_content);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.search_mode, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchModeSpinner.setAdapter(spinnerAdapter);
        // Position 0 matches the field's initial SEARCH_MODE_0, so the hot keyword list and the
        // spinner agree before any selection event.
        searchModeSpinner.setSelection(0);
        searchModeSpinner.setOnItemSelectedListener(this);

        searchButton = (ImageButton) findViewById(R.id.action_search);
        searchButton.setOnClickListener(this);
        searchButton.setOnLongClickListener(this);

        keywordEditor = (EditText) findViewById(R.id.keyword_editor);
        keywordEditor.addTextChangedListener(this);
        keywordEditor.setOnEditorActionListener(this);

        clearEditorButton = (ImageButton) findViewById(R.id.clear_editor);
        clearEditorButton.setOnClickListener(this);

        // Both pages are inflated without a parent; they only join the window when the pager
        // adapter adds them.
        hotKeywordsView = (LinearLayout) layoutInflater.inflate(R.layout.hot_keywords, null, false);
        hotKeywordsGrid = (GridView) hotKeywordsView.findViewById(R.id.hotkeywords_grid);
        hotKeywordsGrid.setOnItemClickListener(this);

        historyView = (RelativeLayout) layoutInflater.inflate(R.layout.search_history, null, false);
        historyGrid = (GridView) historyView.findViewById(R.id.history_grid);
        historyGrid.setOnItemClickListener(this);
        clearHistoryButton = (Button) historyView.findViewById(R.id.clear_history);
        clearHistoryButton.setOnClickListener(this);
        emptyView = (LinearLayout) historyView.findViewById(R.id.empty_view);

        ArrayList<View> views = new ArrayList<View>();
        views.add(hotKeywordsView);
        views.add(historyView);

        ViewPagerAdapter2 viewPagerAdapter = new ViewPagerAdapter2(views, pagerTitles);
        RedKangarooViewPager viewPager = (RedKangarooViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(viewPagerAdapter);
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // The adapters wrap the activity's lists directly, so later clear/addAll followed by
        // notifyDataSetChanged is enough to refresh the grids.
        hotKeywordsAdapter = new KeywordAdapter(this, hotKeywords, keywordColors);
        hotKeywordsGrid.setAdapter(hotKeywordsAdapter);
        historyAdapter = new KeywordAdapter(this, historyKeywords, keywordColors);
        historyGrid.setAdapter(historyAdapter);

        // Cancel any task still running before starting a new one; the same pattern is used in
        // onItemSelected and performSearch so only one task of each kind applies results.
        if (keywordTask != null && !keywordTask.isCancelled()) {
            keywordTask.cancel(true);
        }
        keywordTask = new KeywordLoadTask(this);
        keywordTask.execute();

        if (historyTask != null && !historyTask.isCancelled()) {
            historyTask.cancel(true);
        }
        // Type -1 and no keyword: nothing is written, and the query selects rows whose sh_type is
        // -1.
        historyTask = new HistoryTask(this, -1, null);
        historyTask.execute();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task cancelled with cancel(true) gets onCancelled instead of onPostExecute, so neither
        // task touches the views after the activity is destroyed.
        if (keywordTask != null && !keywordTask.isCancelled()) {
            keywordTask.cancel(true);
        }
        if (historyTask != null && !historyTask.isCancelled()) {
            historyTask.cancel(true);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                // Back first pops the result fragment if one is on the back stack; the activity
                // finishes only when there was nothing to pop.
                if (!getSupportFragmentManager().popBackStackImmediate()) {
                    finish();
                }
                break;

            case R.id.action_search:
                // Empty or whitespace-only input shows the hint toast instead of searching; typed
                // searches are saved to history.
                String keyword = keywordEditor.getText().toString().trim();
                if (keyword == null || keyword.length() == 0) {
                    Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
                } else {
                    performSearch(keyword, true);
                }
                break;

            case R.id.clear_editor:
                if (!TextUtils.isEmpty(keywordEditor.getText())) {
                    // Clearing the text refocuses the editor and posts a show-keyboard message so
                    // the user can type a new keyword at once.
                    keywordEditor.setText("");
                    keywordEditor.requestFocus();
                    setKeyboardVisible(true);
                    updateClearButton();
                }
                break;

            case R.id.clear_history:
                // Deletes every history row regardless of type, then empties the in-memory list
                // and switches the page to the same empty state that applyHistory uses for zero
                // results.
                getContentResolver().delete(SearchHistory.CONTENT_URI, null, null);
                historyKeywords.clear();

                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                    historyGrid.startLayoutAnimation();
                }

                if (clearHistoryButton != null && clearHistoryButton.getVisibility() != View.GONE) {
                    clearHistoryButton.setVisibility(View.GONE);
                }

                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }


    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed, so the view's other long-click
        // handling still runs after the tooltip.
        JsonUtils.showTooltip(this, v);
        return false;
    }


    /*
     * Event handler of keyword editor view.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps the clear button in step with the editor on every edit, including programmatic
        // setText calls.
        updateClearButton();
    }


    @Override
    public void afterTextChanged(Editable s) {
        // no-op
    }


    /**
     * Uses INVISIBLE rather than GONE, which keeps the button's layout space, so the editor does
     * not shift when text appears or disappears.
     */
    private void updateClearButton() {
        if (TextUtils.isEmpty(keywordEditor.getText())) {
            if (clearEditorButton.getVisibility() != View.INVISIBLE) {
                clearEditorButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (clearEditorButton.getVisibility() != View.VISIBLE) {
                clearEditorButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /*
     * Event handler of hot keywords and history grids.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on hot keywords are saved to history; taps on history entries are not, so
        // re-running an old entry does not refresh its add time.
        Keyword keyword = null;
        boolean storeHistory = false;

        switch (parent.getId()) {
            case R.id.hotkeywords_grid:
                keyword = hotKeywords.get(position);
                storeHistory = true;
                break;

            case R.id.history_grid:
                keyword = historyKeywords.get(position);
                break;

            default:
                break;
        }

        // Puts the keyword in the editor with the cursor at its end, so a later search button
        // press repeats the same search.
        keywordEditor.setText(keyword.keyword);
        keywordEditor.setSelection(keyword.keyword.length());
        performSearch(keyword.keyword, storeHistory);
    }


    /*
     * Event handler of search mode spinner.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.search_content:
                // The new position becomes the mode at once, and both pages are reloaded: the hot
                // keywords re-parse the cached JSON and pick the new mode's list, and the history
                // reloads the rows of the new type.
                searchMode = position;
                if (keywordTask != null && !keywordTask.isCancelled()) {
                    keywordTask.cancel(true);
                }
                keywordTask = new KeywordLoadTask(this);
                keywordTask.execute();

                if (historyTask != null && !historyTask.isCancelled()) {
                    historyTask.cancel(true);
                }
                historyTask = new HistoryTask(this, searchMode, null);
                historyTask.execute();
                break;

            default:
                break;
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // no-op
    }


    /*
     * Event handler of search editor.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is handled, and it is consumed even when the input is empty;
        // any other action returns false so the editor's default handling runs.
        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = keywordEditor.getText().toString().trim();
            if (keyword == null || keyword.length() == 0) {
                Toast.makeText(this, R.string.search_hint, Toast.LENGTH_SHORT).show();
            } else {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                performSearch(keyword, true);
            }
            result = true;
        }
        return result;
    }


    /**
     * Shows results for the keyword under the current mode by creating or reusing the result
     * fragment, and optionally records the keyword in history; a null keyword does nothing.
     */
    private final void performSearch(final String keyword, boolean storeHistory) {

        if (keyword != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only when the editor is the active input target.
            if (inputManager.isActive(keywordEditor)) {
                inputManager.hideSoftInputFromWindow(keywordEditor.getWindowToken(), 0);
            }

            Keyword keywordModel = new Keyword(searchMode, keyword);

            FragmentManager fragMgr = getSupportFragmentManager();
            // A new fragment is built when none is attached under the tag or the field is null;
            // the top back stack entry is popped first, and the new one is pushed under the same
            // tag so Back can remove it.
            if (fragMgr.findFragmentByTag("fg_tag_search_result") == null || resultFragment == null) {
                resultFragment = SearchResultFragment.newInstance(keywordModel);
                fragMgr.popBackStackImmediate();
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                t.replace(R.id.fragment_contrainer, resultFragment, "fg_tag_search_result");
                t.addToBackStack("fg_tag_search_result");
                t.commit();
            } else {
                // Flag 0 pops the entries above the tagged result entry but keeps that entry, then
                // runs the new search inside the existing fragment.
                fragMgr.popBackStackImmediate("fg_tag_search_result", 0);
                resultFragment.search(keywordModel, true);
            }

            // Recording runs on HistoryTask, which then reloads the history grid for the current
            // mode; a history load still in flight is cancelled first.
            if (storeHistory) {
                if (historyTask != null && !historyTask.isCancelled()) {
                    historyTask.cancel(true);
                }
                historyTask = new HistoryTask(this, searchMode, keyword);
                historyTask.execute();
            }

        }
    }


    /**
     * Showing is posted through the handler so it runs after the current event finishes; hiding
     * first removes any queued show message so that message cannot reopen the keyboard afterwards.
     */
    private final void setKeyboardVisible(boolean visible) {
        if (visible) {
            keyboardHandler.sendEmptyMessage(KeyboardHandler.MSG_SHOW_KEYBOARD);
        } else {
            keyboardHandler.removeMessages(KeyboardHandler.MSG_SHOW_KEYBOARD);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(keywordEditor.getWindowToken(), 0);
            }
        }
    }


    /**
     * Static handler holding the activity weakly, so a queued message does not keep the activity
     * reachable; messages that arrive after it has been collected are dropped.
     */
    private final static class KeyboardHandler extends Handler {

        public static final int MSG_SHOW_KEYBOARD = 0x6f;

        private final WeakReference<SearchActivity> activityRef;

        public KeyboardHandler(SearchActivity activity) {
            activityRef = new WeakReference<SearchActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            SearchActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_SHOW_KEYBOARD:
                        if (activity.inputMethodManager != null) {
                            forceShowKeyboard(activity.keywordEditor, activity.inputMethodManager, 0);
                        }
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

    }


    /**
     * Tries showSoftInputUnchecked on the InputMethodManager by reflection, passing the flags and
     * no result receiver; if the lookup or the call throws, it falls back to the public
     * showSoftInput for the view.
     */
    private static void forceShowKeyboard(View v, InputMethodManager imm, int flags) {

        try {
            Method method = imm.getClass().getMethod("showSoftInputUnchecked", int.class, ResultReceiver.class);
            method.setAccessible(true);
            method.invoke(imm, flags, null);
        } catch (Exception e) {
            imm.showSoftInput(v, flags);
        }
    }


    /**
     * Rebuilds the per-mode keyword lists from cached JSON in the background, then on the main
     * thread picks the current mode's list and repaints the hot keyword grid.
     */
    private final class KeywordLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Read in the constructor, so it runs on the thread that creates the task (the main thread
         * in every shown call).
         */
        private final SharedPreferences preferences;

        public KeywordLoadTask(Context context) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            // With no cached JSON nothing is added, but the task still returns true, so the grid
            // is cleared. Each load starts from empty lists.
            keywordsMode0.clear();
            keywordsMode1.clear();
            keywordsMode2.clear();
            // Null means no home page JSON has been cached yet, so the lists stay empty.
            String homePage = preferences.getString("key_home", null);
            if (homePage != null) {

                try {
                    JSONObject json = new JSONObject(homePage);
                    if (json.has("keywords")) {

                        JSONArray keywordsBlocks = json.getJSONArray("keywords");
                        for (int i = 0, size = keywordsBlocks.length(); i < size; i++) {

                            JSONObject block = keywordsBlocks.getJSONObject(i);
                            // Block types map to modes: type 0 fills the mode 1 and mode 2 lists
                            // with the same words, type 1 fills mode 0, and types 2 and others add
                            // nothing. For example, {"type":0,"keywords":["a","b"]} gives two
                            // entries in each of the mode 1 and mode 2 lists.
                            int keywordType = block.getInt("type");
                            switch (keywordType) {
                                case 0:
                                    JSONArray modeArray = block.getJSONArray("keywords");
                                    for (int j = 0, modeSize = modeArray.length(); j < modeSize; j++) {
                                        keywordsMode1.add(new Keyword(SEARCH_MODE_1, modeArray.getString(j)));
                                        keywordsMode2.add(new Keyword(SEARCH_MODE_2, modeArray.getString(j)));
                                    }
                                    break;

                                case 1:
                                    JSONArray courseArray = block.getJSONArray("keywords");
                                    for (int j = 0, courseSize = courseArray.length(); j < courseSize; j++) {
                                        keywordsMode0.add(new Keyword(SEARCH_MODE_0, courseArray.getString(j)));
                                    }
                                    break;

                                case 2:
                                    JSONArray hotArray = block.getJSONArray("keywords");
                                    for (int j = 0, hotSize = hotArray.length(); j < hotSize; j++) {

                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                } catch (JSONException jse) {
                    Log.e("rk", "can not get hot keywords: " + jse.getMessage());
                }
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            applyHotKeywords(result);
        }


        protected void applyHotKeywords(Boolean result) {

            if (result) {
                hotKeywords.clear();
                // Modes outside 0 to 2 fall back to the mode 0 list.
                switch (searchMode) {
                    case SEARCH_MODE_0:
                        hotKeywords.addAll(keywordsMode0);
                        break;
                    case SEARCH_MODE_1:
                        hotKeywords.addAll(keywordsMode1);
                        break;
                    case SEARCH_MODE_2:
                        hotKeywords.addAll(keywordsMode2);
                        break;
                    default:
                        hotKeywords.addAll(keywordsMode0);
                        break;
                }

                ArrayList<Keyword> shuffle = new ArrayList<Keyword>();
                int[] shuffledBackground = new int[16];
                Random random = new Random();

                int size = hotKeywords.size();
                int[] origin = new int[size];
                int[] shuffledOrigin = new int[size];
                for (int i = 0; i < size; i++) {
                    origin[i] = i;
                }
                int range = size;
                for (int i = 0; i < size; i++) {
                    int n = random.nextInt(range);
                    shuffledOrigin[i] = origin[n];
                    origin[n] = origin[range - 1];
                    range--;
                }

                // Keeps at most the first 16 keywords in list order; for example, with 25 keywords
                // only entries 0 to 15 are shown.
                size = size > 16 ? 16 : size;
                for (int i = 0; i < size; i++) {
                    shuffle.add(hotKeywords.get(i));
                }

                // picks 16 of the 20 background colours in random order
                range = 20;
                origin = new int[20];
                int[] shuffledBack = new int[20];
                for (int i = 0; i < 20; i++) {
                    origin[i] = i;
                }
                // Each pass draws from the first range slots and moves the last unused index into
                // the drawn slot, so every index 0 to 19 appears exactly once. For example, with
                // range 20 and n = 5, index 5 is taken and slot 5 now holds 19.
                for (int i = 0; i < 20; i++) {
                    int n = random.nextInt(range);
                    shuffledBack[i] = origin[n];
                    origin[n] = origin[range - 1];
                    range--;
                }
                for (int i = 0; i < 16; i++) {
                    shuffledBackground[i] = shuffledBack[i];
                }

                hotKeywords.clear();
                hotKeywords.addAll(shuffle);
                // Colours are written in place into keywordColors, the same array the history
                // adapter was given.
                for (int i = 0; i < 16; i++) {
                    keywordColors[i] = keywordBackgrounds[shuffledBackground[i]];
                }

                // Notifies only after the list and the colours are both final, then replays the
                // grid's layout animation.
                if (hotKeywordsAdapter != null) {
                    hotKeywordsAdapter.notifyDataSetChanged();
                    hotKeywordsGrid.startLayoutAnimation();
                }
            }
        }
    }


    /**
     * Optionally records a keyword, then loads the recent history of one type off the main thread
     * and applies it to the history grid.
     */
    private final class HistoryTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final int historyType;
        private final String keyword;

        /**
         * Filled only in doInBackground and read only in applyHistory, after the background work
         * has finished.
         */
        private final ArrayList<Keyword> results = new ArrayList<Keyword>();
        private final int[] shuffledOrder = new int[16];


        public HistoryTask(Context c, int type, String k) {
            context = c;
            historyType = type;
            keyword = k;
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            ContentResolver resolver = context.getContentResolver();
            // A null or empty keyword skips the write, as in the initial load and on mode changes.
            if (keyword != null && keyword.length() > 0) {
                Cursor cursor = resolver.query(SearchHistory.CONTENT_URI, SearchHistory.DEFAULT_PROJECTION,
                        "sh_keyword=?", new String[]{keyword}, null);
                // An existing row is matched by keyword alone, across all types; for such a row
                // only the add time is refreshed and its sh_type stays unchanged.
                boolean hasKey = false;
                if (cursor != null) {
                    hasKey = cursor.moveToNext();
                    cursor.close();
                }
                long now = TimeUtils.currentTimeMillis();
                if (hasKey) {
                    ContentValues values = new ContentValues();
                    values.put("sh_add_time", now);
                    resolver.update(SearchHistory.CONTENT_URI, values, "sh_keyword=?", new String[]{keyword});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("sh_type", historyType);
                    values.put("sh_keyword", keyword);
                    values.put("sh_add_time", now);
                    resolver.insert(SearchHistory.CONTENT_URI, values);
                }
            }

            // Sorts newest first and appends the LIMIT to the sort order string, giving at most 20
            // rows of this type.
            Cursor cursor = resolver.query(SearchHistory.CONTENT_URI, SearchHistory.DEFAULT_PROJECTION,
                    "sh_type=?",
                    new String[]{String.valueOf(historyType)}, "sh_add_time DESC LIMIT 20");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Keyword history = Keyword.fromCursor(cursor);
                    // Rows for which fromCursor returns null are skipped.
                    if (history != null) {
                        results.add(history);
                    }
                }
                cursor.close();
            }

            // picks 16 of the 20 background colours in random order
            Random random = new Random();
            int size = 20;
            int[] origin = new int[size];
            final int[] shuffle = new int[size];
            for (int i = 0; i < size; i++) {
                origin[i] = i;
            }
            int range = size;
            for (int i = 0; i < size; i++) {
                int n = random.nextInt(range);
                shuffle[i] = origin[n];
                origin[n] = origin[range - 1];
                range--;
            }
            for (int i = 0; i < 16; i++) {
                shuffledOrder[i] = shuffle[i];
            }
            // Returns true on every path, so applyHistory always updates the page.
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            applyHistory(result);
        }


        protected void applyHistory(Boolean result) {

            if (result) {
                // Replaces the grid's list with this load's results.
                historyKeywords.clear();
                historyKeywords.addAll(results);
                historyKeywords.clear();
                historyKeywords.addAll(results);

                // With entries, the clear button is shown and the empty view hidden; with none,
                // the reverse, matching the state after the clear-history click.
                if (historyKeywords.size() > 0) {
                    if (clearHistoryButton != null && clearHistoryButton.getVisibility() != View.VISIBLE) {
                        clearHistoryButton.setVisibility(View.VISIBLE);
                    }

                    if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    if (clearHistoryButton != null && clearHistoryButton.getVisibility() != View.GONE) {
                        clearHistoryButton.setVisibility(View.GONE);
                    }

                    if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

                // Whichever task applies last sets the 16 colours in the shared array.
                for (int i = 0; i < 16; i++) {
                    keywordColors[i] = keywordBackgrounds[shuffledOrder[i]];
                }

                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                    historyGrid.startLayoutAnimation();
                }
            }
        }

    }

}
