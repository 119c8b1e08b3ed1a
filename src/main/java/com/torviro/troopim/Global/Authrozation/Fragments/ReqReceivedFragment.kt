/*
 * Shows the authorization requests the signed-in user has received as a searchable RecyclerView
 * list. On view creation it empties the list, binds an adapter to that same list object and
 * fetches the requests on a background coroutine. Responses are parsed off the main thread, and
 * list changes and adapter notifications are posted to the main looper. Adapter button clicks
 * arrive through adapterHandler and become server status updates, navigation or an info dialog.
 * Socket events arrive through uiHandler, which HandlerHolder holds while the view exists, and
 * updateItem uses them to patch, remove or reload rows.
 */
package com.torviro.troopim.Global.Authrozation.Fragments

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torviro.troopim.CustomView.PoppinsRegularEd
import com.torviro.troopim.Global.Authrozation.Adapter.AuthorizationAdapter
import com.torviro.troopim.Global.Model.GlobalSearchUserData
import com.torviro.troopim.Global.Model.GlobalSearchUserModel
import com.torviro.troopim.HandlerHolder
import com.torviro.troopim.R
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.Navigation
import com.torviro.troopim.Helper.ToastUtil
import com.torviro.troopim.Helper.Values
import com.torviro.troopim.apiHelper.Api
import com.torviro.troopim.apiHelper.ApiHelper
import com.torviro.troopim.socket.AppSocket

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class ReqReceivedFragment : Fragment() {
    /**
     * The adapter built in onViewCreated gets this list object, and the fragment fills and empties
     * it in place so the adapter sees each change.
     */
    private var reqReceivedUserList: ArrayList<GlobalSearchUserData> =ArrayList()
    lateinit var rootView: View
    lateinit var authorizationAdapter: AuthorizationAdapter
    lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Each call builds a new fragment with an empty list rather than returning this one.
     */
    fun getInstance(): ReqReceivedFragment {
        return ReqReceivedFragment()
    }

    fun getReqReceivedUserList():ArrayList<GlobalSearchUserData>{
        return reqReceivedUserList
    }

   fun setReqReceivedUserList(dataList : ArrayList<GlobalSearchUserData>){
       reqReceivedUserList = dataList
   }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.global_req_layout, container, false)
        // The handler is published from onCreateView so socket events can reach this fragment. It
        // is cleared in onDestroyView so no events are delivered after the view is gone.
        HandlerHolder.reqReceiveHandler = uiHandler
        return rootView
    }

    override fun onDestroyView() {
        HandlerHolder.reqReceiveHandler = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opening search focuses the field, shows the keyboard and the panel, and swaps the search
        // icon for the close icon.
        rootView.findViewById<ImageView>(R.id.fabsearchChat).setOnClickListener {
            rootView.findViewById<PoppinsRegularEd>(R.id.search).requestFocus()
            Helper.getInstance().openKeyBoard(activity, rootView.findViewById(R.id.search))
            rootView.findViewById<RelativeLayout>(R.id.searchPannel).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.fabsearchClose).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.fabsearchChat).visibility = View.GONE
        }
        rootView.findViewById<ImageView>(R.id.fabsearchClose).setOnClickListener {
            // Clearing the text makes the watcher run the filter again with empty text, before the
            // panel is hidden.
            rootView.findViewById<PoppinsRegularEd>(R.id.search).text!!.clear()
            Helper.getInstance().closeKeyBoard(activity, rootView.findViewById(R.id.search))
            rootView.findViewById<RelativeLayout>(R.id.searchPannel).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.fabsearchClose).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.fabsearchChat).visibility = View.VISIBLE
        }


        // The panel starts hidden each time the view is created.
        rootView.findViewById<RelativeLayout>(R.id.searchPannel).visibility = View.GONE
        rootView.findViewById<PoppinsRegularEd>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear icon depends on the trimmed text, so "  " hides it, but the filter
                // still gets the untrimmed text.
                rootView.findViewById<ImageView>(R.id.iv_search_close).visibility =  if (s.toString().trim().isNotEmpty()) View.VISIBLE else View.GONE
                // If the adapter returns no filter, typing does not filter the list.
                authorizationAdapter.filter?.filter(s)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Clearing the text here goes through the same watcher, so the filter is reset and the
        // clear icon is hidden.
        rootView.findViewById<ImageView>(R.id.iv_search_close).setOnClickListener {
            rootView.findViewById<PoppinsRegularEd>(R.id.search).text!!.clear()
        }

        // Emptying the list in place before the adapter is built keeps a recreated view from
        // showing rows from an earlier fetch until the new fetch fills it.
        reqReceivedUserList.clear()
        linearLayoutManager = LinearLayoutManager(activity);
        authorizationAdapter = AuthorizationAdapter(requireActivity(), reqReceivedUserList, true, adapterHandler)
        rootView.findViewById<RecyclerView>(R.id.rcvList).layoutManager = linearLayoutManager
        rootView.findViewById<RecyclerView>(R.id.rcvList).adapter = authorizationAdapter

        // The progress opened here is closed at the end of responce, whether or not the fetch
        // succeeded.
        Helper.getInstance().openProgressWithoutText(activity)
        // The request blocks, so it runs on a coroutine thread and not the main thread, which is
        // why responce posts its UI work.
        GlobalScope.launch {
            getTheReceivedUserList()
        }

    }




    /**
     * All four unit authorization events go to updateItem, with the event code passed as its
     * status argument.
     */
    private val uiHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT -> updateItem(msg.obj as JSONObject, Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT)
                Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION -> updateItem(msg.obj as JSONObject, Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION)
                Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION -> updateItem(msg.obj as JSONObject, Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION)
                Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT -> updateItem(msg.obj as JSONObject, Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT)
            }
        }
    }


    /**
     * Both CANCEL_REQ_AUTH and REVOKE send REVOKED, which makes updateTheAuthStatus use the revoke
     * endpoint instead of the update endpoint.
     */
    private val adapterHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                Values.GlobalAuthButtonClick.CANCEL_REQ_AUTH -> {
                    updateTheAuthStatus((msg.obj as GlobalSearchUserData).Id,Values.GlobalAuthorizationRequestStatus.REVOKED)
                }
                Values.GlobalAuthButtonClick.REJECTED -> {
                    updateTheAuthStatus((msg.obj as GlobalSearchUserData).Id,Values.GlobalAuthorizationRequestStatus.REJECTED)
                }

                Values.GlobalAuthButtonClick.IGNORED -> {
                    updateTheAuthStatus((msg.obj as GlobalSearchUserData).Id,Values.GlobalAuthorizationRequestStatus.IGNORED)
                }
                Values.GlobalAuthButtonClick.ACCEPT -> {
                    updateTheAuthStatus((msg.obj as GlobalSearchUserData).Id,Values.GlobalAuthorizationRequestStatus.APPROVED)
                }
                Values.GlobalAuthButtonClick.REVOKE -> {
                    updateTheAuthStatus((msg.obj as GlobalSearchUserData).Id,Values.GlobalAuthorizationRequestStatus.REVOKED)
                }
                Values.GlobalAuthButtonClick.CHAT -> {
                    // The user id is passed as a string, and the view passed is the first userPic
                    // found in the fragment's view.
                    Navigation.getInstance().chat(activity,(msg.obj as GlobalSearchUserData).user_id.toString(), 1, 0, 0, "", false, view?.findViewById<ImageView>(R.id.userPic));
                }
                Values.GlobalAuthButtonClick.OPEN_USER_INFO -> {
                    val data = msg.obj as GlobalSearchUserData

                    // Fields the row does not carry are set to empty strings or 0, and requestedBy
                    // is set to the row's user_id.
                    var globalSearchUserModel = GlobalSearchUserModel()
                    globalSearchUserModel.apply {
                        this.department=""
                        this.designation = data.designation
                        this.unitName = data.unit_name
                        this.name = data.name
                        this.userAvatar = data.user_avatar
                        this.requestedBy =data.user_id.toString()
                        this.email =""
                        this.mobile =""
                        this.orangeMember = 0
                        this.location = ""
                        this.requestStatus = data.status
                        this.userid = data.user_id
                    }

                    Navigation.getInstance().openUserDetailsPage(activity,globalSearchUserModel)

                }
                Values.GlobalAuthButtonClick.OPEN_AUTH_INFO -> {
                    openTheInfoDialog((msg.obj as GlobalSearchUserData).reason)
                }
            }
        }
    }

    /**
     * Shows the request's reason text in a dialog with no title, which the back button closes.
     */
    private fun openTheInfoDialog(text: String) {
        val dialog = Dialog(requireActivity(), R.style.common_dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val v = LayoutInflater.from(activity).inflate(R.layout.auth_info_dialog_layout, null)
        dialog.setContentView(v)


        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        // On a large screen the dialog takes 70% of the width, otherwise 85%; a 1080 px wide phone
        // gives 918 px.
        val width = if (Helper.getInstance().getTheLageScreen(requireActivity()))
            (metrics.widthPixels * 0.7).toInt()
        else
            (metrics.widthPixels * 0.85).toInt()
        dialog.window!!.attributes.width = width
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val cancelDialog = dialog.findViewById<ImageView>(R.id.back_button)
        dialog.findViewById<TextView>(R.id.tvResoneText).text = text

        cancelDialog.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

    }

    /**
     * With no connection it only shows a toast. Otherwise it opens the progress and sends the
     * request on a new thread, with a body of only id for REVOKED and of id and status for the
     * other statuses.
     */
    private fun updateTheAuthStatus(id : Int , status: Int) {
        if (Helper.getConnectivityStatus(activity)) {
            Helper.getInstance().openProgressWithoutText(activity)
            Thread {
                val jsonObject = JSONObject()
                var baseUrl = ""
                // Status 4 revokes the request; any other status updates it
                if (status == Values.GlobalAuthorizationRequestStatus.REVOKED){
                    baseUrl = Api.ApiGetRevokeUserRequestAutorization()
                } else {
                    baseUrl = Api.ApiGetUpadateUserRequestAutorization()
                    jsonObject.put("status",status)
                }
                jsonObject.put("id", id)
                // The response is handled on the worker thread, which is why
                // responceForUpdateStatus posts its toasts.
                responceForUpdateStatus(ApiHelper.getInstance().requestServer(activity, jsonObject, baseUrl),status)
            }.start()
        } else
            showToast(this.getString(R.string.Check_network_connection))
    }

    /**
     * The list is not changed here. A null response or success false is reported, and the progress
     * is closed on every path.
     */
    private fun responceForUpdateStatus(jsonObject: JSONObject?, status: Int) {
        if (jsonObject != null) {
            if (!jsonObject.optBoolean("success")){
                showToast(this.getString(R.string.Something_went_wrong_Please_try_again_later))
            }
        } else {
            showToast(this.getString(R.string.Something_went_wrong_Please_try_again_later))
        }
        Helper.getInstance().closeProgressWithoutText(activity)
    }

    /**
     * Sends an empty JSON body and blocks until the server answers, so it is only called from
     * coroutines.
     */
    fun getTheReceivedUserList() {
        responce(ApiHelper.getInstance().requestServer(activity, JSONObject(), Api.ApiGetReceivedUserRequestAuthorization()))
    }


    /**
     * A null response shows an error toast. If success is false, nothing is shown and only the
     * progress is closed. If success is true and requests is an empty or missing array, the
     * no-data view is shown.
     */
    private fun responce(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.optBoolean("success")) {
                val jsonArray = jsonObject.optJSONArray("requests");
                if (jsonArray != null && jsonArray.length() > 0) {
                    val newItems = ArrayList<GlobalSearchUserData>()
                    for (i in 0 until jsonArray.length()) {
                        val globalSearchUserData = GlobalSearchUserData()
                        globalSearchUserData.apply {
                            // The opt getters give 0 or an empty string for fields missing from a
                            // request entry.
                            this.Id = jsonArray.optJSONObject(i).optInt("id")
                            this.status = jsonArray.optJSONObject(i).optInt("status")
                            this.reason = jsonArray.optJSONObject(i).optString("reason")
                            this.created_at = jsonArray.optJSONObject(i).optString("created_at")
                            this.user_id = jsonArray.optJSONObject(i).optInt("user_id")
                            this.name = jsonArray.optJSONObject(i).optString("name")
                            this.user_avatar = jsonArray.optJSONObject(i).optString("user_avatar")
                            this.designation = jsonArray.optJSONObject(i).optString("designation")
                            this.unit_name = jsonArray.optJSONObject(i).optString("unit_name")
                        }
                        newItems.add(globalSearchUserData)
                    }
                    // The adapter was built with this same list, so adding to it on the main
                    // thread is what fills the RecyclerView.
                    Handler(Looper.getMainLooper()).post { reqReceivedUserList.addAll(newItems) }
                    // This is posted to the same main looper after the addAll post, so the rows
                    // are already in the list when the adapter is notified.
                    setTheAdapter()
                }else
                    showTheNoDataView()
            }
        } else
            showToast(this.getString(R.string.Something_went_wrong_Please_try_again_later))


        Helper.getInstance().closeProgressWithoutText(activity)
    }

    /**
     * The view check is needed because the posted block can run after the view is destroyed.
     */
    private fun showTheNoDataView() {
        Handler(Looper.getMainLooper()).post {
            if (view == null) return@post
            requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.fabsearchChat).visibility = View.GONE
        }
    }

    private fun setTheAdapter() {
        Handler(Looper.getMainLooper()).post {
            if (view == null) return@post
            // An empty list shows the no-data panel and hides the search button; a list with rows
            // does the opposite.
            if (this.reqReceivedUserList.size == 0) {
                requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.fabsearchChat).visibility =  View.GONE
            }
            else {
                requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.fabsearchChat).visibility =  View.VISIBLE
            }

            authorizationAdapter.notifyDataSetChanged()
        }
    }

    private fun showToast(message: String) {
        // Posting lets the worker threads and coroutines in this fragment request toasts.
        Handler(Looper.getMainLooper()).post { ToastUtil.getInstance().showToast(activity, message) }
    }

    /**
     * For a removal event it removes the row whose user_id matches the event's user_id. For other
     * events it matches data.id against each row's Id and applies data.status to that row. If no
     * row matches and the request came from another user, it reloads the whole list.
     */
    fun updateItem(`object`: JSONObject?,status: Int) {
        when (status) {
            Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT -> {
                val position = reqReceivedUserList.size
                if (position > 0) {
                    for (i in 0 until position) {
                        // The loop stops at the first match, so only one row is removed even if
                        // several share the user_id.
                        if (this.reqReceivedUserList[i].user_id == `object`!!.optInt("user_id")) {
                            val removedItem = reqReceivedUserList[i]
                            Handler(Looper.getMainLooper()).post({
                                // Looked up again here: an earlier posted removal may have shifted the rows.
                                val j = reqReceivedUserList.indexOf(removedItem)
                                if (j < 0) return@post
                                reqReceivedUserList.removeAt(j)
                                authorizationAdapter.notifyItemRemoved(j)
                                authorizationAdapter.notifyDataSetChanged();
                            })
                            break
                        }
                    }
                }
            }
            else -> {
                var userExist = false

                // Events without a data object change nothing here, and only the final visibility
                // update runs.
                if (`object`!!.has("data") && `object`.optJSONObject("data") != null) {
                    val position = reqReceivedUserList.size
                    if (position > 0) {
                        for (i in 0 until position) {
                            if (this.reqReceivedUserList[i].Id == `object`.optJSONObject("data").optInt("id")) {
                                val globalSearchUserData =
                                    this.reqReceivedUserList[i]
                                // The status is set on the handler's thread right away, so the row
                                // has its new status before the posted notify runs.
                                globalSearchUserData.status =
                                    `object`.optJSONObject("data").optInt("status")
                                Handler(Looper.getMainLooper()).post({
                                    // Looked up again here: an earlier posted removal may have shifted the rows.
                                    val j = reqReceivedUserList.indexOf(globalSearchUserData)
                                    if (j < 0) return@post
                                    // A REVOKED status removes the row. Any other status redraws
                                    // it, passing the row as the change payload.
                                    if(`object`.optJSONObject("data").optInt("status")==Values.GlobalAuthorizationRequestStatus.REVOKED) {
                                        authorizationAdapter.notifyItemRemoved(j)
                                        reqReceivedUserList.removeAt(j)
                                        authorizationAdapter.notifyDataSetChanged()
                                    }else {
                                        authorizationAdapter.notifyItemChanged(
                                            j,
                                            reqReceivedUserList.get(j)
                                        )
                                    }
                                })
                                userExist = true
                                break
                            }
                        }
                    }
                    // Example: a NEW_USER_REQUEST_AUTHORIZATION event with data.id 57 matches no
                    // row and data.requested_by differs from loginUserID, so the list is cleared
                    // and fetched again. If requested_by equals loginUserID, nothing is fetched.
                    if (!userExist && `object`.optJSONObject("data")
                            .optString("requested_by") != AppSocket.loginUserID
                    ) {
                        Handler(Looper.getMainLooper()).post {
                            if (Helper.getConnectivityStatus(activity)) {
                                Helper.getInstance().openProgressWithoutText(activity)
                                // The list is emptied and the adapter notified before the refetch,
                                // so stale rows are gone while the new fetch runs.
                                if (reqReceivedUserList.size > 0) reqReceivedUserList.clear()
                                authorizationAdapter.notifyDataSetChanged()
                                GlobalScope.launch {
                                    getTheReceivedUserList()
                                }
                            }
                        }
                    }

                }
            }
        }

        // This is posted after any removal or change queued above, so the no-data panel and search
        // button reflect the list after those changes.
        Handler(Looper.getMainLooper()).post({
            if (reqReceivedUserList.size == 0) {
                requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.fabsearchChat).visibility = View.GONE
            }
            else {
                requireView().findViewById<RelativeLayout>(R.id.rlNoData).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.fabsearchChat).visibility = View.VISIBLE
            }
        })
    }

}
