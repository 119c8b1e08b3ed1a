/*
 * Shows the users returned by a server search, filtered by the values passed in the launching
 * intent. Each filter is drawn as a removable chip. The intent's JSON filter object is kept in
 * selectedObject and turned into a request payload on a background thread; the parsed rows replace
 * the contents of the list the adapter holds, on the main thread. Removing a chip deletes that key
 * from selectedObject and runs the search again. Authorization events that arrive through
 * HandlerHolder.gUserListPage update one row's request status in place, and row taps come back
 * through adapterHandler to open the user details page.
 */
package com.torviro.troopim.Global

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torviro.troopim.CustomView.PoppinsMediumTextView
import com.torviro.troopim.CustomView.PoppinsRegularEditText
import com.torviro.troopim.Global.Adapter.GlobalUserAdapter
import com.torviro.troopim.Global.Model.GlobalSearchUserModel
import com.torviro.troopim.HandlerHolder
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.Navigation
import com.torviro.troopim.Helper.ToastUtil
import com.torviro.troopim.Helper.Values
import com.torviro.troopim.R
import com.torviro.troopim.activity.chat.AppBaseCompactActivity
import com.torviro.troopim.apiHelper.Api
import com.torviro.troopim.apiHelper.ApiHelper
import com.torviro.troopim.socket.AppSocket

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class GlobalUserListActivity : AppBaseCompactActivity() {

    lateinit var globalUserAdapter: GlobalUserAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Holds the active filters, read from the intent. Chip clicks delete keys from it, and
     * getThesearchData reads it again on every search, so the two always work on this same object.
     */
    var selectedObject:JSONObject = JSONObject()
    /**
     * This same instance is given to GlobalUserAdapter in initView. It is only changed in place
     * with clear and addAll, so the adapter keeps seeing its contents; assigning a new list here
     * would leave the adapter showing the old one.
     */
    var globalSearchUserList:ArrayList<GlobalSearchUserModel> = ArrayList()

    /**
     * Registered in HandlerHolder during onCreate. All four unit-authorization event codes are
     * handled the same way, and each one expects msg.obj to be a JSONObject carrying a "data"
     * object. Codes not listed are ignored.
     */
    private val uiHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT ->
                    updateTheItem(msg.obj as JSONObject)
                Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT ->
                    updateTheItem(msg.obj as JSONObject)
                Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION ->
                    updateTheItem(msg.obj as JSONObject)
                Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION ->
                    updateTheItem(msg.obj as JSONObject)
            }
        }
    }

    /**
     * Passed to the adapter. Only what == 1 is acted on, and it expects msg.obj to be the
     * GlobalSearchUserModel of the row to open; every other code is ignored.
     */
    private var adapterHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what){
                1 ->{
                    val globalUserModel:GlobalSearchUserModel = msg.obj as GlobalSearchUserModel
                    Navigation.getInstance().openUserDetailsPage(this@GlobalUserListActivity,globalUserModel)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "theme" preference defaults to 0 when missing, so only a stored 1 selects the dark
        // style. setTheme has to run before setContentView so that the layout inflates with that
        // style.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.global_user_list)
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // From here until onDestroy, events sent to gUserListPage reach uiHandler.
        HandlerHolder.gUserListPage=uiHandler

        // initView must run first because getBundleData leads to getTheAuthorizeUnitUser and
        // setTheAdapter, which use the lateinit globalUserAdapter; reading it before assignment
        // throws UninitializedPropertyAccessException.
        initView()
        getBundleData()
    }

    /**
     * Scans the list for the first row whose request id equals data.id, stores data.status on it
     * and refreshes only that position, passing the row as payload. If "data" is missing or the
     * list is empty, nothing changes.
     */
    private fun updateTheItem(jsonObject: JSONObject) {
        if (jsonObject.has("data")){
            if (jsonObject.optJSONObject("data")!=null){
                if (globalSearchUserList.size>0){
                    val size:Int = globalSearchUserList.size
                    var counter = 0
                    if (size >0){
                        do {
                            // optInt returns 0 when "id" is absent, and rows whose "request_id"
                            // was missing were also stored as 0, so such an event updates the
                            // first of those rows.
                            if (globalSearchUserList[counter].getRequestID() == jsonObject.optJSONObject("data")!!.optInt("id")){
                                globalSearchUserList[counter].setRequestStatus(jsonObject.optJSONObject("data")!!.optInt("status"))
                                val index = counter
                                // index is copied into a val so the posted block uses the matching
                                // position rather than the loop variable.
                                runOnUiThread {
                                    if (globalUserAdapter != null){
                                        globalUserAdapter.notifyItemChanged(index,globalSearchUserList[index])
                                    }
                                }
                                break
                            }
                            counter++
                        }while (counter<size)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so events sent after this point no longer reach this
        // destroyed activity's handler.
        HandlerHolder.gUserListPage=null
        super.onDestroy()
    }

    private fun getBundleData() {
        // The extra is a JSON string; converting it and building the chips both depend on this
        // happening after initView.
        selectedObject = Helper.stringToJsonObject(intent.getStringExtra("selectedObject"))!!
        addTheFilterView()
    }

    /**
     * Adds one chip per filter key present, in the order unit, department, designation, location,
     * tagged 0 to 3. Each chip shows a different name field: unitName, departmentName, designation
     * or locationLabel. It then fills the search box and starts the first search.
     */
    private fun addTheFilterView() {
        if (selectedObject.has("unit")){
            val view = RelativeLayout(this)
            view.tag = 0
            val lif: LayoutInflater = LayoutInflater.from(this)
            val addedView: View = lif.inflate(R.layout.global_filter_item_view, null)
            val tvUnitText = addedView.findViewById<TextView>(R.id.tvUnitText)
            val tvName = addedView.findViewById<TextView>(R.id.tvName)
            tvUnitText.text = getString(R.string.Unit)
            tvName.text = selectedObject.optJSONObject("unit")!!.optString("unitName")
            view.addView(addedView)
            // A tap removes both the filter key and the chip. checkAndHideTheView then runs the
            // search again without this filter.
            view.setOnClickListener {
                selectedObject.remove("unit")
                findViewById<LinearLayout>(R.id.llSearchListView).removeView(view)
                checkAndHideTheView()

            }
            findViewById<LinearLayout>(R.id.llSearchListView).addView(view)
        }
        if (selectedObject.has("department")){
            val view = RelativeLayout(this)
            view.tag = 1
            val lif: LayoutInflater = LayoutInflater.from(this)
            val addedView: View = lif.inflate(R.layout.global_filter_item_view, null)
            val tvUnitText = addedView.findViewById<TextView>(R.id.tvUnitText)
            val tvName = addedView.findViewById<TextView>(R.id.tvName)
            tvUnitText.text = getString(R.string.Department)
            tvName.text = selectedObject.optJSONObject("department")!!.optString("departmentName")
            view.addView(addedView)
            view.setOnClickListener {
                findViewById<LinearLayout>(R.id.llSearchListView).removeView(view)
                selectedObject.remove("department")
                checkAndHideTheView()
            }
            findViewById<LinearLayout>(R.id.llSearchListView).addView(view)
        }
        if (selectedObject.has("designation")){
            val view = RelativeLayout(this)
            view.tag = 2
            val lif: LayoutInflater = LayoutInflater.from(this)
            val addedView: View = lif.inflate(R.layout.global_filter_item_view, null)
            val tvUnitText = addedView.findViewById<TextView>(R.id.tvUnitText)
            val tvName = addedView.findViewById<TextView>(R.id.tvName)
            tvUnitText.text = getString(R.string.Designation)
            tvName.text = selectedObject.optJSONObject("designation")!!.optString("designation")
            view.addView(addedView)
            view.setOnClickListener {
                findViewById<LinearLayout>(R.id.llSearchListView).removeView(view)
                selectedObject.remove("designation")
                checkAndHideTheView()
            }
            findViewById<LinearLayout>(R.id.llSearchListView).addView(view)
        }
        if (selectedObject.has("location")){
            val view = RelativeLayout(this)
            view.tag = 3
            val lif: LayoutInflater = LayoutInflater.from(this)
            val addedView: View = lif.inflate(R.layout.global_filter_item_view, null)
            val tvUnitText = addedView.findViewById<TextView>(R.id.tvUnitText)
            val tvName = addedView.findViewById<TextView>(R.id.tvName)
            tvUnitText.text = getString(R.string.Location)
            tvName.text = selectedObject.optJSONObject("location")!!.optString("locationLabel")
            view.addView(addedView)
            view.setOnClickListener {
                findViewById<LinearLayout>(R.id.llSearchListView).removeView(view)
                selectedObject.remove("location")
                checkAndHideTheView()
            }
            findViewById<LinearLayout>(R.id.llSearchListView).addView(view)
        }
        // This progress indicator is closed at the end of getTheAuthorizeUnitUser.
        Helper.getInstance().openProgressWithoutText(this)
        // optString gives an empty string when "search" is absent, so the field is then shown
        // empty.
        val editableText:Editable = Editable.Factory.getInstance().newEditable(selectedObject.optString("search"))
        findViewById<PoppinsRegularEditText>(R.id.etSearch).setText(editableText)
        // The field is not edited here; tapping it leaves the page through onBackPressed, the same
        // as the filter action button.
        findViewById<PoppinsRegularEditText>(R.id.etSearch).setOnClickListener {
            onBackPressed()
        }
        // With no connection only a toast is shown and no request is made.
        if (Helper.getConnectivityStatus(this)){
            GlobalScope.launch {
                getThesearchData()
            }
        }else{
            showToast(getString(R.string.Check_network_connection))
        }
    }

    /**
     * Builds the payload with every filter as an id, using 0 for an absent filter. For example,
     * {"search":"ra","unit":{"unitId":5}} becomes search_key "ra", department 0, designation 0,
     * location 0, unit 5.
     */
    private fun getThesearchData() {
        val jsonObject = JSONObject()
        jsonObject.put("search_key", selectedObject.optString("search"))
        if (selectedObject.has("department")){
            jsonObject.put("department",selectedObject.optJSONObject("department")!!.optInt("departmentId"))
        }else{
            jsonObject.put("department",0)
        }

        if (selectedObject.has("designation")){
            jsonObject.put("designation",selectedObject.optJSONObject("designation")!!.optInt("designationId"))
        }else{
            jsonObject.put("designation",0)
        }

        if (selectedObject.has("location")){
            jsonObject.put("location",selectedObject.optJSONObject("location")!!.optInt("locationId"))
        }else{
            jsonObject.put("location",0)
        }

        if (selectedObject.has("unit")){
            jsonObject.put("unit",selectedObject.optJSONObject("unit")!!.optInt("unitId"))
        }else{
            jsonObject.put("unit",0)
        }

        // The response is used directly as a return value, which is why both callers run this
        // method off the main thread, in a coroutine or a new Thread.
        val response = ApiHelper.getInstance().requestServer(this, jsonObject, Api.ApiGetAuthrozationUnitUsers())
        getTheAuthorizeUnitUser(response)


    }

    /**
     * Handles four outcomes. A null response shows an error toast. success false leaves the list
     * as it was. An empty "users" array shows the no-data view. Otherwise the rows are parsed and
     * replace the list. The progress indicator is closed after every outcome.
     */
    private fun getTheAuthorizeUnitUser(jsonObject: JSONObject?) {
        if (jsonObject!=null){
            if (jsonObject.optBoolean("success")){
                if (jsonObject.optJSONArray("users")!!.length()>0){
                    val newRows = ArrayList<GlobalSearchUserModel>()
                    val size:Int = jsonObject.optJSONArray("users")!!.length()
                    if (size>0){
                        var counter = 0
                        // counter is raised before each read and indexes counter-1. With size 3,
                        // it reads positions 0, 1 and 2 and stops once counter reaches 3.
                        do {
                            counter++
                            val objectJson:JSONObject = jsonObject.optJSONArray("users")!!.optJSONObject(counter-1)
                            val globalUserModel = GlobalSearchUserModel()
                            globalUserModel.setRequestedBy(objectJson.optString("requested_by"))
                            globalUserModel.setEmail(objectJson.optString("email"))
                            globalUserModel.setMobile(objectJson.optString("mobile"))
                            globalUserModel.setUserid(objectJson.optInt("user_id"))
                            globalUserModel.setName(objectJson.optString("name"))
                            globalUserModel.setUserAvatar(objectJson.optString("user_avatar"))
                            globalUserModel.setOrangeMember(objectJson.optInt("is_orange_member"))
                            globalUserModel.setDesignation(objectJson.optString("designation"))
                            globalUserModel.setUnitName(objectJson.optString("unit_name"))
                            globalUserModel.setMasterunitName(objectJson.optString("master_unit_name"))
                            globalUserModel.setDepartment(objectJson.optString("department"))
                            globalUserModel.setLocation(objectJson.optString("location"))
                            globalUserModel.setReason(objectJson.optString("request_reason"))
                            globalUserModel.setEmpId(objectJson.optString("emp_id"))
                            // Status 4 is used when the server sends no usable request status
                            if (objectJson.optString("request_status")!=null){
                                // Android's optString returns an empty string for a missing key
                                // and the text "null" for a JSON null; both cases, like blank
                                // text, fall to status 4.
                                if(objectJson.optString("request_status").trim().isNotEmpty()){
                                    if (objectJson.optString("request_status").trim()!="null"){
                                        globalUserModel.setRequestStatus(objectJson.optInt("request_status"))
                                    }else{
                                        globalUserModel.setRequestStatus(4)
                                    }
                                }else{
                                    globalUserModel.setRequestStatus(4)
                                }
                            }else{
                                globalUserModel.setRequestStatus(4)
                            }
                            globalUserModel.setRequestID(objectJson.optInt("request_id"))
                            // Rows are collected here and replace the list the adapter holds
                            // on the main thread.
                            newRows.add(globalUserModel)

                        }while (counter<size)
                    }
                    // Clearing and refilling on the main thread keeps the adapter from seeing a
                    // half-built list while it draws. The no-data view is hidden because rows
                    // exist.
                    runOnUiThread {
                        globalSearchUserList.clear()
                        globalSearchUserList.addAll(newRows)
                        setTheAdapter()
                        findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.GONE
                    }
                }else{
                    // On this path the list is not touched; after a chip removal it was already
                    // cleared by checkAndHideTheView.
                    runOnUiThread {
                        findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.VISIBLE
                    }

                }

            }
        }else{
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later))
        }
        // Runs on the calling background thread, whichever branch was taken above.
        Helper.getInstance().closeProgressWithoutText(this)
    }

    /**
     * Redraws every row. Activity.runOnUiThread runs the block at once when the caller is already
     * on the main thread, as in getTheAuthorizeUnitUser.
     */
    private fun setTheAdapter() {
        runOnUiThread {
            if(globalUserAdapter != null){
                globalUserAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Callers run on background threads, so the toast is posted to the main thread.
     */
    private fun showToast(messsage: String) {
        runOnUiThread {
            ToastUtil.getInstance().showToast(this@GlobalUserListActivity,messsage)
        }
    }

    /**
     * Hides the chip row once its last chip is gone. It then empties the list, redraws it, shows
     * progress and starts a fresh search on a new Thread so the network call stays off the main
     * thread.
     */
    private fun checkAndHideTheView() {
        if (findViewById<LinearLayout>(R.id.llSearchListView).childCount==0){
            findViewById<HorizontalScrollView>(R.id.hsvFilters).visibility = View.GONE

        }
        runOnUiThread {
            if (globalSearchUserList.size>0){
                globalSearchUserList.clear()
            }
            if (globalUserAdapter != null) {
                globalUserAdapter.notifyDataSetChanged()
            }
            Helper.getInstance().openProgressWithoutText(this)
            val thread = Thread {
                getThesearchData()
            }
            thread.start()
        }
    }

    /**
     * Sets up the toolbar and the RecyclerView. The filter action and the back action both call
     * onBackPressed.
     */
    private fun initView() {
        findViewById<ImageButton>(R.id.actionBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.action1).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.action1).setImageResource(R.drawable.ic_global_filter_icon)
        findViewById<ImageButton>(R.id.action1).setOnClickListener {
            onBackPressed()
        }
        findViewById<PoppinsMediumTextView>(R.id.actionLable).text = getString(R.string.Global_Users)
        linearLayoutManager = LinearLayoutManager(this@GlobalUserListActivity)
        findViewById<RecyclerView>(R.id.rcvGlobalUsers).layoutManager = linearLayoutManager
        // The adapter receives globalSearchUserList itself together with adapterHandler, which is
        // how row taps reach the details page.
        globalUserAdapter = GlobalUserAdapter(this@GlobalUserListActivity,globalSearchUserList,adapterHandler)
        findViewById<RecyclerView>(R.id.rcvGlobalUsers).adapter = globalUserAdapter
    }
}
