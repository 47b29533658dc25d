/*
 * Edits the signed-in user's profile: nickname, birth year, email, gender, and a province, city
 * and district chosen from three cascading spinners. Three AsyncTasks read the province, city and
 * district lists from a content provider, and each list starts with a choose placeholder. Choosing
 * a province starts the city load, and choosing a city starts the district load. On save the
 * fields are checked, only values that differ from the current UserAccount go into a request with
 * the token, and the bundle is sent to the message service bound in onCreate. UserInfoHandler then
 * finishes with RESULT_OK on code 102 or restores the form on 103.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.RedKangaroo;
import com.melvera.redkangaroo.teacher.UserApi;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.LookupItem;
import com.melvera.redkangaroo.teacher.model.StoredItem;
import com.melvera.redkangaroo.teacher.model.Subject;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    public static final String className = EditUserInfoActivity.class.getCanonicalName();

    /**
     * Registered with the connection in onCreate and passed again when unbinding; the handler acts
     * on 102 and 103, ignores 118 on purpose and passes 117 to the default handler.
     */
    private static final int messageCodes[] = {117, 118, 102, 103};

    private Animation shakeAnimation;
    private EditText nickNameEdit, bornInEdit, emailEdit;
    private RadioGroup genderGroup;
    private Spinner provinceSpinner, citySpinner, districtSpinner;
    private Button cancelButton, saveButton;
    /**
     * Made visible when a save is sent; a 103 reply hides it, and a 102 reply closes the screen.
     */
    private LinearLayout savingView;

    private UserInfoHandler handler;
    /**
     * These lists are the adapters' backing data: the load tasks replace their contents on the
     * main thread and then notify the matching adapter, and save reads the selected element from
     * them by spinner position.
     */
    private final ArrayList<StoredItem> provinces = new ArrayList<>();
    private final ArrayList<LookupItem> cities = new ArrayList<>();
    private final ArrayList<Subject> districts = new ArrayList<>();

    private ArrayAdapter<StoredItem> provinceAdapter;
    private ArrayAdapter<LookupItem> cityAdapter;
    private ArrayAdapter<Subject> districtAdapter;

    /**
     * Kept so that a newer selection or onDestroy can cancel a load that is still running;
     * cancel(true) also keeps onPostExecute from running, so a cancelled task never touches these
     * lists or the spinners.
     */
    private ProvinceLoadTask provinceTask;
    private CityLoadTask cityTask;
    private DistrictLoadTask districtTask;

    private ServiceConnection connection = new MessengerConnection (className, messageCodes);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_info);

        // The result stays canceled unless a 102 reply arrives, so leaving by cancel or back
        // reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        handler = new UserInfoHandler(this);
        // The Messenger wraps the handler so that replies run UserInfoHandler.handleMessage on the
        // main thread; it is set before binding.
        clientMessenger = new Messenger(handler);
        bindMessageService (connection);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        savingView = (LinearLayout) findViewById(R.id.saving_view);
        nickNameEdit = (EditText) findViewById(R.id.nick_name);
        bornInEdit = (EditText) findViewById(R.id.born_in);
        genderGroup = (RadioGroup) findViewById(R.id.rg_gender);
        emailEdit = (EditText) findViewById(R.id.email);
        provinceSpinner = (Spinner) findViewById(R.id.spinner_province);
        provinceAdapter = new ArrayAdapter<StoredItem>(this, android.R.layout.simple_spinner_item, provinces);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(provinceAdapter);
        // Only the province and city spinners get a selection listener, so a district choice
        // starts no further load and matters only when saving.
        provinceSpinner.setOnItemSelectedListener(this);
        citySpinner = (Spinner) findViewById(R.id.spinner_city);
        cityAdapter = new ArrayAdapter<LookupItem>(this, android.R.layout.simple_spinner_item, cities);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(cityAdapter);
        citySpinner.setOnItemSelectedListener(this);
        districtSpinner = (Spinner) findViewById(R.id.spinner_district);
        districtAdapter = new ArrayAdapter<Subject>(this, android.R.layout.simple_spinner_item, districts);
        districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(districtAdapter);

        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.action_save);
        saveButton.setOnClickListener(this);

        final RedKangaroo app = RedKangaroo.getInstance();
        final UserAccount user = app.getCurrentUser();
        if (null != user) {
            if (null != user.nickname) {
                nickNameEdit.setText (user.nickname);
                nickNameEdit.setSelection(user.nickname.length());
            }
            // Gender 1 checks the man button and any other stored value checks the woman button;
            // save maps woman back to 0 and everything else to 1.
            genderGroup.check(1 == user.gender ? R.id.rb_man : R.id.rb_woman);
            // String.valueOf turns the stored year into text, so 1990 becomes "1990", which save
            // later parses back with Integer.valueOf to check for a change.
            bornInEdit.setText(String.valueOf(user.born));
            emailEdit.setText(user.mailAddress);
        }

        if (null != provinceTask && !provinceTask.isCancelled()) {
            provinceTask.cancel(true);
        }
        // Only the province list loads at startup; the city and district lists stay empty until a
        // province selection starts CityLoadTask.
        provinceTask = new ProvinceLoadTask(this);
        provinceTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMessageService (connection, className, messageCodes);
        // Cancelling each running task here keeps onPostExecute, and the spinner updates it makes,
        // from running after the activity is destroyed.
        if (null != provinceTask && !provinceTask.isCancelled()) {
            provinceTask.cancel(true);
        }
        if (null != cityTask && !cityTask.isCancelled()) {
            cityTask.cancel(true);
        }
        if (null != districtTask && !districtTask.isCancelled()) {
            districtTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                finish();
                break;

            case R.id.service_term:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setClass(this, ServiceTermActivity.class);
                startActivity(intent);
                break;

            case R.id.action_save:
                // The checks run in the order nickname, birth year, email; the first failure
                // shakes that field, shows a hint and returns before any control is disabled, so
                // the user can correct the field and tap save again.
                String nickName = nickNameEdit.getText().toString().trim();
                if (null == nickName || 0 == nickName.length()) {
                    nickNameEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.nick_name_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                String mBornIn = bornInEdit.getEditableText().toString();
                // The birth year must be non-empty and pass JsonUtils.isNumber; it is parsed only
                // later, when it is compared with the stored year.
                if (null == mBornIn || mBornIn.length() == 0 || !JsonUtils.isNumber(mBornIn)) {
                    bornInEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.born_hint, Toast.LENGTH_SHORT).show();
                    return;
                }

                String mEmail = emailEdit.getEditableText().toString();
                // Emptiness is checked before format so that each case shows its own message.
                if (null == mEmail || mEmail.length() == 0) {
                    emailEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.email_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!JsonUtils.isValidEmail(mEmail)) {
                    emailEdit.startAnimation(shakeAnimation);
                    Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Any checked id other than the woman button, including no checked button at all,
                // becomes 1.
                final int mGender = genderGroup.getCheckedRadioButtonId() == R.id.rb_woman ? 0 : 1;
                // Index 0 of each list is the "choose" placeholder with id -1, which becomes an
                // empty string. If the account holds a province, choosing the placeholder sends ""
                // for it.
                // A spinner with no selection yet gives "-1", which leaves that field out.
                final int provinceIndex = provinceSpinner.getSelectedItemPosition();
                // Province, city and district share this mapping but take their text from label,
                // title and subjectName respectively.
                final StoredItem province = provinceIndex < 0 ? null : provinces.get(provinceIndex);
                final String mProvince = (null == province) ? "-1" : (province.rowId == -1) ? "" : province.label;
                final int cityIndex = citySpinner.getSelectedItemPosition();
                final LookupItem city = cityIndex < 0 ? null : cities.get(cityIndex);
                final String mCity = (null == city) ? "-1" : (city.rowId == -1) ? "" : city.title;
                final int districtIndex = districtSpinner.getSelectedItemPosition();
                final Subject district = districtIndex < 0 ? null : districts.get(districtIndex);
                final String mDistrict = (null == district) ? "-1" : (district.id == -1) ? "" : district.subjectName;

                // The saving view is shown and both buttons are disabled before sending, so a
                // second tap cannot send another request; the handler's 103 case undoes all three.
                if (null != savingView && View.VISIBLE != savingView.getVisibility()) {
                    savingView.setVisibility(View.VISIBLE);
                }
                if (null != cancelButton && cancelButton.isEnabled()) {
                    cancelButton.setEnabled(false);
                }
                if (null != saveButton && saveButton.isEnabled()) {
                    saveButton.setEnabled(false);
                }

                final RedKangaroo app = RedKangaroo.getInstance();
                UserAccount user = app.getCurrentUser();
                if (null != user) {
                    // Beyond the token, the request carries only fields whose value differs from
                    // the cached account; for example, with a stored nickname Ann and born 1990,
                    // saving Ann and 1991 sends just the token and born=1991.
                    final HashMap<String, Object> requestParams = new HashMap<>();
                    requestParams.put("token", user.token);
                    if (!nickName.equals(user.nickname)) {
                        requestParams.put("nickname", nickName);
                    }
                    // The year is compared as a number, so if JsonUtils.isNumber accepts an input
                    // like 01990, it parses to 1990 and counts as unchanged against a stored 1990.
                    int bornIn = Integer.valueOf(mBornIn);
                    if (bornIn != user.born) {
                        requestParams.put("born", bornIn);
                    }
                    if (!mEmail.equals(user.mailAddress)) {
                        requestParams.put("mailaddress", mEmail);
                    }
                    if (mGender != user.gender) {
                        requestParams.put("gender", mGender);
                    }
                    // Because "".equals(null) is false, the placeholder also sends province=""
                    // when the account's province is null; the city and district checks below
                    // behave the same way.
                    if (!mProvince.equals("-1") && !mProvince.equals(user.province)) {
                        requestParams.put("province", mProvince);
                    }
                    if (!mCity.equals("-1") && !mCity.equals(user.city)) {
                        requestParams.put("city", mCity);
                    }
                    if (!mDistrict.equals("-1") && !mDistrict.equals(user.district)) {
                        requestParams.put("district", mDistrict);
                    }
                    // The outcome is handled in UserInfoHandler: 102 closes the screen with
                    // RESULT_OK, and 103 restores the form for another attempt.
                    Bundle bundle = UserApi.UpdateUserInfoRequest.build(requestParams, null);
                    sendBundle(bundle);
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A province selection cancels both pending loads, starts a city load and at once replaces
        // the district list with just the placeholder, so the district spinner shows only that
        // entry until a city is chosen; the city list keeps its old contents until CityLoadTask
        // finishes.
        switch (parent.getId()) {
            case R.id.spinner_province:
                StoredItem province = provinces.get(position);
                if (null != cityTask && !cityTask.isCancelled()) {
                    cityTask.cancel(true);
                }
                if (null != districtTask && !districtTask.isCancelled()) {
                    districtTask.cancel(true);
                }
                // The province's name field, not its label, is the value matched against
                // ct_province_id; the placeholder's name "-1" is queried like any other value.
                cityTask = new CityLoadTask(this, province.name);
                cityTask.execute();
                // Every list begins with its placeholder, so resetting to position 0 points both
                // child spinners at a choose entry while the new lists load.
                citySpinner.setSelection(0);
                districtSpinner.setSelection(0);
                districts.clear();
                Subject subject = new Subject();
                subject.id = -1;
                subject.code = "-1";
                subject.parentCode = "-1";
                subject.subjectName = getResources().getString(R.string.choose);
                subject.initial = null;
                districts.add(subject);
                if (null != districtAdapter) {
                    districtAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.spinner_city:
                // The city's code is the value matched against dt_city_id; the district list is
                // not cleared here and is replaced only when DistrictLoadTask finishes.
                LookupItem city = cities.get(position);
                if (null != districtTask && !districtTask.isCancelled()) {
                    districtTask.cancel(true);
                }
                districtTask = new DistrictLoadTask(this, city.code);
                districtTask.execute();
                districtSpinner.setSelection(0);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Background task used to load the list of available provinces.
     */
    public class ProvinceLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        /**
         * Built on the background thread, this list shadows the activity's list of the same name,
         * which is why applyProvinces refers to the outer one through EditUserInfoActivity.this;
         * only the main thread copies it into the adapter's list.
         */
        private final ArrayList<StoredItem> provinces = new ArrayList<StoredItem>();

        public ProvinceLoadTask (Context context) {
            super();
            this.context = context;
        }

        protected Boolean doInBackground(Void... args) {
            return queryProvinces (args);
        }

        protected void onPostExecute(Boolean result) {
            applyProvinces (result);
        }

        /**
         * Runs off the main thread: it puts the choose placeholder at index 0 with rowId -1, then
         * appends one StoredItem for each cursor row that fromCursor turns into a non-null item. A
         * null cursor leaves just the placeholder, and the result is always TRUE.
         */
        protected Boolean queryProvinces (Void... args) {
            final ContentResolver resolver = context.getContentResolver();
            StoredItem choose = new StoredItem();
            choose.rowId = -1;
            choose.name = "-1";
            choose.label = context.getResources().getString(R.string.choose);
            choose.extra = "-1";
            provinces.add(choose);
            final Cursor cursor = resolver.query(TeacherDbContract.Province.CONTENT_URI,
                    TeacherDbContract.Province.DEFAULT_PROJECTION,
                    null, null, null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    final StoredItem province = StoredItem.fromCursor(cursor);
                    if (null != province) {
                        provinces.add(province);
                    }
                }
                cursor.close();
            }
            return Boolean.TRUE;
        }

        /**
         * Runs on the main thread: it copies the loaded list into the adapter's list, refreshes
         * the spinner and selects the first entry whose label equals the account's province. With
         * no match, including a null stored province, the selection stays as it was; a changed
         * selection reaches onItemSelected, which starts the city load.
         */
        protected void applyProvinces(Boolean result) {
            super.onPostExecute(result);
            EditUserInfoActivity.this.provinces.clear();
            EditUserInfoActivity.this.provinces.addAll(provinces);
            if (null != provinceAdapter) {
                provinceAdapter.notifyDataSetChanged();
            }
            final RedKangaroo app = RedKangaroo.getInstance();
            final UserAccount user = app.getCurrentUser();
            if (null != user) {
                int index = -1;
                for (int i = 0; i < provinces.size(); i++) {
                    if (provinces.get(i).label.equals(user.province)) {
                        index = i;
                        break;
                    }
                }
                if (-1 != index) {
                    provinceSpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * Background task used to load the list of available cities.
     */
    public class CityLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        /**
         * Holds the province's name field passed from onItemSelected; it is the argument bound to
         * ct_province_id in the query.
         */
        private final String cityId;
        private final ArrayList<LookupItem> cities = new ArrayList<LookupItem>();

        public CityLoadTask (Context context, String cityId) {
            super();
            this.context = context;
            this.cityId = cityId;
        }

        protected Boolean doInBackground(Void... args) {
            return queryCities (args);
        }

        protected void onPostExecute(Boolean result) {
            applyCities (result);
        }

        /**
         * Works like queryProvinces, with a LookupItem placeholder whose rowId is -1 and with rows
         * limited to those whose ct_province_id equals cityId.
         */
        protected Boolean queryCities (Void... args) {
            final ContentResolver resolver = context.getContentResolver();
            LookupItem choose = new LookupItem();
            choose.rowId = -1;
            choose.code = "-1";
            choose.kind = "-1";
            choose.title = context.getResources().getString(R.string.choose);
            choose.remark = null;
            cities.add(choose);
            final Cursor cursor = resolver.query(TeacherDbContract.City.CONTENT_URI,
                    TeacherDbContract.City.DEFAULT_PROJECTION,
                    "ct_province_id=?",
                    new String[] {cityId},
                    null);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    final LookupItem city = LookupItem.fromCursor(cursor);
                    if (null != city) {
                        cities.add(city);
                    }
                }
                cursor.close();
            }
            return Boolean.TRUE;
        }

        /**
         * Replaces the adapter's city list and selects the first entry whose title equals the
         * account's city, which reaches onItemSelected and starts the district load; with no match
         * the selection is left unchanged.
         */
        protected void applyCities(Boolean result) {
            super.onPostExecute(result);
            EditUserInfoActivity.this.cities.clear();
            EditUserInfoActivity.this.cities.addAll(cities);
            if (null != cityAdapter) {
                cityAdapter.notifyDataSetChanged();
            }
            final RedKangaroo app = RedKangaroo.getInstance();
            final UserAccount user = app.getCurrentUser();
            if (null != user) {
                int index = -1;
                for (int i = 0; i < cities.size(); i++) {
                    if (cities.get(i).title.equals(user.city)) {
                        index = i;
                        break;
                    }
                }
                if (-1 != index) {
                    citySpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * Background task used to load the list of available districts.
     */
    public class DistrictLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        /**
         * Holds the selected city's code, bound to dt_city_id.
         */
        private final String provinceId;
        private final ArrayList<Subject> districts = new ArrayList<Subject>();

        public DistrictLoadTask (Context context, String provinceId) {
            super();
            this.context = context;
            this.provinceId = provinceId;
        }

        protected Boolean doInBackground(Void... args) {
            return queryDistricts (args);
        }

        protected void onPostExecute(Boolean result) {
            applyDistricts (result);
        }

        protected Boolean queryDistricts (Void... args) {
            final ContentResolver resolver = context.getContentResolver();
            Subject choose = new Subject();
            choose.id = -1;
            choose.code = "-1";
            choose.parentCode = "-1";
            choose.subjectName = context.getResources().getString(R.string.choose);
            choose.initial = null;
            districts.add(choose);
            final Cursor cursor = resolver.query(TeacherDbContract.District.CONTENT_URI,
                    TeacherDbContract.District.DEFAULT_PROJECTION,
                    "dt_city_id=?",
                    new String[] {provinceId},
                    null);
            if (null != cursor) {
                // Unlike the other two loads, this loop stops reading rows once the task is
                // cancelled, so a quick change of city ends the old query early; the partial list
                // is never applied, because a cancelled task skips onPostExecute.
                while (!isCancelled() && cursor.moveToNext()) {
                    final Subject district = Subject.fromCursor(cursor);
                    if (null != district) {
                        districts.add(district);
                    }
                }
                cursor.close();
            }
            return Boolean.TRUE;
        }

        /**
         * Replaces the district list and selects the first entry whose subjectName equals the
         * account's district; this spinner has no listener, so nothing further loads.
         */
        protected void applyDistricts(Boolean result) {
            super.onPostExecute(result);
            EditUserInfoActivity.this.districts.clear();
            EditUserInfoActivity.this.districts.addAll(districts);
            if (null != districtAdapter) {
                districtAdapter.notifyDataSetChanged();
            }
            final RedKangaroo app = RedKangaroo.getInstance();
            final UserAccount user = app.getCurrentUser();
            if (null != user) {
                int index = -1;
                for (int i = 0; i < districts.size(); i++) {
                    if (districts.get(i).subjectName.equals(user.district)) {
                        index = i;
                        break;
                    }
                }
                if (-1 != index) {
                    districtSpinner.setSelection(index);
                }
            }
        }
    }

    /**
     * Holds the activity weakly so that queued replies do not keep it alive; replies that arrive
     * after it is collected are dropped.
     */
    private static final class UserInfoHandler extends Handler {
        private final WeakReference<EditUserInfoActivity> activityRef;

        public UserInfoHandler (EditUserInfoActivity activity) {
            this.activityRef = new WeakReference<EditUserInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EditUserInfoActivity activity = activityRef.get();
            if (null != activity) {
                switch (msg.what) {
                    case 102:
                        // The result is set before finish so that the caller receives RESULT_OK.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                        break;

                    case 103:
                        // Undoes the in-progress state set by onClick: it hides the saving view
                        // and re-enables cancel and save so the user can edit and retry.
                        if (null != activity.savingView && View.GONE != activity.savingView.getVisibility()) {
                            activity.savingView.setVisibility(View.GONE);
                        }
                        if (null != activity.cancelButton && !activity.cancelButton.isEnabled()) {
                            activity.cancelButton.setEnabled(true);
                        }
                        if (null != activity.saveButton && !activity.saveButton.isEnabled()) {
                            activity.saveButton.setEnabled(true);
                        }
                        break;

                    // Ignored on purpose; 117 and any other code go to the default Handler
                    // implementation, which does nothing.
                    case 118:
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }
}
