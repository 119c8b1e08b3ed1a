/*
 * Builds a filter for a global user search. It fetches the lists of units, departments, locations
 * and designations on a coroutine, and hides any filter row whose list is missing from the reply.
 * Tapping a row opens a picker, and the picked value comes back through onActivityResult to be
 * stored as a JSON piece in selectedSearchObject. Each arrow icon's tag records whether its filter
 * is set: "1" means set and "0" means cleared. apply adds the search text and hands the whole
 * object, as a string, to the user list screen, and the reset button clears the text and all four
 * filters.
 */
package com.torviro.troopim.Global

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatDelegate

import com.torviro.troopim.CustomView.PoppinsMediumTextView
import com.torviro.troopim.CustomView.PoppinsRegularEditText
import com.torviro.troopim.Global.Model.GlobalSearchModel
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

class GlobalUsersActivity:AppBaseCompactActivity() {
    /**
     * Holds the whole server reply once a fetch succeeds. Until then it stays an empty JSONObject,
     * so every has() check fails and the search handlers do nothing.
     */
    var unitsObject:JSONObject=JSONObject()
    /**
     * Collects the chosen filters under the keys "unit", "department", "designation" and
     * "location", plus "search". Each put under a key that already exists replaces the earlier
     * value.
     */
    var selectedSearchObject:JSONObject=JSONObject()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be applied before setContentView so the layout inflates with it. A stored
        // "theme" of 1 selects dark, and any other value, including the default 0 when the key is
        // absent, selects light.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.gloabal_users_layout)

