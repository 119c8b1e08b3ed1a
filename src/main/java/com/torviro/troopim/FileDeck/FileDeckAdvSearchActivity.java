/*
 * Advanced-search filter screen for file lists. It reads the current filter from the launching
 * Intent extras, shows it in spinners, check marks and date labels, and lets the user change it.
 * On apply it hands the new filter back as result extras with RESULT_OK. The date range is kept
 * twice: as fromDate/toDate strings in "yyyy-MM-dd HH:mm:ss", and as millisecond values that only
 * the custom pickers set. isMyDeck chooses between folder-based tags (a FolderModel plus file ids)
 * and conversation-based tags (entity type, id and message ids), and in folder mode it hides the
 * sent/received row.
 */
package com.torviro.troopim.FileDeck;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.CattleCallService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;

public class FileDeckAdvSearchActivity extends AppBaseCompactActivity
        implements
        AdapterView.OnItemSelectedListener,View.OnClickListener{

    /**
     * Today's date, captured in initView; both date pickers open on it.
     */
    int year, month, day;

    SharedPreferences sharedPreferences;

    Spinner spFileType,spFileTag;
    TextView actionLable,tvDate,tvDateFrom,tvDateTo;
    ImageButton actionForkout;
    ImageButton actionBack;
    RelativeLayout rlFileType,rlTagType,rlSent,rlReceive, rlDateType,rlDateTo,rlDateFrom;
    LinearLayout llsent;
    Button actionApply;
    ConversationTable conversationTable;
    DatePickerDialog dialog;

    /**
     * Labels for the date bottom sheet. getDates maps positions 0 to 5 to presets, and position 6
     * ("All") clears the range; other methods use the literal 6 for "All".
     */
    List<String> dateStringList = new ArrayList<>();

    int entityType=0;
    String entityId;
    String message_ids;

    /**
     * -1 means no preset came in, and initView then shows "All". Picking a custom date also sets
     * this to 6.
     */
    int dateSpinnerSelectedPosition = -1;

    /**
     * Local midnight of the day picked in the custom pickers, in millis. 0 means no day was
     * picked, and choosing a preset resets both values to 0.
     */
    long fromDateTimeInMills = 0;
    long toDateTimeInMills = 0;
    Calendar calendar;
    String fromDate,toDate;
    /**
     * Starts true and is not read from the Intent, so an apply with no interaction with the date
     * controls skips the range checks.
     */
    boolean isAllselected = true;
    boolean isCustomDateSelected = false;
    boolean isFirstTime = true;

    boolean isMyDeck = false;
    /**
     * File ids passed in for folder mode; when not blank they are sent with the folder tags to a
     * second tag query.
     */
    String fileIds = "";
    FolderModel folderModel;

    /**
     * Both come from the Intent, are overwritten by the spinner callbacks, and are blanked on
     * apply when their spinner sits at position 0.
     */
    String fileType,fileTag;

    /**
     * Sent and received are exclusive: checking one clears the other, but both may be off.
     */
    boolean isSentChecked = false;
    boolean isReceiveChecked = false;
    ImageView ivSentCheck,ivReceiveCheck;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is read before setContentView so the layout inflates with the chosen style.
        sharedPreferences
                = getSharedPreferences("com.torviro.troopim_SP", //To retrieve the every individual shared preference
                MODE_PRIVATE);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.file_deck_adv_search_layout);

        // Night mode is then set from the same "theme" value, 1 meaning dark.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Must run before initView, because initView and getTags read the mode, ids, tag and type
        // loaded here.
        getBundleData();

        conversationTable = ConversationTable.getInstance(FileDeckAdvSearchActivity.this);
        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Fetched again if still null, so the theme flags below can be read.
        if(sharedPreferences == null){
            sharedPreferences
                    = getSharedPreferences("com.torviro.troopim_SP", //To retrieve the every individual shared preference
                    MODE_PRIVATE);
        }
        // Recreates the screen on a system day/night switch unless
        // the user picked a fixed theme
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

            boolean isCustomThemeSelected = sharedPreferences.getBoolean("theme_selected",false);
            boolean isDefaultTheme = sharedPreferences.getBoolean("theme_default",false);

            // With a user-selected theme, the screen is recreated only when "theme_default" is
            // also set; without a selected theme, every matching switch recreates it.
            if(isCustomThemeSelected){

                if(isDefaultTheme){
                    switch (newConfig.uiMode){
                        // uiMode is compared as a whole value, so only day or night combined with
                        // the normal UI type matches; other UI types or extra bits fall through
                        // without a recreate.
                        case Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL:{

                            recreate();

                            break;
                        }

                        case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL: {

                            recreate();
                            break;
                        }
                    }
                }

            }else{
                switch (newConfig.uiMode){
                    case Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL:{

                        recreate();

                        break;
                    }

                    case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL: {

                        recreate();
                        break;
                    }
                }
            }


        }

        // super runs after the recreate request, on every API level.
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Conversation mode reads entity id, type (default 1) and message ids; folder mode reads the
     * serialized FolderModel and file ids. The remaining keys use the same names that
     * applyTheConditions writes back, so a caller can pass a previous result straight in.
     */
    private void getBundleData() {

        isMyDeck = getIntent().getBooleanExtra("isMyDeck",false);

        if(!isMyDeck){
            entityId = getIntent().getStringExtra("entity_id");
            entityType = getIntent().getIntExtra("entity_type", 1);
            message_ids = getIntent().getStringExtra("message_ids");
        }else{
            folderModel = (FolderModel) getIntent().getSerializableExtra("object");
            fileIds = getIntent().getStringExtra("file_ids");
        }

        fromDate = getIntent().getStringExtra("fromDate");
        toDate = getIntent().getStringExtra("toDate");
        // Defaults to -1 when absent, which initView shows as "All".
        dateSpinnerSelectedPosition = getIntent().getIntExtra("selectedPosition",-1);
        isCustomDateSelected = getIntent().getBooleanExtra("isCustomDateSelected",false);
        isSentChecked = getIntent().getBooleanExtra("sent",false);
        isReceiveChecked = getIntent().getBooleanExtra("receive",false);
        fileType = getIntent().getStringExtra("file_type");
        fileTag = getIntent().getStringExtra("tags");
    }

    private void initView() {
        rlFileType = findViewById(R.id.rlFileType);
        rlTagType = findViewById(R.id.rlTagType);
        rlSent = findViewById(R.id.rlSent);
        rlReceive = findViewById(R.id.rlReceive);
        rlDateType = findViewById(R.id.rlDateType);
        rlDateFrom = findViewById(R.id.rlDateFrom);
        rlDateTo = findViewById(R.id.rlDateTo);
        tvDateTo = findViewById(R.id.tvDateTo);
        tvDateFrom = findViewById(R.id.tvDateFrom);
        tvDate = findViewById(R.id.tvDate);
        spFileTag = findViewById(R.id.spFileTag);
        spFileType = findViewById(R.id.spFileType);
        ivReceiveCheck = findViewById(R.id.ivReceiveCheck);
        ivSentCheck = findViewById(R.id.ivSentCheck);
        actionApply = findViewById(R.id.actionApply);

        actionBack = findViewById(R.id.actionBack);
        actionBack.setOnClickListener(this);

        actionForkout = findViewById(R.id.actionForkout);

        actionLable = findViewById(R.id.actionLable);
        actionLable.setText(getString(R.string.Advance_Search));

        actionForkout.setVisibility(View.VISIBLE);

        actionForkout.setImageResource(R.drawable.filter_reset);

        llsent = findViewById(R.id.llsent);
        // The sent/received filter exists only in conversation mode.
        llsent.setVisibility(isMyDeck ? View.GONE : View.VISIBLE);


        actionForkout.setOnClickListener(this);

        actionApply.setOnClickListener(this);
        rlDateType.setOnClickListener(this);
        rlSent.setOnClickListener(this);
        rlReceive.setOnClickListener(this);
        rlDateFrom.setOnClickListener(this);
        rlDateTo.setOnClickListener(this);

        spFileType.setOnItemSelectedListener(this);
        spFileTag.setOnItemSelectedListener(this);

        // The order matters: getDates and the "All" checks rely on these exact positions.
        dateStringList.add("Today");
        dateStringList.add("Yesterday");
        dateStringList.add("Last 7 days");
        dateStringList.add("Last 30 days");
        dateStringList.add("This Month");
        dateStringList.add("This Year");
        dateStringList.add("All");

        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Fills the from/to labels only when a custom range came in; otherwise the layout defaults
        // stay.
        setTheList();

        // Check marks reflect the flags from the Intent before any tap.
        ivSentCheck.setImageResource(isSentChecked ? R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);
        ivReceiveCheck.setImageResource(isReceiveChecked ? R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);

        if(dateSpinnerSelectedPosition == -1)
            tvDate.setText(dateStringList.get(6));
        else
            tvDate.setText(dateStringList.get(dateSpinnerSelectedPosition));

        // Runs last because it fills the tag spinner and restores both spinner selections.
        getTags();

    }

    /**
     * Turns the stored "yyyy-MM-dd HH:mm:ss" bounds into "dd MMM yy" labels, for example day 5 of
     * month 3 becomes "05 Mar" followed by a two-digit year.
     */
    public void setTheList() {

        if(isCustomDateSelected) {

            // If either bound is null or empty, both labels keep their defaults.
            if(fromDate == null || fromDate.equals("") || toDate == null || toDate.equals(""))
                return;

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = simpleDateFormat.parse(fromDate);
                Date date1 = simpleDateFormat.parse(toDate);

                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd MMM yy");

                tvDateFrom.setText(simpleDateFormat1.format(date));
                tvDateTo.setText(simpleDateFormat1.format(date1));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }

    private void getTags() {

        try {
            JSONArray tagarray = new JSONArray();

            // Folder mode loads the folder's tags first. When file ids are given, that array is
            // passed into the file-tag query, and its result replaces it.
            if(isMyDeck) {
                tagarray = conversationTable.getTheMyDeckFolderTags(folderModel.getFolderId());
                if(fileIds != null && !fileIds.trim().isEmpty()){
                    tagarray = conversationTable.getTheMyDeckFileTags(fileIds,folderModel.getFolderId(),tagarray);
                }
            }
            else {
                tagarray = conversationTable.getTheTagList(entityType, entityId, message_ids);

            }
            // Position 0 is a placeholder; applyTheConditions treats that position as "no tag".
            List<String> tags = new ArrayList<>();
            tags.add(0, "Select Tag");

            if (tagarray != null && tagarray.length() > 0) {

                for (int i = 0; i < tagarray.length(); i++) {

                    // Entries that are blank or the literal text "null" are skipped.
                    if(tagarray.get(i).toString() != null && !tagarray.get(i).toString().trim().isEmpty() && !tagarray.get(i).toString().trim().equals("null")) {

                        // A comma-joined entry is split, and each non-blank, non-"null" part is
                        // kept with its leading and trailing double quotes removed. Parts are not
                        // trimmed, so ["\"a\", b"] yields "a" and " b".
                        if(tagarray.get(i).toString().contains(",")){
                            String[] tag = tagarray.get(i).toString().split(",");
                            if(tag.length > 0){
                                for (int j = 0; j < tag.length; j++) {
                                    if(tag[j] != null && !tag[j].trim().isEmpty() && !tag[j].trim().equals("null")){
                                        tags.add(tag[j].replaceAll("^\"+|\"+$", ""));
                                    }
                                }
                            }
                        }else{
                            tags.add(tagarray.get(i).toString().replaceAll("^\"+|\"+$", ""));
                        }

                    }

                }

            }

            if(tags.size() > 0){
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(FileDeckAdvSearchActivity.this,
                        android.R.layout.simple_spinner_item,
                        tags);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spFileTag.setAdapter(dataAdapter);

                // Restores the earlier tag on the first entry that equals it after trimming.
                // setSelection later fires onItemSelected, which writes the item back into
                // fileTag.
                if(fileTag != null && !fileTag.trim().isEmpty()){
                    for (int j = 0; j < tags.size(); j++) {
                        if(tags.get(j).trim().equals(fileTag.trim())){
                            spFileTag.setSelection(j);
                            break;
                        }
                    }
                }
            }else{
                rlTagType.setVisibility(View.GONE);
            }

            // The earlier type is matched, trimmed, against R.array.filedeck_filter_file_type, and
            // that array index is selected in the type spinner.
            if(fileType != null && !fileType.trim().isEmpty()){
                String[] files = getResources().getStringArray(R.array.filedeck_filter_file_type);
                if(files != null && files.length > 0){
                    for (int i = 0; i < files.length; i++) {
                        if(files[i].trim().equals(fileType.trim())){
                            spFileType.setSelection(i);
                            break;
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Also fires for the first selection a spinner makes, so the placeholder text can land in
        // fileType or fileTag; apply blanks it by position.
        switch (parent.getId()) {
            case R.id.spFileType:
                fileType = spFileType.getSelectedItem().toString();
                break;
            case R.id.spFileTag:
                fileTag = spFileTag.getSelectedItem().toString();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.actionBack:

                onBackPressed();

                break;
            case R.id.actionForkout:
                reset();
                break;
            case R.id.actionApply:
                applyTheConditions();
                break;
            case R.id.rlDateType:
                Helper.getInstance().closeKeyBoard(FileDeckAdvSearchActivity.this,v);
                openBottomSheetDilaog();

                break;
            case R.id.rlSent:

                // Checking sent clears received; tapping sent again only unchecks it.
                if(!isSentChecked){
                    isSentChecked = true;
                    isReceiveChecked = false;
                    ivReceiveCheck.setImageResource(R.drawable.ic_check_mark_normal);
                    ivSentCheck.setImageResource(R.drawable.ic_check_mark_active);
                }else{
                    isSentChecked = false;
                    ivSentCheck.setImageResource(R.drawable.ic_check_mark_normal);
                }
                break;
            case R.id.rlReceive:

                // The mirror of the sent toggle: checking received clears sent.
                if(!isReceiveChecked){
                    isReceiveChecked = true;
                    isSentChecked = false;
                    ivSentCheck.setImageResource(R.drawable.ic_check_mark_normal);
                    ivReceiveCheck.setImageResource(R.drawable.ic_check_mark_active);
                }else{
                    isReceiveChecked = false;
                    ivReceiveCheck.setImageResource(R.drawable.ic_check_mark_normal);
                }

                break;
            case R.id.rlDateFrom:
                pickFromDate();
                break;
            case R.id.rlDateTo:
                pickToDate();
                break;

        }
    }

    @Override
    public void onBackPressed() {

        // When a conference, call preview or call is full screen, message 101 goes to the first
        // matching handler before the screen closes. The conference branch also requires
        // CattleCallService to be running.
        if (Helper.isConf
                && Helper.isFullScreen
                && !Helper.isInVideoPreview
                && !Helper.isInScreenPreview
                && !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler != null
                && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }

        // The keyboard is closed after super, using tvDate as the window token source, if the view
        // exists.
        super.onBackPressed();
        if(tvDate != null)
            Helper.getInstance().closeKeyBoard(FileDeckAdvSearchActivity.this,tvDate);
    }

    /**
     * Clears the custom range, directions, labels and spinner choices. It leaves
     * dateSpinnerSelectedPosition, isAllselected and the preset label untouched.
     */
    private void reset() {
        fromDate = "";
        toDate = "";
        fromDateTimeInMills = 0;
        toDateTimeInMills = 0;
        isSentChecked = false;
        isReceiveChecked = false;
        tvDateFrom.setText(getString(R.string.From_Date));
        tvDateTo.setText(getString(R.string.To_Date));
        isCustomDateSelected = false;

        // Selecting position 0 fires onItemSelected, which stores the placeholder text; apply
        // turns that into an empty value.
        spFileTag.setSelection(0);
        spFileType.setSelection(0);

        // onClick already runs on the UI thread, so this runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivSentCheck.setImageResource(R.drawable.ic_check_mark_normal);
                ivReceiveCheck.setImageResource(R.drawable.ic_check_mark_normal);
            }
        });
        Helper.getInstance().closeKeyBoard(FileDeckAdvSearchActivity.this,rlDateFrom);
    }

    private void applyTheConditions() {

        // The range checks run only when a preset other than "All" or a custom date is active.
        if(!isAllselected) {

            // A missing from date is reported first; a missing to date is reported only when the
            // from date is present.
            if(fromDate == null || fromDate.trim().isEmpty() || toDate == null || toDate.trim().isEmpty()){
                if(fromDate == null || fromDate.trim().isEmpty()){
                    ToastUtil.getInstance().showToast(FileDeckAdvSearchActivity.this, getString(R.string.Please_select_from_date));

                }else{
                    ToastUtil.getInstance().showToast(FileDeckAdvSearchActivity.this, getString(R.string.Please_select_to_date));
                }
                actionApply.setClickable(true);
                return;
            }

            // Both millis hold midnight of the picked day, so the same day on both sides passes.
            // Presets reset both to 0 and a 0 side counts as unpicked, so the range strings are
            // compared as well.
            if ((toDateTimeInMills != 0 && fromDateTimeInMills > toDateTimeInMills) || fromDate.compareTo(toDate) > 0) {

                ToastUtil.getInstance().showToast(FileDeckAdvSearchActivity.this, getString(R.string.To_date_should_be_greater_than_from_date));
                return;

            }
        }

        // Position 0 is the placeholder in both spinners and becomes an empty filter.
        if(spFileType.getSelectedItemPosition() == 0) {
            fileType = "";
        }
        if(spFileTag.getSelectedItemPosition() == 0) {
            fileTag = "";
        }
        // Both bounds go through Helper's conversion before being returned, including empty ones
        // after "All".
        fromDate = Helper.getInstance().localDateToIndiaDateTime(fromDate);
        toDate = Helper.getInstance().localDateToIndiaDateTime(toDate);

        // Result keys match those read in getBundleData, plus "apply" set to true.
        Intent intent = new Intent();
        intent.putExtra("fromDate",fromDate);
        intent.putExtra("toDate",toDate);
        intent.putExtra("apply",true);
        intent.putExtra("selectedPosition",dateSpinnerSelectedPosition);
        intent.putExtra("isCustomDateSelected",isCustomDateSelected);
        intent.putExtra("file_type",fileType);
        intent.putExtra("tags",fileTag);
        intent.putExtra("sent",isSentChecked);
        intent.putExtra("receive",isReceiveChecked);
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * A tap on a row sets the label and position, fills the range through getDates, sets
     * isAllselected only for position 6, and drops any custom pick. Cancel closes the sheet and
     * changes nothing.
     */
    private void openBottomSheetDilaog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_domain_view, null));

        ListView listView = (ListView)dialog.findViewById(R.id.domain_list);
        listView.setAdapter(new ArrayAdapter<String>(FileDeckAdvSearchActivity.this, android.R.layout.simple_list_item_1, dateStringList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = parent.getAdapter().getItem(position).toString();

                tvDate.setText(selectedItem);

                dateSpinnerSelectedPosition = position;
                getDates(dateSpinnerSelectedPosition);

                if(dateSpinnerSelectedPosition == 6){
                    isAllselected = true;
                }else{
                    isAllselected = false;
                }

                if(isFirstTime){
                    isFirstTime = false;

                }

                // Zeroing the millis makes apply rely on the preset strings alone, and clearing
                // the labels shows that the custom range is gone.
                toDateTimeInMills = 0;
                fromDateTimeInMills = 0;
                isCustomDateSelected = false;
                tvDateFrom.setText(getString(R.string.From_Date));
                tvDateTo.setText(getString(R.string.To_Date));
                dialog.dismiss();

            }
        });

        TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Positions outside 0 to 6 leave the range unchanged.
     */
    private void getDates(int selectedPosition) {

        switch (selectedPosition){
            case 0:
                today();
                break;
            case 1:
                yesterday();
                break;
            case 2:
                lastSevenDays();
                break;
            case 3:
                lastThirtyDays();
                break;
            case 4:
                thisMonth();
                break;
            case 5:
                thisYear();
                break;
            case 6:
                fromDate = "";
                toDate = "";
                break;
            default:
                break;
        }

    }

    /**
     * From the first day of the current month at 00:00:00 to its last day at 23:59:59, in the
     * default time zone. Splitting the dash-separated date on "," yields one element, so element 0
     * is the whole date.
     */
    private void thisMonth() {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH,
                calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        String[] values = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");

        calendar.set(Calendar.DAY_OF_MONTH,
                calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        String[] last = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");

        fromDate = values[0] + " 00:00:00";
        toDate = last[0] + " 23:59:59";

    }

    /**
     * Runs from 30 days before today at 00:00:00 to today at 23:59:59, so the range covers 31
     * calendar days inclusive.
     */
    private void lastThirtyDays() {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        String[] current = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");
        toDate = current[0] + " 23:59:59";

        calendar.add(Calendar.DATE,-30);
        String[] previous = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");

        fromDate = previous[0] + " 00:00:00";

    }

    /**
     * Both bounds fall on today: 00:00:00 to 23:59:59.
     */
    private void today() {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        String[] current = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");

        toDate = current[0] + " 23:59:59";
        fromDate = current[0] + " 00:00:00";
    }

    /**
     * Both bounds fall on yesterday: 00:00:00 to 23:59:59.
     */
    private void yesterday() {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DATE,-1);
        String[] previous =  new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");

        toDate = previous[0] + " 23:59:59";
        fromDate = previous[0] + " 00:00:00";
    }

    /**
     * Runs from 7 days before today at 00:00:00 to today at 23:59:59, which is 8 calendar days
     * inclusive.
     */
    private void lastSevenDays() {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        String[] current = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");

        toDate = current[0] + " 23:59:59";

        calendar.add(Calendar.DATE,-7);
        String[] previous = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");
        fromDate = previous[0] + " 00:00:00";
    }

    private void thisYear() {

        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Moving to the first day of the year gives fromDate, the first of January at 00:00:00.
        calendar.set(Calendar.DAY_OF_YEAR,
                calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
        String[] values = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");

        calendar.set(Calendar.DAY_OF_MONTH,
                calendar.getActualMaximum(Calendar.DAY_OF_YEAR));

        String[] last = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()).split(",");

        fromDate = values[0] + " 00:00:00";
        toDate = last[0] + " 23:59:59";
    }

    private void pickFromDate() {

        // A Theme.PRESENT_THEME of 2 picks dialog style 4; any other value picks 5.
        int datePickerStyle = 5;
        if(Theme.PRESENT_THEME == 2)
            datePickerStyle = 4;

        dialog = new DatePickerDialog(FileDeckAdvSearchActivity.this, datePickerStyle,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // Month and day are not zero-padded; month index 2 and day 5 give
                        // "year-3-5", which the "yyyy-MM-dd" parser still reads.
                        String date = String.valueOf(year) + "-"
                                + String.valueOf(monthOfYear+1) + "-"
                                + String.valueOf(dayOfMonth);


                        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

                        try {
                            isCustomDateSelected = true;
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Date date1 = simpleDateFormat.parse(date);
                            // Local midnight of the picked day, so the same day on both sides
                            // compares equal.
                            fromDateTimeInMills = date1.getTime();

                            // A from date later than a picked to date shows a toast and keeps the
                            // old label and string, while the millis still hold the new day.
                            if(toDateTimeInMills != 0 && fromDateTimeInMills > toDateTimeInMills){

                                ToastUtil.getInstance().showToast(FileDeckAdvSearchActivity.this,getString(R.string.From_date_should_be_less_than_to_date));


                            }else{
                                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd MMM yy");
                                tvDateFrom.setText(simpleDateFormat1.format(date1));

                                fromDate = simpleDateFormat.format(date1) + " 00:00:00";

                            }

                            // Any custom pick shows the "All" label but clears isAllselected, so
                            // apply still checks the range.
                            isAllselected = false;
                            dateSpinnerSelectedPosition = 6;
                            tvDate.setText(dateStringList.get(6));

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, year, month, day);

        // Days after today cannot be picked.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        dialog.show();
    }

    private void pickToDate() {

        int datePickerStyle = 5;
        if(Theme.PRESENT_THEME == 2)
            datePickerStyle = 4;

        dialog = new DatePickerDialog(FileDeckAdvSearchActivity.this, datePickerStyle,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        String date = String.valueOf(year) + "-"
                                + String.valueOf(monthOfYear+1) + "-"
                                + String.valueOf(dayOfMonth);

                        // Runs inside the callback, after the day is already chosen, so it limits
                        // only later use of this dialog.
                        if(tvDateFrom != null && tvDateFrom.getText().toString() != null && !tvDateFrom.getText().toString().trim().isEmpty()) {
                            try {
                                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd MMM yy");
                                Date date2 = simpleDateFormat1.parse(tvDateFrom.getText().toString());

                                dialog.getDatePicker().setMinDate(date2.getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }


                        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

                        try {

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Date date1 = simpleDateFormat.parse(date);
                            toDateTimeInMills = date1.getTime();

                            // With no from date picked (millis 0), any to date passes.
                            if(fromDateTimeInMills > toDateTimeInMills){

                                ToastUtil.getInstance().showToast(FileDeckAdvSearchActivity.this,getString(R.string.To_date_should_be_greater_than_from_date));


                            }else{
                                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd MMM yy");
                                tvDateTo.setText(simpleDateFormat1.format(date1));

                                // The to bound closes at the end of the picked day.
                                toDate = simpleDateFormat.format(date1) + " 23:59:59";
                            }
                            isCustomDateSelected = true;
                            isAllselected = false;
                            dateSpinnerSelectedPosition = 6;
                            tvDate.setText(dateStringList.get(6));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, year, month, day);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The minimum is taken from the from label only when it isn't the "from date"
            // placeholder, compared case-insensitively. The label's two-digit year is parsed back
            // with the same "dd MMM yy" pattern.
            if(tvDateFrom != null && tvDateFrom.getText().toString() != null && !tvDateFrom.getText().toString().trim().isEmpty() && !tvDateFrom.getText().toString().toLowerCase().equals("from date")){
                try {
                    SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd MMM yy");
                    Date date2 = simpleDateFormat1.parse(tvDateFrom.getText().toString());

                    dialog.getDatePicker().setMinDate(date2.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        dialog.show();
    }

}
