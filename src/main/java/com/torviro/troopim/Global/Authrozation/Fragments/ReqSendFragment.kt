/*
 * Shows a list of authorization requests loaded from the server, lets the user filter it and act
 * on each row, and keeps it in step with socket events. onViewCreated wires the search controls,
 * binds AuthorizationAdapter to the shared reqSentUserList and starts the load on a background
 * coroutine. responce parses the JSON rows and posts them to the main thread. Row buttons reach
 * adapterHandler, which either sends a status update on a worker thread or opens the chat or
 * user-details screen. Socket events arrive through uiHandler, and updateItem uses them to remove,
 * update or reload rows. Every structural change to the list is posted to the main looper, so it
 * runs in order with the adapter notifications that follow it.
 */
package com.torviro.troopim.Global.Authrozation.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torviro.troopim.CustomView.PoppinsRegularEd
import com.torviro.troopim.Global.Authrozation.Adapter.AuthorizationAdapter
import com.torviro.troopim.Global.Model.GlobalSearchUserData
import com.torviro.troopim.Global.Model.GlobalSearchUserModel
import com.torviro.troopim.HandlerHolder
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.Navigation
import com.torviro.troopim.Helper.ToastUtil
import com.torviro.troopim.Helper.Values
import com.torviro.troopim.R
import com.torviro.troopim.apiHelper.Api
import com.torviro.troopim.apiHelper.ApiHelper
import com.torviro.troopim.socket.AppSocket

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class ReqSendFragment : Fragment() {
    lateinit var rootView :View
    lateinit var authorizationAdapter : AuthorizationAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Backing list that the adapter receives as the same object, so a change here shows on screen
     * only after a matching notify call. Every add, remove, set and clear runs on the main thread,
     * either directly or through a posted runnable.
     */
    var reqSentUserList:ArrayList<GlobalSearchUserData> = ArrayList<GlobalSearchUserData>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.global_req_layout, container, false);
        // Lets socket events reach this fragment through the shared holder. onDestroyView clears it
        // so no messages arrive after the view is gone.
        HandlerHolder.reqSendHandler = uiHandler
        return rootView
    }

    /**
     * Clears the holder before the view goes away, so a socket message can't reach uiHandler once
     * getView() is null.
     */
    override fun onDestroyView() {
        HandlerHolder.reqSendHandler = null
        super.onDestroyView()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opening search focuses the field, shows the keyboard and the panel, and swaps the open
        // button for the close button.
        getView()!!.findViewById<View>(R.id.fabsearchChat).setOnClickListener(View.OnClickListener {
            getView()!!.findViewById<PoppinsRegularEd>(R.id.search).requestFocus()
            Helper.getInstance().openKeyBoard(activity, getView()?.findViewById(R.id.search))
            getView()!!.findViewById<RelativeLayout>(R.id.searchPannel).setVisibility(View.VISIBLE)
            getView()!!.findViewById<ImageView>(R.id.fabsearchClose).setVisibility(View.VISIBLE)
            getView()!!.findViewById<ImageView>(R.id.fabsearchChat).setVisibility(View.GONE)
        })
        // Closing search clears the text first. The TextWatcher then passes empty text to the
        // adapter's filter before the panel is hidden.
        getView()!!.findViewById<ImageView>(R.id.fabsearchClose).setOnClickListener(View.OnClickListener {
            getView()!!.findViewById<PoppinsRegularEd>(R.id.search).text!!.clear()
            Helper.getInstance().closeKeyBoard(activity, getView()?.findViewById(R.id.search))
            getView()!!.findViewById<RelativeLayout>(R.id.searchPannel).setVisibility(View.GONE)
            getView()!!.findViewById<ImageView>(R.id.fabsearchClose).setVisibility(View.GONE)
            getView()!!.findViewById<ImageView>(R.id.fabsearchChat).setVisibility(View.VISIBLE)
        })
        // The search panel starts hidden on every new view and only appears after the open button
        // is tapped.
        getView()!!.findViewById<RelativeLayout>(R.id.searchPannel).setVisibility(View.GONE)
        getView()!!.findViewById<PoppinsRegularEd>(R.id.search)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                    // The inline clear icon shows only when the trimmed text is non-empty, so
                    // typing "  " keeps it hidden. Every change is also passed to the adapter's
                    // filter, and a null filter is skipped.
                    getView()!!.findViewById<ImageView>(R.id.iv_search_close).setVisibility(if (charSequence.toString().trim().length > 0) View.VISIBLE else View.GONE)
                    authorizationAdapter.filter?.filter(charSequence)
                }
                override fun afterTextChanged(p0: Editable?) {
                }
            })

        // Clearing the text fires onTextChanged with empty text, which hides this icon and resets
        // the filter input.
        getView()!!.findViewById<ImageView>(R.id.iv_search_close).setOnClickListener {
            getView()!!.findViewById<PoppinsRegularEd>(R.id.search).text!!.clear()
            getView()!!.findViewById<ImageView>(R.id.fabsearchChat).setVisibility(View.VISIBLE)

        }
        linearLayoutManager = LinearLayoutManager(activity)
        // adapterHandler is passed in so that row button taps come back to this fragment as
        // Messages.
        authorizationAdapter = AuthorizationAdapter(activity as Context, reqSentUserList,false,adapterHandler)
        getView()!!.findViewById<RecyclerView>(R.id.rcvList).setLayoutManager(linearLayoutManager);
        getView()!!.findViewById<RecyclerView>(R.id.rcvList).setAdapter(authorizationAdapter);
        // The fragment's fields outlive its view, so the list may still hold rows from an earlier
        // view. Clearing it here keeps the reload from adding duplicates.
        reqSentUserList.clear()
        // GlobalScope.launch runs on a background dispatcher, so the blocking request stays off
        // the main thread. For the same reason, responce posts its results back to the main
        // looper.
        GlobalScope.launch {
            getTheReqSendUserList()
        }
    }

    /**
     * status is the status to send. Only id is posted for a revoke, while other statuses also post
     * "status".
     */
    private fun updateTheAuthStatus(id: Int,status:Int) {
        // When there is no connection, only a toast is shown and no progress dialog opens.
        if(Helper.getConnectivityStatus(activity)) {
            Helper.getInstance().openProgressWithoutText(activity)
            // The request blocks, so it runs on a plain worker thread. Everything it reports back
            // goes through showToast, which posts to the main thread.
            Thread {
                var jsonObject = JSONObject()
                var url = ""
                // status 4 revokes the request, any other status updates it
                if (status==Values.GlobalAuthorizationRequestStatus.REVOKED) {
                    url = Api.ApiGetRevokeUserRequestAutorization()
                } else {
                    url = Api.ApiGetUpadateUserRequestAutorization()
                    jsonObject.put("status",status)
                }
                jsonObject.put("id",id)
                // This path changes no rows. It only reports failure, and the list itself changes
                // when updateItem handles a matching event.
                responceForUpdateStatus(ApiHelper.getInstance().requestServer(activity,jsonObject,url),status)

            }.start()
        } else {
            showToast(getString(R.string.Check_network_connection))
        }
    }

    /**
     * A null response and a response with success false both show the same toast. The progress
     * dialog is closed in every case, so it never stays open after a failed call.
     */
    private fun responceForUpdateStatus(jsonObject: JSONObject?, status:Int) {
        if(jsonObject!=null) {
            if (!jsonObject.optBoolean("success")) {
                showToast(getString(R.string.Something_went_wrong_Please_try_again_later))
            }
        } else {
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later))
        }
        Helper.getInstance().closeProgressWithoutText(activity)
    }

    /**
     * Sends an empty JSON body and blocks the calling thread until the server answers. Both
     * callers run it inside a GlobalScope coroutine.
     */
    fun getTheReqSendUserList() {
        val jsonObject = JSONObject()
        responce(ApiHelper.getInstance().requestServer(activity,jsonObject,Api.ApiGetSentUserRequestAutorization()))
    }

    /**
     * A response with success false leaves the list and views unchanged and shows no message. Only
     * a null response shows a toast.
     */
    private fun responce(jsonObject: JSONObject?) {
        if(jsonObject!=null) {
            val success = jsonObject.optBoolean("success")
            if(success) {
                val jsonArray = jsonObject.optJSONArray("requests")
                if (jsonArray!!.length() > 0) {
                    // Rows are collected in a separate list on the background thread. The shared
                    // list is only changed inside the main-thread post below.
                    val loadedList = ArrayList<GlobalSearchUserData>()
                    var i = 0
                    while (i<jsonArray.length()){
                        var globalSearchUserData = GlobalSearchUserData()
                        globalSearchUserData.Id=jsonArray?.optJSONObject(i)!!.optInt("id")
                        globalSearchUserData.status=jsonArray?.optJSONObject(i)!!.optInt("status")
                        globalSearchUserData.reason=jsonArray?.optJSONObject(i)!!.optString("reason")
                        globalSearchUserData.created_at=jsonArray?.optJSONObject(i)!!.optString("created_at")
                        globalSearchUserData.user_id=jsonArray?.optJSONObject(i)!!.optInt("user_id")
                        globalSearchUserData.name=jsonArray?.optJSONObject(i)!!.optString("name")
                        globalSearchUserData.user_avatar=jsonArray?.optJSONObject(i)!!.optString("user_avatar")
                        globalSearchUserData.designation=jsonArray?.optJSONObject(i)!!.optString("designation")
                        globalSearchUserData.unit_name=jsonArray?.optJSONObject(i)!!.optString("unit_name")
                        loadedList.add(globalSearchUserData)
                        i++
                    }
                    // Both this post and the one in setTheAdapter go to the main looper in that
                    // order. The list is therefore filled before the empty-state check and
                    // notifyDataSetChanged run.
                    Handler(Looper.getMainLooper()).post(Runnable {
                        reqSentUserList.addAll(loadedList)
                    })
                    setTheAdapter()
                }  else {
                    // An empty "requests" array shows the no-data view and hides the search
                    // button, and the adapter is not notified.
                    showTheNoDataView()
                }
            }
        } else {
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later))
        }
    }

    private fun showTheNoDataView() {
        Handler(Looper.getMainLooper()).post(Runnable {
            // The post can run after the view is destroyed, so the null check skips the view
            // updates in that case.
            if (getView() == null) return@Runnable
            getView()!!.findViewById<RelativeLayout>(R.id.rlNoData).setVisibility(View.VISIBLE)
            getView()!!.findViewById<ImageView>(R.id.fabsearchChat).setVisibility(View.GONE)
        })
    }

    /**
     * Shows or hides the no-data view and the search button according to the list size, then
     * redraws every row.
     */
    private fun setTheAdapter() {
        Handler(Looper.getMainLooper()).post(Runnable {
            if (getView() == null) return@Runnable
            if(reqSentUserList!=null && reqSentUserList.size==0) {
                getView()!!.findViewById<RelativeLayout>(R.id.rlNoData).setVisibility(View.VISIBLE)
                getView()!!.findViewById<ImageView>(R.id.fabsearchChat)!!.setVisibility(View.GONE)
            } else {
                getView()!!.findViewById<RelativeLayout>(R.id.rlNoData).setVisibility(View.GONE)
                getView()!!.findViewById<ImageView>(R.id.fabsearchChat)!!.setVisibility(View.VISIBLE)
            }
            if(authorizationAdapter!=null) {
                authorizationAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Callers run on background threads, and the toast must be shown from the main thread.
     */
    private fun showToast(msg:String) {
        Handler(Looper.getMainLooper()).post(Runnable {
            ToastUtil.getInstance().showToast(activity,msg)
        })
    }

    /**
     * Receives row button taps from the adapter. msg.what names the button and msg.obj carries the
     * row's GlobalSearchUserData.
     */
    private val adapterHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                // Cancelling a request and REVOKE both send the REVOKED status, so
                // updateTheAuthStatus posts only the id to the revoke URL.
                Values.GlobalAuthButtonClick.CANCEL_REQ_AUTH -> {
                    var globalSearchUserData = msg.obj as GlobalSearchUserData
                    updateTheAuthStatus(globalSearchUserData.Id,Values.GlobalAuthorizationRequestStatus.REVOKED)
                }
                Values.GlobalAuthButtonClick.REJECTED -> {
                    var globalSearchUserData = msg.obj as GlobalSearchUserData
                    updateTheAuthStatus(globalSearchUserData.Id,Values.GlobalAuthorizationRequestStatus.REJECTED)
                }
                Values.GlobalAuthButtonClick.IGNORED -> {
                    var globalSearchUserData = msg.obj as GlobalSearchUserData
                    updateTheAuthStatus(globalSearchUserData.Id,Values.GlobalAuthorizationRequestStatus.IGNORED)
                }
                Values.GlobalAuthButtonClick.ACCEPT -> {
                    var globalSearchUserData = msg.obj as GlobalSearchUserData
                    updateTheAuthStatus(globalSearchUserData.Id,Values.GlobalAuthorizationRequestStatus.APPROVED)
                }
                Values.GlobalAuthButtonClick.REVOKE -> {
                    var globalSearchUserData = msg.obj as GlobalSearchUserData
                    updateTheAuthStatus(globalSearchUserData.Id,Values.GlobalAuthorizationRequestStatus.REVOKED)
                }
                Values.GlobalAuthButtonClick.CHAT -> {
                    var globalSearchUserData = msg.obj as GlobalSearchUserData
                    // Opens a chat with the row's user, passing user_id as a string and the
                    // userPic view found in this fragment's layout.
                    Navigation.getInstance().chat(activity, globalSearchUserData.user_id.toString(), 1, 0, 0, "", false,view?.findViewById(R.id.userPic))
                }
                Values.GlobalAuthButtonClick.OPEN_USER_INFO -> {
                    var globalSearchUserData = msg.obj as GlobalSearchUserData
                    // The request list has no department, email, mobile or location, so the
                    // details model gets blanks for those fields. requestedBy is set to the
                    // logged-in user, and the row's status and user id are copied across.
                    var requestItem = GlobalSearchUserModel()
                    requestItem.department=""
                    requestItem.designation=globalSearchUserData.designation
                    requestItem.unitName=globalSearchUserData.unit_name
                    requestItem.name=globalSearchUserData.name
                    requestItem.userAvatar=globalSearchUserData.user_avatar
                    requestItem.requestedBy = AppSocket.loginUserID
                    requestItem.email = ""
                    requestItem.mobile = ""
                    requestItem.isOrangeMember = 0
                    requestItem.location = ""
                    requestItem.requestStatus = globalSearchUserData.status
                    requestItem.userid = globalSearchUserData.user_id
                    Navigation.getInstance().openUserDetailsPage(activity, requestItem)
                }
            }
        }
    }

    /**
     * Creates a new fragment on each call. Nothing from the instance it is called on carries over.
     */
    fun getInstance():ReqSendFragment {
        return ReqSendFragment()
    }

    /**
     * Registered in HandlerHolder while the view exists. Each of the four event codes forwards the
     * JSON payload and the code itself to updateItem, and any other code is ignored.
     */
    private val uiHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT -> {
                    updateItem(msg.obj as JSONObject,Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT)
                }
                Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION -> {
                    updateItem(msg.obj as JSONObject,Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION)
                }
                Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION -> {
                    updateItem(msg.obj as JSONObject,Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION)
                }
                Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT -> {
                    updateItem(msg.obj as JSONObject,Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT)
                }
            }
        }
    }

     /**
      * Here status is the event code, not a request status. Removal events match rows by user_id,
      * while the other events match by data.id against the row's Id. Only the first matching row
      * is changed, because each loop breaks after a hit.
      */
     fun updateItem(jsonObject: JSONObject?,status:Int) {
        if(status==Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT) {
            if(reqSentUserList!=null && reqSentUserList.size>0) {
                var i=0
                while (i<reqSentUserList.size) {
                    // Example: an event with user_id 7 and rows whose user_ids are [3, 7, 7]. The
                    // row at index 1 is captured, and the post then finds it again by reference
                    // and removes it. The second row with user_id 7 stays.
                    if(reqSentUserList.get(i).user_id==jsonObject!!.optInt("user_id")) {
                        val removedItem=reqSentUserList.get(i)
                            Handler(Looper.getMainLooper()).post(Runnable {
                                val j=reqSentUserList.indexOf(removedItem)
                                if (j >= 0) {
                                    reqSentUserList.removeAt(j)
                                    if (authorizationAdapter != null) {
                                        authorizationAdapter.notifyItemRemoved(j)
                                    }
                                }
                            })

                        break
                    }
                    i++
                }

            }
        } else if (jsonObject!!.has("data") && jsonObject.optJSONObject("data")!=null) {
            var updated = false
            if(reqSentUserList!=null && reqSentUserList.size>0) {
                var i=0
                while (i<reqSentUserList.size) {

                    if(reqSentUserList.get(i).Id==jsonObject.optJSONObject("data")!!.optInt("id")) {
                        val globalSearchUserData = reqSentUserList.get(i)
                        // The status is written onto the shared row object right away.
                        // notifyItemChanged therefore redraws the row with the new value, and the
                        // row itself is passed as the payload.
                        globalSearchUserData!!.status = jsonObject.optJSONObject("data")!!.optInt("status")
                        // The index is looked up inside the runnable because the runnable runs
                        // later, after earlier removals may have shifted the rows.
                            Handler(Looper.getMainLooper()).post(Runnable {
                                val j=reqSentUserList.indexOf(globalSearchUserData)
                                if (j >= 0 && authorizationAdapter != null) {
                                    // A REVOKED status drops the row. Example: data {id: 12,
                                    // status: REVOKED} with the row whose Id is 12 at index 3
                                    // removes index 3 and redraws the list. Any other status only
                                    // refreshes that row.
                                    if(jsonObject.optJSONObject("data")!!.optInt("status")==Values.GlobalAuthorizationRequestStatus.REVOKED) {
                                        authorizationAdapter.notifyItemRemoved(j)
                                        reqSentUserList.removeAt(j)
                                        authorizationAdapter.notifyDataSetChanged()
                                    } else {
                                        reqSentUserList.set(j,reqSentUserList.get(j))
                                        authorizationAdapter.notifyItemChanged(j,reqSentUserList.get(j))
                                    }
                                }
                            })

                        updated = true
                        break
                    }
                    i++
                }

            }
            // A request that isn't in the list triggers a full reload, but only when the logged-in
            // user made it and the device is online. The list is cleared on the main thread before
            // the new fetch starts.
            if(!updated) {
                if (jsonObject.optJSONObject("data")!!.optString("requested_by")==AppSocket.loginUserID) {
                        Handler(Looper.getMainLooper()).post(Runnable {
                            if(Helper.getConnectivityStatus(activity)) {
                                if (reqSentUserList != null && reqSentUserList.size > 0) {
                                    reqSentUserList.clear()
                                }
                                if (authorizationAdapter != null) {
                                    authorizationAdapter.notifyDataSetChanged()
                                }
                                GlobalScope.launch {
                                    getTheReqSendUserList()
                                }
                            }
                        })
                }
            }
        }
        // This post runs after every runnable that updateItem posted above, so the empty-state
        // check sees the list after removals or a clear. During a reload, the no-data view shows
        // until the new rows arrive.
        Handler(Looper.getMainLooper()).post(Runnable {
            if(reqSentUserList!=null && reqSentUserList.size==0) {
                getView()!!.findViewById<RelativeLayout>(R.id.rlNoData).setVisibility(View.VISIBLE)
                getView()!!.findViewById<ImageView>(R.id.fabsearchChat)!!.setVisibility(View.GONE)
            } else {
                getView()!!.findViewById<RelativeLayout>(R.id.rlNoData).setVisibility(View.GONE)
                getView()!!.findViewById<ImageView>(R.id.fabsearchChat)!!.setVisibility(View.VISIBLE)
            }
        })
    }
}