        // Sets the app-wide night mode from the same preference, so it matches the theme chosen
        // above.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        initview()
        // This progress dialog is closed in getTheAllUnits, whether or not the request succeeded.
        Helper.getInstance().openProgressWithoutText(this)
        // requestServer is called synchronously and returns its reply, so the call runs inside a
        // coroutine instead of on the main thread.
        GlobalScope.launch{
            getTheUnits()
        }

    }
    /**
     * Runs on the coroutine and blocks until the server replies, then passes the result on,
     * possibly null.
     */
    private fun getTheUnits(){
        val jsonObject = ApiHelper.getInstance().requestServer(this,JSONObject(),
                Api.ApiGetAllUnits())
        getTheAllUnits(jsonObject)
    }
    /**
     * On a null reply or success false, unitsObject stays empty and all rows remain visible. The
     * progress dialog is closed in every case.
     */
    private fun getTheAllUnits(jsonObject: JSONObject?) {
        if(jsonObject!=null){
            if(jsonObject.optBoolean("success")){
                unitsObject=jsonObject
                updateTheViews()
            }
        }
        Helper.getInstance().closeProgressWithoutText(this)
    }
    private fun updateTheViews() {

        // The view changes are posted to the UI thread because this method is reached from the
        // coroutine.
        runOnUiThread {
            // Rows are only hidden, never shown again. A key that is present but holds an empty
            // list keeps its row visible.
            if (!unitsObject.has("units")){
                findViewById<PoppinsMediumTextView>(R.id.tvUnitNameText).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlUnitName).visibility = View.GONE
            }

            if (!unitsObject.has("departments")){
                findViewById<PoppinsMediumTextView>(R.id.tvDepartmentNameText).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlDeparmentView).visibility = View.GONE
            }

            if (!unitsObject.has("locations")){
                findViewById<PoppinsMediumTextView>(R.id.tvLocationNameText).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlLocationView).visibility = View.GONE
            }

            if (!unitsObject.has("designations")){
                findViewById<PoppinsMediumTextView>(R.id.tvDesignationNameText).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlDesignation).visibility = View.GONE
            }


        }
    }
    private fun initview() {
        // onBackPressed is overridden below to close the keyboard first.
        findViewById<ImageButton>(R.id.actionBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.action1).setOnClickListener {
            Navigation.getInstance().openAutherization(this)
        }
        findViewById<PoppinsMediumTextView>(R.id.actionLable).text = getString(R.string.Global_Users)
        findViewById<ImageButton>(R.id.action1).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.action1).setImageResource(R.drawable.ic_authorization)
        findViewById<ImageButton>(R.id.actionForkout).setImageResource(R.drawable.ic_reset_white)
        findViewById<ImageButton>(R.id.actionForkout).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.actionForkout).setOnClickListener {
            // Relies on the edit text's text being non-null because of the !! operator.
            findViewById<PoppinsRegularEditText>(R.id.etSearch).text!!.clear()
            // The arrow image views are passed because each clear method reads the tag of the view
            // it is given. Arrows already tagged "0" are left alone.
            clearUnit(findViewById(R.id.ivUNdownArrow))
            clearDepartment(findViewById(R.id.ivDPdownArrow))
            clearDesignation(findViewById(R.id.ivDNdownArrow))
            clearLocation(findViewById(R.id.ivLOdownArrow))
        }
    }

    override fun onBackPressed() {
        Helper.getInstance().closeKeyBoard(this,findViewById(R.id.etSearch))
        super.onBackPressed()
    }

    /**
     * Opens the picker with the LOCATION type and the whole unitsObject. If "locations" is absent,
     * for example before the fetch finishes, nothing happens.
     */
    fun locationSearch(view:View){
        if(unitsObject.has("locations")){
            Navigation.getInstance().openGloblaSearch(this,Values.GlobalSearchType.LOCATION,unitsObject)
        }
    }

    fun designationSearch(view:View){
        if(unitsObject.has("designations")){
            Navigation.getInstance().openGloblaSearch(this,Values.GlobalSearchType.DESIGNATION,unitsObject)
        }
    }

    fun unitSearch(view:View){
        if(unitsObject.has("units")){
            Navigation.getInstance().openGloblaSearch(this,Values.GlobalSearchType.UNIT,unitsObject)
        }
    }

    fun departmentSearch(view:View){
        if(unitsObject.has("departments")){
            Navigation.getInstance().openGloblaSearch(this,Values.GlobalSearchType.DEPARTMENT,unitsObject)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes or null data are ignored. The "model" extra must be
        // present and must be a GlobalSearchModel for the cast to succeed.
        if(data!=null&&requestCode==Values.MyActionsRequestCode.GLOBAL_SEARCH_RESULTS){
            val type = data.getIntExtra("type",0)
            val model = data.getSerializableExtra("model") as GlobalSearchModel
            seTheView(type,model)
        }
    }
    // type: 1 unit, 2 department, 3 designation, 4 location
    private fun seTheView(type: Int, model: GlobalSearchModel) {

        // Each branch works the same way. It shows the picked name, stores the chosen fields under
        // its own key (replacing any earlier pick), and switches the arrow to the close icon
        // tagged "1" so the matching clear method will act on it.
        if (type==Values.GlobalSearchType.UNIT){
            findViewById<PoppinsMediumTextView>(R.id.tvunitName).setText(model.unitName)
            val jObj = JSONObject()
            jObj.put("unitId",model.unitId)
            jObj.put("unitName", model.unitName)
            selectedSearchObject.put("unit",jObj)
            findViewById<ImageView>(R.id.ivUNdownArrow).setImageResource(R.drawable.ic_close_gray_small)
            findViewById<ImageView>(R.id.ivUNdownArrow).setTag("1")

        }
       else if (type==Values.GlobalSearchType.DEPARTMENT){
            findViewById<PoppinsMediumTextView>(R.id.tvDepartmentName).setText(model.departmentName)
            val jObj = JSONObject()
            jObj.put("departmentId",model.departmentId)
            jObj.put("departmentName", model.departmentName)
            selectedSearchObject.put("department",jObj)
            findViewById<ImageView>(R.id.ivDPdownArrow).setImageResource(R.drawable.ic_close_gray_small)
           findViewById<ImageView>(R.id.ivDPdownArrow).setTag("1")

        }
        else if (type==Values.GlobalSearchType.DESIGNATION){
            findViewById<PoppinsMediumTextView>(R.id.tvDesignationName).setText(model.designation)

            // A designation stores all six of its model fields, not only the name that is shown.
            val jObj = JSONObject()
                jObj.put("designation",model.designation)
            jObj.put("designationCreatedat",model.designationCreatedat)
            jObj.put("designationDepartment",model.designationDepartment)
            jObj.put("designationDepartmentId",model.designationDepartmentId)
            jObj.put("designationId",model.designationId)
            jObj.put("designationStatus",model.designationStatus)
            selectedSearchObject.put("designation",jObj)

            findViewById<ImageView>(R.id.ivDNdownArrow).setImageResource(R.drawable.ic_close_gray_small)
            findViewById<ImageView>(R.id.ivDNdownArrow).setTag("1")
        }
        else if (type==Values.GlobalSearchType.LOCATION){
            findViewById<PoppinsMediumTextView>(R.id.tvLocationName).setText(model.locationLabel)
            // The label is shown, and all seven location fields are stored for the list screen.
            val jObj = JSONObject()
            jObj.put("locationAddress",model.locationAddress)
            jObj.put("locationCity", model.locationCity)
            jObj.put("locationCompanyId",model.locationCompanyId)
            jObj.put("locationCountry", model.locationCountry)
            jObj.put("locationId",model.locationId)
            jObj.put("locationLabel",model.locationLabel)
            jObj.put("locationState",model.locationState)
            selectedSearchObject.put("location",jObj)

            findViewById<ImageView>(R.id.ivLOdownArrow).setImageResource(R.drawable.ic_close_gray_small)
            findViewById<ImageView>(R.id.ivLOdownArrow).setTag("1")
        }
    }

    fun apply(view: View) {
        val search = findViewById<PoppinsRegularEditText>(R.id.etSearch).text.toString()
        // Blank text and text shorter than three characters after trimming get the same toast. For
        // example, " ab " trims to "ab", length 2, so it is rejected.
        if (!search.trim().isEmpty()){
            val search = findViewById<PoppinsRegularEditText>(R.id.etSearch).text.toString()
            if(search.trim().length>=3){
                // The untrimmed text is stored, so "abc " is sent with its trailing space.
                selectedSearchObject.put("search",findViewById<PoppinsRegularEditText>(R.id.etSearch).text.toString())
                // selectedSearchObject is not reset after this, so a later apply reuses the same
                // filters and overwrites "search".
                Navigation.getInstance().openGlobaluserList(this,selectedSearchObject.toString())
            }
            else{
               showToast(getString(R.string.Enter_minimum_3_chatactes_to_search))
            }

        }
        else{
            showToast(getString(R.string.Enter_minimum_3_chatactes_to_search))
        }

    }

    /**
     * The toast is posted to the UI thread, so showToast can be called from any thread.
     */
    private fun showToast(string: String) {

        runOnUiThread{
            ToastUtil.getInstance().showToast(this,string)
        }
    }

    fun clearUnit(view: View) {
        // tag is compared with "0". A null tag is not equal to "0", so the clear still runs.
        // Clearing restores the hint, the down arrow and the "0" tag, then drops the "unit" key.
        if (!view.tag.equals("0")) {
            findViewById<PoppinsMediumTextView>(R.id.tvunitName).setText("")
            findViewById<PoppinsMediumTextView>(R.id.tvunitName).hint = getString(R.string.Selact_Unit_Name)
            findViewById<ImageView>(R.id.ivUNdownArrow).setImageResource(R.drawable.arrow_down_small)
            findViewById<ImageView>(R.id.ivUNdownArrow).tag = "0"
            if (selectedSearchObject.has("unit")) {
                selectedSearchObject.remove("unit")
            }
        }
    }
    
    fun clearDepartment(view: View){
        // Same steps as clearUnit, applied to the department row and its "department" key.
        if(!view.tag.equals("0")) {
            findViewById<PoppinsMediumTextView>(R.id.tvDepartmentName).setText("")
            findViewById<PoppinsMediumTextView>(R.id.tvDepartmentName).hint = getString(R.string.Select_Department)
            findViewById<ImageView>(R.id.ivDPdownArrow).setImageResource(R.drawable.arrow_down_small)
            findViewById<ImageView>(R.id.ivDPdownArrow).tag="0"
            if (selectedSearchObject.has("department")) {
                selectedSearchObject.remove("department")
            }
        }

    }

    fun clearDesignation(view: View) {
        // Same steps as clearUnit, applied to the designation row, and it removes all six stored
        // designation fields at once.
        if (!view.tag.equals("0")) {
            findViewById<PoppinsMediumTextView>(R.id.tvDesignationName).setText("")
            findViewById<PoppinsMediumTextView>(R.id.tvDesignationName).hint = getString(R.string.Select_Designation)
            findViewById<ImageView>(R.id.ivDNdownArrow).setImageResource(R.drawable.arrow_down_small)
            findViewById<ImageView>(R.id.ivDNdownArrow).tag = "0"

            if (selectedSearchObject.has("designation")) {
                selectedSearchObject.remove("designation")
            }
        }
    }
    
    fun clearLocation(view: View){
        // Same steps as clearUnit, applied to the location row and its "location" key.
        if(!view.tag.equals("0")) {
            findViewById<PoppinsMediumTextView>(R.id.tvLocationName).setText("")
            findViewById<PoppinsMediumTextView>(R.id.tvLocationName).hint =getString(R.string.Select_Location)
            findViewById<ImageView>(R.id.ivLOdownArrow).setImageResource(R.drawable.arrow_down_small)
            findViewById<ImageView>(R.id.ivLOdownArrow).tag = "0"
            if (selectedSearchObject.has("location")) {
                selectedSearchObject.remove("location")
            }
        }
    }

}
