/*
 * Shows a picker list of units, departments, designations or locations built from a JSON string in
 * the launching Intent, and returns the chosen entry as the activity result. onCreate applies the
 * saved theme, then getBundleData reads the "type" and "units" extras. getTheData turns the
 * matching JSON array into GlobalSearchModel entries and then calls initView, which binds them to
 * the RecyclerView. A row tap comes back from the adapter as a Handler message, and setTheResults
 * puts the model and type on the Intent, sets RESULT_OK and finishes.
 */
package com.torviro.troopim.Global

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torviro.troopim.Global.Adapter.GloabalSearchItemAdapter
import com.torviro.troopim.Global.Model.GlobalSearchModel
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.Values
import com.torviro.troopim.R
import com.torviro.troopim.activity.chat.AppBaseCompactActivity
import com.torviro.troopim.socket.AppSocket

import org.json.JSONObject

class SearchGloablByTypeActivity : AppBaseCompactActivity() {

    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var globalSearchItemAdapter: GloabalSearchItemAdapter
    /**
     * Read from the "type" extra, defaulting to 0. If it matches none of the
     * Values.GlobalSearchType branches, no entries are added.
     */
    var typeOfSearch : Int = 0
    /**
     * Filled once by getTheData and then handed to the adapter as its backing list, so it must be
     * complete before initView runs.
     */
    var globalSearchModel : ArrayList<GlobalSearchModel> = ArrayList()
    var unitsObject : JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated views use it. A stored value
        // of 1 selects the dark theme, and any other value, including the default 0, selects the
        // light theme.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.seach_gloabal_layout)
        // Night mode is set app-wide through AppCompatDelegate so it agrees with the same
        // preference.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        getBundleData()
    }

    private fun getBundleData(){
        typeOfSearch = this.intent.getIntExtra("type",0)
        // The "units" extra is parsed as a JSON object that may hold units, departments,
        // designations and locations arrays; typeOfSearch decides which one is read.
        unitsObject = Helper.stringToJsonObject(this.intent.getStringExtra("units"))
        getTheData(typeOfSearch)
    }

    private fun getTheData(typeOfSearch:Int){
        when(typeOfSearch){
            Values.GlobalSearchType.UNIT->{
                // Precondition: when the key is present, its value must be a JSON array and each
                // element must be a JSON object, because optJSONArray and optJSONObject return
                // null otherwise and the calls on them throw.
                if(unitsObject.has("units")){
                    if(unitsObject.optJSONArray("units")!!.length()>0){
                        val length = unitsObject.optJSONArray("units")!!.length()
                        // Each array element becomes one model, in array order. For example, three
                        // unit objects add three entries, and a missing "id" reads as 0.
                        for(i in 0 until length){
                            val units=GlobalSearchModel()
                            units.unitId=unitsObject.optJSONArray("units")!!.optJSONObject(i).optInt("id")
                            units.unitName=unitsObject.optJSONArray("units")!!.optJSONObject(i).optString("name")
                            globalSearchModel.add(units)
                        }
                    }
                }
            }
            Values.GlobalSearchType.DEPARTMENT->{
                if(unitsObject.has("departments")){
                    if(unitsObject.optJSONArray("departments")!!.length()>0){
                        val length = unitsObject.optJSONArray("departments")!!.length()
                        for(i in 0 until length){
                            val departments=GlobalSearchModel()
                            // Department elements use the keys "department_id" and
                            // "department_name" rather than "id" and "name".
                            departments.departmentId=unitsObject.optJSONArray("departments")!!.optJSONObject(i).optInt("department_id")
                            departments.departmentName=unitsObject.optJSONArray("departments")!!.optJSONObject(i).optString("department_name")
                            globalSearchModel.add(departments)
                        }
                    }
                }
            }
            Values.GlobalSearchType.DESIGNATION->{
                if(unitsObject.has("designations")){
                    if(unitsObject.optJSONArray("designations")!!.length()>0){
                        val length = unitsObject.optJSONArray("designations")!!.length()
                        for(i in 0 until length){
                            val designation=GlobalSearchModel()
                            // Designations copy status, creation time and department fields as
                            // well, although the list row shows only the designation text.
                            designation.designationId=unitsObject.optJSONArray("designations")!!.optJSONObject(i).optInt("id")
                            designation.designation=unitsObject.optJSONArray("designations")!!.optJSONObject(i).optString("designation")
                            designation.designationStatus=unitsObject.optJSONArray("designations")!!.optJSONObject(i).optInt("status")
                            designation.designationCreatedat=unitsObject.optJSONArray("designations")!!.optJSONObject(i).optString("created_at")
                            designation.designationDepartment=unitsObject.optJSONArray("designations")!!.optJSONObject(i).optString("department")
                            designation.designationDepartmentId=unitsObject.optJSONArray("designations")!!.optJSONObject(i).optInt("department_id")
                            globalSearchModel.add(designation)
                        }
                    }
                }
            }
            Values.GlobalSearchType.LOCATION->{
                if(unitsObject.has("locations")){
                    if(unitsObject.optJSONArray("locations")!!.length()>0){
                        val length = unitsObject.optJSONArray("locations")!!.length()
                        for(i in 0 until length){
                            var locations=GlobalSearchModel()
                            // Locations keep company and address fields too, but the adapter shows
                            // only the label.
                            locations.locationId=unitsObject.optJSONArray("locations")!!.optJSONObject(i).optInt("id")
                            locations.locationCompanyId=unitsObject.optJSONArray("locations")!!.optJSONObject(i).optInt("company_id")
                            locations.locationLabel=unitsObject.optJSONArray("locations")!!.optJSONObject(i).optString("label")
                            locations.locationAddress=unitsObject.optJSONArray("locations")!!.optJSONObject(i).optString("address")
                            locations.locationCity=unitsObject.optJSONArray("locations")!!.optJSONObject(i).optString("city")
                            locations.locationState=unitsObject.optJSONArray("locations")!!.optJSONObject(i).optString("state")
                            locations.locationCountry=unitsObject.optJSONArray("locations")!!.optJSONObject(i).optString("country")
                            globalSearchModel.add(locations)
                        }
                    }
                }
            }
        }
        // initView runs even when nothing was added, so missing keys or empty arrays leave an
        // empty list on screen.
        initView()
    }

    // Receives the item picked in the list and hands it back to the caller.
    private val adapterHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only what = 1, the code the adapter sends on a row tap, is handled; other messages
            // are ignored.
            if(msg.what == 1) {
                val globalModel = msg.obj as GlobalSearchModel
                setTheResults(globalModel)
            }
        }
    }

    private fun setTheResults(globalModel: GlobalSearchModel){
        // The launching Intent is reused, so its "units" extra travels back with the result, and
        // "type" is overwritten with the value it was launched with.
        val intent = intent
        intent.putExtra("model", globalModel)
        intent.putExtra("type", typeOfSearch)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun initView(){
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rcvList).layoutManager = linearLayoutManager
        // The adapter receives the same list instance that getTheData filled, along with the
        // handler and the search type.
        findViewById<RecyclerView>(R.id.rcvList).adapter = GloabalSearchItemAdapter(this,globalSearchModel,adapterHandler,typeOfSearch)
        findViewById<ImageButton>(R.id.actionBack).setOnClickListener {
            // Going back calls onBackPressed without calling setResult here, so no model is
            // returned on this path.
            onBackPressed()
        }
    }
}
