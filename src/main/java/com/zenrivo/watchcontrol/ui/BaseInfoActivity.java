/*
 * Shows and edits a watch wearer's basic profile: nickname, birth date, gender, height, weight,
 * grade, phone number and the current user's affiliation nickname. Values live in one string list,
 * mArrayValue, whose positions match the row titles and the *_INDEX constants. onCreate fills the
 * list from per-watch SharedPreferences or built-in defaults, binds it to the list view, then
 * starts LoadMemberInfoTask to replace it with the server vCard. Each edit dialog first keeps the
 * old value, writes the new one into the list, and runs SaveMemberInfoTask, which sends every
 * field at once and puts the old value back on failure. FamilyMemberListener, registered in
 * onResume and cleared in onDestroy, applies pushed changes to the same list.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.BaseInfoItem;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.FamilyMemberManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CustomChoiceDialog;
import com.zenrivo.watchcontrol.ui.view.CustomDatePickerDialog;
import com.zenrivo.watchcontrol.ui.view.EditDialog;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Row clicks are handled by the activity itself through onItemClick; each row opens its own
 * dialog.
 */
public class BaseInfoActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Field names used both as SharedPreferences keys in setArrayValue and as vCard field names
     * when loading, receiving and saving profile data.
     */
    private static final String BIRTH_KEY = "BDAY";
    private static final String GENDER_KEY = "SEX";
    private static final String HEIGHT_KEY = "HEIGHT";
    private static final String WEIGHT_KEY = "WEIGHT";
    private static final String GRADE_KEY = "GRADE";
    private static final String VCARD_FIELD_PHONENUMBER = "PHONENUMBER";

    /**
     * Positions into mArrayValue, mTitle and the list rows; the three must stay in this same
     * order, and AFFILIATION_INDEX is the value 6 that the admin checks compare against.
     */
    private static final int BIRTH_INDEX = 0;
    private static final int GENDER_INDEX = 1;
    private static final int HEIGHT_INDEX = 2;
    private static final int WEIGHT_INDEX = 3;
    private static final int GRADE_INDEX = 4;
    private static final int NUMBER_INDEX = 5;
    private static final int AFFILIATION_INDEX = 6;

    private static final String ICON = "icon";
    private static final String TEXT = "text";

    private Context mContext;

    private ListView mListView;

    private FamilyMemberManager mFMmanager;

    /**
     * Row title string resources; its length (7) is the adapter's row count, so it must have one
     * entry per *_INDEX constant.
     */
    private int[] mTitle = new int[] {
        R.string.watchinfo_settings_birth,
        R.string.watchinfo_settings_gender,
        R.string.watchinfo_settings_height,
        R.string.watchinfo_settings_weight,
        R.string.watchinfo_settings_grade,
        R.string.watchinfo_settings_phonenumber,
        R.string.watchinfo_settings_affiliation};

    /**
     * Current display values, one string per row, shared by the adapter, the dialogs and the
     * background tasks; gender and grade hold decimal indexes into string arrays rather than
     * labels.
     */
    private List<String> mArrayValue = new ArrayList<String>();

    /**
     * Each dialog is created on first use and then reused; every caller re-sets its title, text,
     * limits and button listener before showing it.
     */
    private CustomDatePickerDialog mDateDialog;
    private CustomChoiceDialog mChoiceDialog;
    /**
     * One EditDialog is shared by the nickname, height, weight and phone-number editors, so each
     * must set its own input type, max length and positive listener or it inherits the previous
     * editor's.
     */
    private EditDialog mDialog;
    private SafeAreaEditDialog mSafeAreaEditDialog;

    private InfoAdapter mAdapter;

    private ImageView mBabyIcon;

    private TextView mNickName;
    private ImageView mNickNameEdit;

    /**
     * Read once in onCreate; non-admins may only edit the affiliation row, and the adapter hides
     * the edit icon on the other rows.
     */
    private boolean mIsAdmin;

    private MySafeProgressDialog mProgressDialog;

    /**
     * Preselected positions for the gender and grade choice dialogs; they start at 0 and are only
     * updated from a loaded or pushed vCard or from a confirmed choice, not from
     * SharedPreferences.
     */
    private int mSelectGradeItem = 0;
    private int mSelectGenderItem = 0;

    private int mSelectGradeTemp = 0;
    private int mSelectGenderTemp = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_basic_info);
        mContext = this;
        // The family-member manager is looked up only when the connection service is running; if
        // it is not, mFMmanager stays null and pushed profile updates are never received.
        if (ConntectService.getInstance() != null) {
            mFMmanager = (FamilyMemberManager)ConntectService.getInstance().getSerivce(
                "7",
                "familyservice");
        }

        // Created here so it already exists when onResume registers it.
        mListener = new FamilyMemberListener();

        mListView = (ListView)findViewById(R.id.baseinfo);
        mBabyIcon = (ImageView)findViewById(R.id.babyicon);
        mBabyIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        LinearLayout nickNameLayout = (LinearLayout)findViewById(R.id.nicknameLayout);
        nickNameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEditNickNameDialog();
            }
        });
        mNickName = (TextView)findViewById(R.id.nickname);

        // The header keeps its layout text when no watch name is stored.
        if (!CommonUtil.isCurrentWatchNameEmpty()) {
            mNickName.setText(CommonUtil.getCurrentWatchName(mContext));
        }

        mNickNameEdit = (ImageView)findViewById(R.id.nicknameedit);

        // Must run before the adapter is built and before changeBabyIcon, both of which read every
        // position of mArrayValue; it appends, so it works only on the empty list.
        setArrayValue();

        mIsAdmin = CommonUtil.isCurrentMemberAdmin();
        mAdapter = new InfoAdapter(this, mArrayValue, mIsAdmin);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Picks the header icon from the gender value just filled in (default "0").
        changeBabyIcon();

        // Uses the thread-pool executor so this load runs in parallel with other AsyncTasks
        // instead of queueing behind them on the serial default.
        new LoadMemberInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Registered with the application here and removed again in onDestroy.
        WatchControlApplication.getInstance().addActivity(this);

    }

    /**
     * A gender value of "1" shows the first drawable; "0" and every other value show the second.
     */
    private void changeBabyIcon() {
        if (mArrayValue.get(GENDER_INDEX).equalsIgnoreCase("1")) {
            mBabyIcon.setImageResource(R.drawable.bg_watch_cehua_touxiang_nan);
        } else {
            mBabyIcon.setImageResource(R.drawable.bg_watch_cehua_touxiang_nv);
        }
    }

    /**
     * Show Edit NickName dialog
     */
    private void showEditNickNameDialog() {
        // Reuses the shared EditDialog, so the settings below overwrite whatever the height,
        // weight or number editor left on it.
        if (mDialog == null) {
            mDialog = new EditDialog(mContext);

        }
        // Unlike the profile editors, this one cannot be cancelled by touching outside, and input
        // is plain text limited to 10 characters, prefilled with the current name.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setTextWatcher(InputType.TYPE_CLASS_TEXT);
        mDialog.setTitle(R.string.watchinfo_settings_nickname_settings);
        mDialog.setEditMaxLength(10);
        mDialog.setContextText(mNickName.getText().toString());
        mDialog.setOnPositiveButtonClick(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty text, only spaces, no login account, no network, no
                // current watch. A rejection shows a toast and leaves the dialog open; only the
                // final branch dismisses it.
                if (mDialog.getContentText() != null && !mDialog.getContentText().isEmpty()) {
                    final String nick = mDialog.getContentText();

                    // Text made only of spaces counts as empty, e.g. "   " becomes "" after
                    // removing spaces and is rejected.
                    if (nick.replaceAll(" ", "").isEmpty()) {
                        WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(
                                R.string.watchinfo_settings_nickname_not_empty));
                        return;
                    } else if (ClientAccountManager.getInstance().getLoginAccount() == null) {
                        WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.watchcontrol_not_login));
                    } else if (!NetworkUtil.isNetworkAvailable(mContext)) {
                        WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.check_the_network_settings));
                        return;
                    } else if (CommonUtil.isCurrentWatchAccountEmpty()) {
                        WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.login_error_no_watch));
                        return;
                    } else {
                        // The network call runs on a plain worker thread; nick is captured as
                        // final for use inside it, while the escaped copy sent to the server is
                        // read from the dialog again.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Only a successful server update leads to the local database, the
                                // in-memory watch object and the header being changed, so they
                                // never show a name the server refused.
                                if (DataManager.getInstance(getApplicationContext()).setBabyNick(
                                    CommonUtil.getCurrentWatchJid(),
                                    CommonUtil.escapedString(mDialog.getContentText()))) {
                                    DataBaseManager.getInstance().changeNickName(
                                        mContext,
                                        ClientAccountManager.getInstance().getLoginPhonenumber(),
                                        ClientAccountManager.getInstance().getLoginAccount(),
                                        CommonUtil.getCurrentWatchAccount(), nick,
                                        CommonUtil.getCurrentWatchJid());
                                    WatchManager.getInstance().getCurrentWatch().setWatchName(nick);

                                    // The header TextView may only be touched on the UI thread,
                                    // hence the hop back.
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mNickName.setText(nick);
                                            WatchControlApplication.getInstance().showCommonToast(
                                                R.string.familymember_mod_success);
                                        }
                                    });
                                } else {
                                    WatchControlApplication.getInstance()
                                        .showCommonToast(R.string.familymember_mod_fail);
                                }
                            }
                        }).start();

                        // The dialog closes as soon as the request starts, before the result is
                        // known; success or failure is reported later by toast.
                        if (!isFinishing()) {
                            mDialog.dismiss();
                        }
                    }
                } else {
                    WatchControlApplication.getInstance().showCommonToast(
                        getResources().getString(R.string.watchinfo_settings_nickname_not_empty));
                }
            }
        });

        // Skipped while the activity is finishing, where showing a dialog would fail, and when the
        // dialog is already on screen.
        if (!isFinishing() && !mDialog.isShowing())
            mDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared here rather than in onPause, so pushed updates keep landing in
        // mArrayValue while the activity is in the background.
        WatchControlApplication.getInstance().removeActivity(this);

        if (mFMmanager != null) {
            mFMmanager.setReceiveFamilyMemberListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Registering on every resume is repeatable because it sets the same listener object each
        // time.
        if (mFMmanager != null) {
            mFMmanager.setReceiveFamilyMemberListener(mListener);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reads the cached profile from a SharedPreferences file named after the current watch
     * account; with no current watch every field stays null and falls to its default.
     */
    private void setArrayValue() {
        String birth = null, gender = null, height = null, weight = null, grade = null, number = null;
        if (!CommonUtil.isCurrentWatchAccountEmpty()) {
            // MODE_MULTI_PROCESS makes the preferences reload from disk, so values written by
            // another process of the app are seen.
            SharedPreferences pref = getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
                Context.MODE_MULTI_PROCESS);
            birth = pref.getString(BIRTH_KEY, "");
            gender = pref.getString(GENDER_KEY, "");
            height = pref.getString(HEIGHT_KEY, "");
            weight = pref.getString(WEIGHT_KEY, "");
            grade = pref.getString(GRADE_KEY, "");
            number = pref.getString(VCARD_FIELD_PHONENUMBER, "");
        }

        // Each field is added at its index in turn; because the list starts empty, add(index, …)
        // appends and positions 0 to 6 line up with the constants.
        if (birth != null && !birth.isEmpty()) {
            mArrayValue.add(BIRTH_INDEX, birth);
        } else {
            // Default birth date, in the year-month-day form the birth dialog splits on "-".
            mArrayValue.add(BIRTH_INDEX, "2012-10-10");
        }

        if (gender != null && !gender.isEmpty()) {
            mArrayValue.add(GENDER_INDEX, gender);
        } else {
            // Defaults for gender and grade are "0", the first entry of their string arrays, so
            // convertValueToString can always parse them.
            mArrayValue.add(GENDER_INDEX, "0");
        }

        if (height != null && !height.isEmpty()) {
            mArrayValue.add(HEIGHT_INDEX, height);
        } else {
            mArrayValue.add(HEIGHT_INDEX, "110");
        }

        if (weight != null && !weight.isEmpty()) {
            mArrayValue.add(WEIGHT_INDEX, weight);
        } else {
            mArrayValue.add(WEIGHT_INDEX, "25");
        }

        if (grade != null && !grade.isEmpty()) {
            mArrayValue.add(GRADE_INDEX, grade);
        } else {
            mArrayValue.add(GRADE_INDEX, "0");
        }

        if (number != null && !number.isEmpty()) {
            mArrayValue.add(NUMBER_INDEX, number);
        } else {
            // The phone number and affiliation rows fall back to a translated "not set" text;
            // SaveMemberInfoTask turns that text back into an empty number before sending.
            mArrayValue.add(NUMBER_INDEX, getString(R.string.watchinfo_settings_no_set));
        }

        if (CommonUtil.getCurrentNick(mContext) != null
            && !CommonUtil.getCurrentNick(mContext).isEmpty()) {
            mArrayValue.add(AFFILIATION_INDEX, CommonUtil.getCurrentNick(mContext));
        } else {
            mArrayValue.add(AFFILIATION_INDEX, getString(R.string.watchinfo_settings_no_set));
        }
    }

    /**
     * Turns a stored value into the row's display text by index: gender and grade are parsed as
     * numbers and looked up in their string arrays, height and weight gain a unit, the rest are
     * shown as stored. Example: height "110" gives "110cm"; gender "0" gives the first gender
     * label.
     */
    private String convertValueToString(Context context, List<String> values, int key) {
        String value = null;
        switch (key) {
        case BIRTH_INDEX:
            value = values.get(key);
            break;
        case GENDER_INDEX:
            // A gender or grade value that is not a number throws NumberFormatException, and one
            // past the array end throws ArrayIndexOutOfBoundsException, so only valid indexes may
            // be stored at these positions.
            String[] genders = context.getResources().getStringArray(
                R.array.entries_watchinfo_settings_gender);
            value = genders[Integer.parseInt(values.get(key))];
            break;
        case HEIGHT_INDEX:
            StringBuilder height = new StringBuilder();
            height.append(values.get(key)).append("cm");
            value = height.toString();
            break;
        case AFFILIATION_INDEX:
            value = values.get(key);
            break;
        case WEIGHT_INDEX:
            StringBuilder weight = new StringBuilder();
            weight.append(values.get(key)).append("kg");
            value = weight.toString();
            break;
        case GRADE_INDEX:
            String[] grades = context.getResources().getStringArray(
                R.array.entries_watchinfo_settings_grade);
            value = grades[Integer.parseInt(values.get(key))];
            break;
        case NUMBER_INDEX:
            value = values.get(key);
            break;
        // An unknown key returns null, which the row shows as empty text.
        default:
            break;
        }

        return value;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A user who is not logged in gets a toast and no dialog; a logged-in non-admin may open
        // only the affiliation row at position 6.
        if ((DataManager.getInstance(getApplicationContext()).isLogedIn())) {
            if ((!mIsAdmin) && (position != 6)) {
                return;// return when not Admin
            }
        } else {
            WatchControlApplication.getInstance().showCommonToast(R.string.connection_failed);
            return;
        }

        switch (position) {
        case BIRTH_INDEX:
            // Expects the stored date as three numeric parts, e.g. "2012-10-10" gives year 2012,
            // month 10 and day 10; other formats throw when parsed.
            String[] birth = mArrayValue.get(BIRTH_INDEX).split("-");
            if (mDateDialog == null) {
                mDateDialog = new CustomDatePickerDialog(mContext);

            }
            mDateDialog.setTitle(R.string.watchinfo_settings_birth);
            // The month is passed one lower, so 10 becomes 9.
            mDateDialog.init(Integer.parseInt(birth[0]), Integer.parseInt(birth[1]) - 1,
                Integer.parseInt(birth[2]));

            mDateDialog.setOnPositiveButtonClick(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDateDialog.clearFocus();
                    // clearFocus comes first so a value still being typed into the picker is taken
                    // into account before the text is read.
                    String value = mDateDialog.getContextText();
                    // The old value is kept in a BaseInfoItem before the list is overwritten, so
                    // SaveMemberInfoTask can put it back if the server rejects the change.
                    BaseInfoItem item = new BaseInfoItem();
                    item.setmKey(BIRTH_INDEX);
                    item.setmValue(mArrayValue.get(BIRTH_INDEX));
                    mArrayValue.set(BIRTH_INDEX, value);
                    // The task sends every field in mArrayValue, not only the one edited here.
                    new SaveMemberInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        item);

                    if (!isFinishing()) {
                        mDateDialog.dismiss();
                    }
                }
            });

            if (!isFinishing() && !mDateDialog.isShowing())
                mDateDialog.show();

            break;
        case GENDER_INDEX:

            String[] singleChoice = getResources().getStringArray(
                R.array.entries_watchinfo_settings_gender);

            // Two slots, one per gender label; mSelectGenderItem must be 0 or 1 or this assignment
            // throws.
            boolean[] check = new boolean[2];
            check[mSelectGenderItem] = true;
            if (mChoiceDialog == null) {
                mChoiceDialog = new CustomChoiceDialog(mContext);

            }
            mChoiceDialog.setCanceledOnTouchOutside(true);
            mChoiceDialog.setTitle(getString(R.string.watchinfo_settings_gender));
            mChoiceDialog.setIsMulChoice(false);
            mChoiceDialog.setCheck(check, singleChoice);
            mChoiceDialog.setIsCenterButton(true);
            // Every checked slot saves and sets mSelectGenderItem; in single-choice mode that is
            // one slot, and with nothing checked no save starts but the dialog still closes.
            mChoiceDialog.setOnPositiveButtonClick(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean[] status = mChoiceDialog.getCheck();
                    for (int i = 0; i < status.length; i++) {
                        if (status[i]) {
                            mSelectGenderItem = i;
                            BaseInfoItem item = new BaseInfoItem();
                            item.setmKey(GENDER_INDEX);
                            item.setmValue(mArrayValue.get(GENDER_INDEX));
                            // The chosen slot number is stored as a string, e.g. slot 1 becomes
                            // "1", the value changeBabyIcon and convertValueToString read.
                            mArrayValue.set(GENDER_INDEX, Integer.toString(mSelectGenderItem));
                            new SaveMemberInfoTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, item);

                        }
                    }

                    if (!isFinishing()) {
                        mChoiceDialog.dismiss();
                    }
                }
            });

            if (!isFinishing() && !mChoiceDialog.isShowing())
                mChoiceDialog.show();

            break;
        case HEIGHT_INDEX:
            // Same shared EditDialog; numeric input with an optional decimal point, at most 5
            // characters, prefilled with the stored height.
            if (mDialog == null) {
                mDialog = new EditDialog(this);

            }
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.setTextWatcher(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mDialog.setContextText(mArrayValue.get(HEIGHT_INDEX));
            mDialog.setTitle(R.string.watchinfo_settings_height);
            mDialog.setEditMaxLength(5);
            mDialog.setOnPositiveButtonClick(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input shows a toast and leaves the dialog open without saving.
                    if (mDialog.getContentText() != null && !mDialog.getContentText().isEmpty()) {
                        BaseInfoItem item = new BaseInfoItem();
                        item.setmKey(HEIGHT_INDEX);
                        item.setmValue(mArrayValue.get(HEIGHT_INDEX));
                        String value = mDialog.getContentText();
                        // A single trailing point is removed, e.g. "120." is stored as "120";
                        // inner points such as "120.5" are kept.
                        if (value.endsWith(".")) {
                            int len = value.length();
                            value = value.substring(0, len - 1);
                        }
                        mArrayValue.set(HEIGHT_INDEX, value);
                        new SaveMemberInfoTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, item);

                        if (!isFinishing()) {
                            mDialog.dismiss();
                        }
                    } else {
                        WatchControlApplication.getInstance().showCommonToast(
                            R.string.watchinfo_settings_height_notempty);
                    }
                }
            });

            if (!isFinishing() && !mDialog.isShowing())
                mDialog.show();

            break;
        case WEIGHT_INDEX:
            if (mDialog == null) {
                mDialog = new EditDialog(this);

            }
            mDialog.setCanceledOnTouchOutside(true);
            // Same numeric rules as the height editor, limited to 5 characters.
            mDialog.setTextWatcher(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mDialog.setContextText(mArrayValue.get(WEIGHT_INDEX));
            mDialog.setTitle(R.string.watchinfo_settings_weight);
            mDialog.setEditMaxLength(5);
            mDialog.setOnPositiveButtonClick(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog.getContentText() != null && !mDialog.getContentText().isEmpty()) {
                        BaseInfoItem item = new BaseInfoItem();
                        item.setmKey(WEIGHT_INDEX);
                        item.setmValue(mArrayValue.get(WEIGHT_INDEX));
                        String value = mDialog.getContentText();
                        if (value.endsWith(".")) {
                            int len = value.length();
                            value = value.substring(0, len - 1);
                        }
                        mArrayValue.set(WEIGHT_INDEX, value);
                        new SaveMemberInfoTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, item);

                        if (!isFinishing()) {
                            mDialog.dismiss();
                        }
                    } else {
                        WatchControlApplication.getInstance().showCommonToast(
                            R.string.watchinfo_settings_weight_notempty);
                    }
                }
            });

            if (!isFinishing() && !mDialog.isShowing())
                mDialog.show();

            break;
        case GRADE_INDEX:

            String[] singleGradeChoice = getResources().getStringArray(
                R.array.entries_watchinfo_settings_grade);

            // Fifteen slots for grade choices; mSelectGradeItem must lie from 0 to 14 or this
            // assignment throws.
            boolean[] gradeCheck = new boolean[15];
            gradeCheck[mSelectGradeItem] = true;
            if (mChoiceDialog == null) {
                mChoiceDialog = new CustomChoiceDialog(mContext);

            }
            mChoiceDialog.setCanceledOnTouchOutside(true);
            mChoiceDialog.setTitle(getString(R.string.watchinfo_settings_grade));
            mChoiceDialog.setIsMulChoice(false);
            mChoiceDialog.setCheck(gradeCheck, singleGradeChoice);
            mChoiceDialog.setIsCenterButton(false);
            // The grade dialog uses the confirm button rather than the centred positive button the
            // gender dialog uses; the save and rollback steps are the same.
            mChoiceDialog.setOnConfirmButton(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    boolean[] status = mChoiceDialog.getCheck();
                    for (int i = 0; i < status.length; i++) {
                        if (status[i]) {
                            mSelectGradeItem = i;
                            BaseInfoItem item = new BaseInfoItem();
                            item.setmKey(GRADE_INDEX);
                            item.setmValue(mArrayValue.get(GRADE_INDEX));
                            mArrayValue.set(GRADE_INDEX, Integer.toString(mSelectGradeItem));
                            new SaveMemberInfoTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, item);

                        }
                    }

                    if (!isFinishing()) {
                        mChoiceDialog.dismiss();
                    }
                }
            });

            if (!isFinishing() && !mChoiceDialog.isShowing())
                mChoiceDialog.show();

            break;
        case NUMBER_INDEX:
            if (mDialog == null) {
                mDialog = new EditDialog(this);

            }
            mDialog.setCanceledOnTouchOutside(true);
            // Digits only, up to 11, prefilled with the stored number or the "not set" text.
            mDialog.setEditMaxLength(11);
            mDialog.setTextWatcher(InputType.TYPE_CLASS_NUMBER);
            mDialog.setContextText(mArrayValue.get(NUMBER_INDEX));
            mDialog.setTitle(R.string.watchinfo_settings_phonenumber);
            mDialog.setOnPositiveButtonClick(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog.getContentText() != null && !mDialog.getContentText().isEmpty()) {
                        BaseInfoItem item = new BaseInfoItem();
                        item.setmKey(NUMBER_INDEX);
                        item.setmValue(mArrayValue.get(NUMBER_INDEX));
                        mArrayValue.set(NUMBER_INDEX, mDialog.getContentText());
                        // The new number is handed to CommonUtil before the server answers; if the
                        // save fails, only mArrayValue is rolled back.
                        CommonUtil.setCurrentPhoneNumber(mContext,
                            mDialog.getContentText().toString(), false);
                        new SaveMemberInfoTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, item);

                        if (!isFinishing()) {
                            mDialog.dismiss();
                        }
                    } else {
                        WatchControlApplication.getInstance().showCommonToast(
                            R.string.familymember_add_telnumber_empty);
                    }
                }
            });

            if (!isFinishing() && !mDialog.isShowing())
                mDialog.show();

            break;
        case AFFILIATION_INDEX:

            boolean ischecked = false;
            if (ischecked) {

            } else {

                // Created once with the affiliation layout and reused on later clicks.
                if (mSafeAreaEditDialog == null)
                    mSafeAreaEditDialog = new SafeAreaEditDialog(mContext,
                        R.layout.affiliation_dialog);

                mSafeAreaEditDialog.setCanceledOnTouchOutside(true);
                mSafeAreaEditDialog.setTitle(R.string.watchinfo_settings_affiliation_title);
                mSafeAreaEditDialog.setContextText(mArrayValue.get(AFFILIATION_INDEX));

                mSafeAreaEditDialog.setOnPositiveButtonClick(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty entry shows a toast and returns before any thread starts,
                        // leaving the dialog open.
                        final String value = mSafeAreaEditDialog.getContentText();
                        if (value == null || value.isEmpty()) {
                            WatchControlApplication
                                .getInstance()
                                .showCommonToast(R.string.watchinfo_settings_affiliation_notempty);
                            return;
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The text is read from the dialog again on the worker thread
                                // rather than using the value checked above.
                                String value = mSafeAreaEditDialog.getContentText();
                                // result: 0 success, 1 failed, 2 repeated, 3 connection error
                                switch (DataManager.getInstance(getApplicationContext())
                                    .changeNickName(CommonUtil.getCurrentWatchAccount(),
                                        CommonUtil.escapedString(value))) {
                                case 0:

                                    // On success the new nick is copied into every emergency
                                    // contact and family member of the current watch whose id
                                    // matches the logged-in client's jid, so other screens show
                                    // the same name.
                                    List<EmergencyContactItem> eList = WatchManager.getInstance()
                                        .getCurrentWatch().getEmergencyContacts();
                                    int i;
                                    for (i = 0; i < eList.size(); i++) {

                                        if (eList
                                            .get(i)
                                            .getContactJid()
                                            .equalsIgnoreCase(
                                                DataManager.getInstance(getApplicationContext())
                                                    .getJid(CommonUtil.getCurrentClientAccount()))) {
                                            eList.get(i).setNick(value);
                                        }

                                    }

                                    // change nick for family member
                                    List<FamilyMemberItem> fList = WatchManager.getInstance()
                                        .getCurrentWatch().getAllFamilyMember();
                                    for (i = 0; i < fList.size(); i++) {
                                        if (fList
                                            .get(i)
                                            .getMemberId()
                                            .equalsIgnoreCase(
                                                DataManager.getInstance(getApplicationContext())
                                                    .getJid(CommonUtil.getCurrentClientAccount()))) {

                                            fList.get(i).setMemberName(value);
                                        }

                                    }

                                    // The list is updated on this worker thread; only the adapter
                                    // refresh is posted to the UI thread.
                                    mArrayValue.set(AFFILIATION_INDEX, value);
                                    WatchControlApplication.getInstance().showCommonToast(
                                        R.string.familymember_mod_success);
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();

                                        }
                                    });

                                    break;
                                // Codes 1 to 3 each show their own toast and leave mArrayValue
                                // unchanged; any other code does nothing.
                                case 1:
                                    WatchControlApplication.getInstance().showCommonToast(
                                        R.string.familymember_mod_fail);
                                    break;
                                case 2:
                                    WatchControlApplication.getInstance().showCommonToast(
                                        R.string.familymember_dialog_activity_repeat);
                                    break;
                                case 3:
                                    WatchControlApplication.getInstance().showCommonToast(
                                        R.string.connection_failed);

                                    break;
                                default:
                                    break;
                                }
                            }
                        }).start();

                        // Closes as soon as the request is sent; the outcome arrives later by
                        // toast.
                        if (!isFinishing()) {
                            mSafeAreaEditDialog.dismiss();
                        }
                    }
                });

                if (!isFinishing() && !mSafeAreaEditDialog.isShowing())
                    mSafeAreaEditDialog.show();
            }
            break;
        default:
            break;
        }
    }

    private void showChangeIconDialog() {
        AlertDialog.Builder getImageDialog = new AlertDialog.Builder(this);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        SimpleAdapter adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_1,
            new String[] {
                ICON, TEXT
            }, new int[] {
                0, 1
            });
        getImageDialog.setTitle(getResources().getString(R.string.watchsettings_baby_icon));
        getImageDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    try {
                        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                        innerIntent.setType("image/*");
                        startActivityForResult(innerIntent, 2360);
                    } catch (ActivityNotFoundException e) {

                    }
                    break;
                case 1:
                    takePicture();
                    break;
                default:
                    break;
                }

            }
        });
        AlertDialog dialog = getImageDialog.create();
        dialog.show();
    }

    private void takePicture() {
    }

    /**
     * Binds one row per title to the shared value list; it holds the same List object as the
     * activity, so changes to mArrayValue show after notifyDataSetChanged.
     */
    class InfoAdapter extends BaseAdapter {

        private Context mContext;
        private List<String> mValue;
        private boolean bAdmin = false;

        public InfoAdapter(Context context, List<String> value, boolean isAdmin) {
            mContext = context;
            mValue = value;
            bAdmin = isAdmin;
        }

        @Override
        public int getCount() {
            // The row count comes from the titles, so mValue must have at least seven entries or
            // convertValueToString fails on a missing index.
            return mTitle.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the title's string resource id, not the shown value.
            return mTitle[position];
        }

        @Override
        public long getItemId(int position) {
            return (long)position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder kept in the view's tag, avoiding repeated
            // findViewById calls.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.info_list_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView)view.findViewById(R.id.title);
                holder.value = (TextView)view.findViewById(R.id.value);
                holder.edit = (ImageView)view.findViewById(R.id.edit);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            holder.title.setText(mTitle[position]);
            holder.value.setText(convertValueToString(mContext, mValue, position));
            // Mirrors the permission check in onItemClick: the edit icon shows on every row for
            // admins and only on the affiliation row for others.
            if (!bAdmin && position != 6) {
                holder.edit.setVisibility(View.GONE);
            } else {
                holder.edit.setVisibility(View.VISIBLE);
            }
            return view;
        }

        class ViewHolder {
            public TextView title;
            public TextView value;
            public ImageView edit;
        }
    }

    /**
     * Receives family-member events from FamilyMemberManager while registered; only member
     * deletion, a single-field update and a full vCard update have any effect here.
     */
    class FamilyMemberListener implements DataControlListener.FamilyMemberControlListener {

        @Override
        public void onUpdataFamilyMember(int len) {

        }

        @Override
        public void onAddFamilyMember(String jid, String member, String nick) {

        }

        @Override
        public void onDelFamilyMember() {
            // Deleting a family member closes this screen.
            finish();
        }

        @Override
        public void onModifyFamilyMember(String msg) {

        }

        @Override
        public void onUpdataWatchPhone(final int type, final String babyinfo) {
            // The list change and refresh both run on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // type is used as a list index; affiliation (6) and unknown types change
                    // nothing but still refresh the rows and icon.
                    switch (type) {
                    case BIRTH_INDEX:
                        mArrayValue.set(BIRTH_INDEX, babyinfo);
                        break;
                    case GENDER_INDEX:
                        mArrayValue.set(GENDER_INDEX, babyinfo);
                        break;
                    case HEIGHT_INDEX:
                        mArrayValue.set(HEIGHT_INDEX, babyinfo);
                        break;
                    case WEIGHT_INDEX:
                        mArrayValue.set(WEIGHT_INDEX, babyinfo);
                        break;
                    case GRADE_INDEX:
                        mArrayValue.set(GRADE_INDEX, babyinfo);
                        break;
                    case NUMBER_INDEX:
                        mArrayValue.set(NUMBER_INDEX, babyinfo);

                        break;

                    default:
                        break;
                    }

                    mAdapter.notifyDataSetChanged();
                    changeBabyIcon();

                }
            });

        }

        @Override
        public void onUpdateBaseInfo(VCard vCard) {
            // Applies the same vCard-to-list rules as LoadMemberInfoTask: empty or missing fields
            // keep the current value, except the phone number, which is reset to "not set".
            String value = vCard.getField(BIRTH_KEY);
            if (value != null && !value.isEmpty()) {
                mArrayValue.set(BIRTH_INDEX, value);
            }

            value = vCard.getField(GENDER_KEY);
            if (value != null && !value.isEmpty()) {
                // Keeps the choice dialogs' preselection in step with the received value; a
                // non-numeric value throws here.
                mSelectGenderItem = Integer.parseInt(value);
                mArrayValue.set(GENDER_INDEX, value);
            }

            value = vCard.getField(HEIGHT_KEY);
            if (value != null && !value.isEmpty()) {
                mArrayValue.set(HEIGHT_INDEX, value);
            }

            value = vCard.getField(WEIGHT_KEY);
            if (value != null && !value.isEmpty()) {
                mArrayValue.set(WEIGHT_INDEX, value);
            }

            value = vCard.getField(GRADE_KEY);
            if (value != null && !value.isEmpty()) {
                mSelectGradeItem = Integer.parseInt(value);
                mArrayValue.set(GRADE_INDEX, value);
            }

            value = vCard.getField(VCARD_FIELD_PHONENUMBER);
            if (value != null && !value.isEmpty()) {
                mArrayValue.set(NUMBER_INDEX, value);
                // The received number, or an empty one, is also passed to CommonUtil with true,
                // unlike the local edit, which passes false.
                CommonUtil.setCurrentPhoneNumber(mContext, value, true);
            } else {
                mArrayValue.set(NUMBER_INDEX, getString(R.string.watchinfo_settings_no_set));
                CommonUtil.setCurrentPhoneNumber(mContext, "", true);
            }

            // The list is changed on the calling thread; only the refresh and icon change are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    changeBabyIcon();
                }
            });

        }
    }

    /**
     * Created in onCreate and handed to the manager in onResume.
     */
    private FamilyMemberListener mListener;

    /**
     * Fetches the watch wearer's vCard from the server and overwrites the default or cached values
     * in mArrayValue; it does nothing when there is no current watch, no login or an empty
     * account.
     */
    class LoadMemberInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (!CommonUtil.isCurrentWatchAccountEmpty()) {
                if (!(DataManager.getInstance(getApplicationContext()).isLogedIn())) {
                    return null;
                }
                String memberId = CommonUtil.getCurrentWatchAccount();
                if ((memberId == null) || (memberId.isEmpty())) {
                    return null;
                }
                int index;
                // The account is cut at the first "@", e.g. "abc@host" gives "abc"; an account
                // without "@" is used whole.
                if (memberId.indexOf("@") == -1) {
                    index = memberId.length();
                } else {
                    index = memberId.indexOf("@");
                }

                VCard vCard = DataManager.getInstance(getApplicationContext()).getMemberInfo(
                    memberId.substring(0, index));
                // A null vCard leaves the cached or default values in place.
                if (vCard != null) {
                    String value = vCard.getField(BIRTH_KEY);
                    if (value != null && !value.isEmpty()) {
                        mArrayValue.set(BIRTH_INDEX, value);
                    }

                    value = vCard.getField(GENDER_KEY);
                    if (value != null && !value.isEmpty()) {
                        mSelectGenderItem = Integer.parseInt(value);
                        mArrayValue.set(GENDER_INDEX, value);
                    }

                    value = vCard.getField(HEIGHT_KEY);
                    if (value != null && !value.isEmpty()) {
                        mArrayValue.set(HEIGHT_INDEX, value);
                    }

                    value = vCard.getField(WEIGHT_KEY);
                    if (value != null && !value.isEmpty()) {
                        mArrayValue.set(WEIGHT_INDEX, value);
                    }

                    value = vCard.getField(GRADE_KEY);
                    if (value != null && !value.isEmpty()) {
                        mSelectGradeItem = Integer.parseInt(value);
                        mArrayValue.set(GRADE_INDEX, value);
                    }

                    value = vCard.getField(VCARD_FIELD_PHONENUMBER);
                    if (value != null && !value.isEmpty()) {
                        mArrayValue.set(NUMBER_INDEX, value);
                        CommonUtil.setCurrentPhoneNumber(mContext, value, true);
                    } else {
                        mArrayValue.set(NUMBER_INDEX, getString(R.string.watchinfo_settings_no_set));
                        CommonUtil.setCurrentPhoneNumber(mContext, "", true);
                    }
                }

            }
            return null;
        }

        /**
         * Runs on the UI thread whether or not anything was loaded, so the rows and icon are
         * refreshed in every case.
         */
        @Override
        protected void onPostExecute(Void result) {
            mAdapter.notifyDataSetChanged();
            changeBabyIcon();
            super.onPostExecute(result);
        }

    }

    /**
     * Sends the whole profile as one vCard built from the current list values; the single
     * BaseInfoItem carries the edited field's index and old value for rollback.
     */
    class SaveMemberInfoTask extends AsyncTask<BaseInfoItem, Void, Void> {

        @Override
        protected Void doInBackground(BaseInfoItem... params) {

            if (!CommonUtil.isCurrentWatchAccountEmpty()) {
                String memberId = CommonUtil.getCurrentWatchAccount();
                if ((memberId == null) || (memberId.isEmpty())) {
                    return null;
                }
                int index;
                if (memberId.indexOf("@") == -1) {
                    index = memberId.length();
                } else {
                    index = memberId.indexOf("@");
                }
                // All six profile fields are written each time, so a save also sends any values
                // edited earlier.
                VCard vCard = new VCard();
                vCard.setField(BIRTH_KEY, mArrayValue.get(BIRTH_INDEX));
                vCard.setField(GENDER_KEY, mArrayValue.get(GENDER_INDEX));
                vCard.setField(HEIGHT_KEY, mArrayValue.get(HEIGHT_INDEX));
                vCard.setField(WEIGHT_KEY, mArrayValue.get(WEIGHT_INDEX));
                vCard.setField(GRADE_KEY, mArrayValue.get(GRADE_INDEX));
                String number = mArrayValue.get(NUMBER_INDEX);
                // The translated "not set" text is sent as an empty number, so the display
                // placeholder does not reach the server.
                vCard.setField(VCARD_FIELD_PHONENUMBER,
                    getString(R.string.watchinfo_settings_no_set).equals(number) ? "" : number);

                if (DataManager.getInstance(getApplicationContext()).setMemberInfo(
                    memberId.substring(0, index), vCard)) {
                    WatchControlApplication.getInstance().showCommonToast(
                        R.string.familymember_mod_success);
                    // After a successful save the vCard is also passed to
                    // CommonUtil.setMemberInfoToFile.
                    CommonUtil.setMemberInfoToFile(mContext, vCard);
                } else {
                    // On failure only the field named by the item's key is put back; the other
                    // fields keep their current values.
                    if (params[0] != null) {
                        WatchControlApplication.getInstance().showCommonToast(
                            R.string.familymember_mod_fail);

                        switch (params[0].getmKey()) {
                        case BIRTH_INDEX:
                            mArrayValue.set(BIRTH_INDEX, params[0].getmValue());
                            break;
                        case GENDER_INDEX:
                            mArrayValue.set(GENDER_INDEX, params[0].getmValue());
                            break;
                        case HEIGHT_INDEX:
                            mArrayValue.set(HEIGHT_INDEX, params[0].getmValue());
                            break;
                        case WEIGHT_INDEX:
                            mArrayValue.set(WEIGHT_INDEX, params[0].getmValue());
                            break;
                        case GRADE_INDEX:
                            mArrayValue.set(GRADE_INDEX, params[0].getmValue());
                            break;
                        case NUMBER_INDEX:
                            mArrayValue.set(NUMBER_INDEX, params[0].getmValue());
                            break;

                        default:
                            break;
                        }

                    }
                }

            }
            return null;
        }

        /**
         * Refreshes the rows and icon on the UI thread after both success and failure, so a
         * rolled-back value shows again.
         */
        @Override
        protected void onPostExecute(Void result) {
            mAdapter.notifyDataSetChanged();
            changeBabyIcon();
            super.onPostExecute(result);
        }
    }

}
