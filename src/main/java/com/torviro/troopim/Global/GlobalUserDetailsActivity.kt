/*
 * Shows one user's profile fields, taken from the model passed in the launching intent, and
 * manages the buttons for an authorization request between that user and the logged-in user.
 * onCreate applies the saved theme, registers uiHandler in HandlerHolder, reads the intent and
 * fills the views, ending in bottomVewUpdates. Incoming authorization events reach uiHandler, and
 * updateTheBottomViews applies any event that matches this screen's request or user to the model,
 * then redraws the buttons. The accept, reject, ignore and revoke handlers post the new status to
 * the server on a background thread through updateTheAuthStatus, and report only missing
 * responses.
 */
package com.torviro.troopim.Global

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.torviro.troopim.CustomView.PoppinsLightItalicTextView
import com.torviro.troopim.CustomView.PoppinsMediumTextView
import com.torviro.troopim.CustomView.PoppinsRegularTextView
import com.torviro.troopim.Global.Model.GlobalSearchUserModel
import com.torviro.troopim.HandlerHolder
import com.torviro.troopim.Helper.GlideRoundImageTransform
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.Navigation
import com.torviro.troopim.Helper.ToastUtil
import com.torviro.troopim.Helper.Values
import com.torviro.troopim.R
import com.torviro.troopim.activity.chat.AppBaseCompactActivity
import com.torviro.troopim.apiHelper.Api
import com.torviro.troopim.apiHelper.ApiHelper
import com.torviro.troopim.socket.AppSocket
import org.json.JSONObject

class GlobalUserDetailsActivity : AppBaseCompactActivity() {

    /**
     * Starts as an empty model and is replaced by the intent's model in getBundleData, before
     * initview reads any of its fields.
     */
    var globalSearchUserModel = GlobalSearchUserModel()
    /**
     * True when the request was made by someone other than the logged-in user; this chooses
     * between the receiver's and the sender's button sets for the rejected and pending statuses.
     */
    var isReceivedRequest = false

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs on the UI thread and may touch views directly.
     */
    private val uiHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // All four unit authorization events are handled the same way, and msg.obj must be a
            // JSONObject or the cast throws; any other message code is ignored.
            when (msg.what) {
                Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT -> {
                    updateTheBottomViews(msg.obj as JSONObject)
                }

                Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT -> {
                    updateTheBottomViews(msg.obj as JSONObject)
                }

                Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION -> {
                    updateTheBottomViews(msg.obj as JSONObject)
                }

                Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION -> {
                    updateTheBottomViews(msg.obj as JSONObject)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the layout is inflated with the dark
        // or light style; a stored value of 1 selects dark and anything else, including a missing
        // key (default 0), selects light.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.global_user_layout)
        // This sets the night mode for the whole app through AppCompatDelegate, not only for this
        // screen, using the same preference value as the theme above.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Publishes this screen's handler so that event messages can be delivered to it; onDestroy
        // sets the holder back to null.
        HandlerHolder.gUserDetais = uiHandler

        // getBundleData must run first, because initview and bottomVewUpdates read
        // globalSearchUserModel and isReceivedRequest.
        getBundleData()
        initview()
    }

    override fun onDestroy() {
        // Clearing the holder before teardown stops messages from being posted to a destroyed
        // screen's views.
        HandlerHolder.gUserDetais = null
        super.onDestroy()
    }

    /**
     * Applies an event only when its "data" object refers to this screen: data.id equal to
     * requestID is checked first, and data.user_id equal to userid is the fallback. A payload with
     * neither match leaves the model and views unchanged.
     */
    private fun updateTheBottomViews(jsonObject: JSONObject) {
        if (jsonObject.has("data")) {
            // optInt returns 0 for a missing key, so a payload without "id" matches a model whose
            // requestID is 0. Example: data {id: 12, status: 1} with requestID 12 sets
            // requestStatus to 1 and redraws the approved buttons.
            if (jsonObject.optJSONObject("data").optInt("id") == globalSearchUserModel.requestID) {
                globalSearchUserModel.requestStatus =
                    jsonObject.optJSONObject("data").optInt("status")
                globalSearchUserModel.requestedBy =
                    jsonObject.optJSONObject("data").optString("requested_by")
                // The sender is re-read from every matching event, so the received or sent layout
                // can change when the other side makes a new request.
                isReceivedRequest =
                    globalSearchUserModel.requestedBy != AppSocket.loginUserID

                bottomVewUpdates()
            } else if (jsonObject.optJSONObject("data").optInt("user_id") == globalSearchUserModel.userid) {
                globalSearchUserModel.requestStatus =
                    jsonObject.optJSONObject("data").optInt("status")
                globalSearchUserModel.requestedBy =
                    jsonObject.optJSONObject("data").optString("requested_by")
                isReceivedRequest =
                    globalSearchUserModel.requestedBy != AppSocket.loginUserID

                bottomVewUpdates()
            }
        }

    }

    /**
     * Fills the header, profile text fields and avatar from the model, then draws the initial
     * request buttons; it expects setContentView and getBundleData to have run.
     */
    private fun initview() {

        findViewById<ImageButton>(R.id.actionBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<PoppinsMediumTextView>(R.id.actionLable).setText(getString(R.string.Info))

        findViewById<PoppinsMediumTextView>(R.id.tvUserName).setText(globalSearchUserModel.name)

        // Each text field shows "N/A" when its value is null, blank after trimming, or the literal
        // text "null"; for example "  null " and "   " both show N/A, while " Ops " is shown as
        // given.
        if (globalSearchUserModel.unitName != null && globalSearchUserModel.unitName.trim()
                .isNotEmpty() && globalSearchUserModel.unitName.trim() != "null"
        ) {
            findViewById<PoppinsLightItalicTextView>(R.id.tvUnitName).setText(globalSearchUserModel.unitName)
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvUnitName).setText("N/A")
        }

        if (globalSearchUserModel.location != null && globalSearchUserModel.location.trim()
                .isNotEmpty() && globalSearchUserModel.location.trim() != "null"
        ) {
            findViewById<PoppinsLightItalicTextView>(R.id.tvLocation).setText(globalSearchUserModel.location)
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvLocation).setText("N/A")
        }

        if (globalSearchUserModel.department != null && globalSearchUserModel.department.trim()
                .isNotEmpty() && globalSearchUserModel.department.trim() != "null"
        ) {
            findViewById<PoppinsLightItalicTextView>(R.id.tvDepartment).setText(globalSearchUserModel.department)
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvDepartment).setText("N/A")
        }

        if (globalSearchUserModel.designation != null && globalSearchUserModel.designation.trim()
                .isNotEmpty() && globalSearchUserModel.designation.trim() != "null"
        ) {
            findViewById<PoppinsLightItalicTextView>(R.id.tvDesignation).setText(globalSearchUserModel.designation)
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvDesignation).setText("N/A")
        }

        if (globalSearchUserModel.mobile != null && globalSearchUserModel.mobile.trim()
                .isNotEmpty() && globalSearchUserModel.mobile.trim() != "null"
        ) {
            findViewById<PoppinsLightItalicTextView>(R.id.tvPhoneNumber).setText(globalSearchUserModel.mobile)
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvPhoneNumber).setText("N/A")
        }

        if (globalSearchUserModel.email != null && globalSearchUserModel.email.trim()
                .isNotEmpty() && globalSearchUserModel.email.trim() != "null"
        ) {
            findViewById<PoppinsLightItalicTextView>(R.id.tvEmail).setText(globalSearchUserModel.email)
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvEmail).setText("N/A")
        }

        // empId and reason are nullable properties, so the !! is needed after the null check for
        // the trim calls to compile.
        if (globalSearchUserModel.empId != null && globalSearchUserModel.empId!!.trim()
                .isNotEmpty() && globalSearchUserModel.empId!!.trim() != "null"
        ) {
            findViewById<PoppinsLightItalicTextView>(R.id.tvEmpId).setText(globalSearchUserModel.empId)
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvEmpId).setText("N/A")
        }

        if (globalSearchUserModel.reason != null && globalSearchUserModel.reason!!.trim()
                .isNotEmpty() && globalSearchUserModel.reason!!.trim() != "null"
        ) {
            findViewById<PoppinsLightItalicTextView>(R.id.tvReason).setText(globalSearchUserModel.reason)
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvReason).setText("N/A")
        }


        // An avatar value that is null, blank, or the text "null" falls back to the initials view;
        // only other values are loaded as an image.
        val userAvatar = globalSearchUserModel.userAvatar
        if (userAvatar != null && userAvatar.trim().isNotEmpty()) {
            if (!userAvatar.trim().equals("null")) {
                findViewById<PoppinsMediumTextView>(R.id.no_user_pic).visibility = View.GONE
                findViewById<ImageView>(R.id.userPic).visibility = View.VISIBLE
                // The stored avatar value is turned into a loadable path by the helper before it
                // is passed to Glide.
                val path = Helper.getInstance()
                    .getAttachmentPath(this@GlobalUserDetailsActivity, globalSearchUserModel.userAvatar)
                // The same no-picture drawable serves as placeholder and error image, so a failed
                // load still shows a picture. The round transform shapes the result, and
                // DiskCacheStrategy.ALL caches both the original and the transformed image.
                Glide.with(this@GlobalUserDetailsActivity)
                    .load(path)
                    .error(
                        ContextCompat.getDrawable(
                            this@GlobalUserDetailsActivity,
                            R.drawable.ic_no_user_pic
                        )
                    )
                    .placeholder(
                        ContextCompat.getDrawable(
                            this@GlobalUserDetailsActivity,
                            R.drawable.ic_no_user_pic
                        )
                    )
                    .transform(GlideRoundImageTransform(this@GlobalUserDetailsActivity))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(findViewById<ImageView>(R.id.userPic))
            } else {
                // This branch has the same result as the outer else below; the two are kept
                // separate only by the extra "null" text check.
                findViewById<PoppinsMediumTextView>(R.id.no_user_pic).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.userPic).visibility = View.GONE
                findViewById<PoppinsMediumTextView>(R.id.no_user_pic).text =
                    Helper.getInstance().getTheFirstCharFromEachWord(globalSearchUserModel.name)
            }
        } else {
            findViewById<PoppinsMediumTextView>(R.id.no_user_pic).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.userPic).visibility = View.GONE
            findViewById<PoppinsMediumTextView>(R.id.no_user_pic).text =
                Helper.getInstance().getTheFirstCharFromEachWord(globalSearchUserModel.name)
        }

        // Draws the buttons for the status the model arrived with; later changes come through
        // updateTheBottomViews.
        bottomVewUpdates()
    }

    // Request status: 0 rejected, 1 accepted, 2 pending, 3 ignored, 4 revoked
    private fun bottomVewUpdates() {
        // Each branch sets the visibility of all ten views (status label, status row and eight
        // buttons), so a redraw after an event leaves no button over from the previous status. A
        // status value outside the five constants changes nothing.
        when (globalSearchUserModel.requestStatus) {
            Values.GlobalAuthorizationRequestStatus.REJECTED -> {
                // For a received rejected request, the red label is shown with only Revoke; the
                // sender instead gets the red label with only Cancel.
                if (isReceivedRequest) {
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).visibility =
                        View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).setText(
                        getString(R.string.Rejected)
                    )
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).setTextColor(
                        ContextCompat.getColor(
                            this@GlobalUserDetailsActivity,
                            R.color.rejected_text_color
                        )
                    )
                    findViewById<LinearLayout>(R.id.llRequestStaus).visibility = View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvReject).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvIgnored).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvAccept).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvCancelRequest).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvRevoke).visibility = View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvChat).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvCancel).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvRequestAuthorization).visibility =
                        View.GONE
                } else {
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).visibility =
                        View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).setText(
                        getString(R.string.Rejected)
                    )
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).setTextColor(
                        ContextCompat.getColor(
                            this@GlobalUserDetailsActivity,
                            R.color.rejected_text_color
                        )
                    )
                    findViewById<LinearLayout>(R.id.llRequestStaus).visibility = View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvReject).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvIgnored).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvAccept).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvCancelRequest).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvRevoke).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvChat).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvCancel).visibility = View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvRequestAuthorization).visibility =
                        View.GONE
                }
            }

            // Approved looks the same for both sides: no status label, with Revoke and Chat as the
            // only buttons.
            Values.GlobalAuthorizationRequestStatus.APPROVED -> {
                findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llRequestStaus).visibility = View.VISIBLE
                findViewById<PoppinsRegularTextView>(R.id.tvCancel).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvRequestAuthorization).visibility =
                    View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvReject).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvIgnored).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvAccept).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvCancelRequest).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvRevoke).visibility = View.VISIBLE
                findViewById<PoppinsRegularTextView>(R.id.tvChat).visibility = View.VISIBLE
            }

            // For a pending request, the receiver gets Reject and Accept and the sender gets only
            // Cancel Request; both show the pending-coloured label.
            Values.GlobalAuthorizationRequestStatus.PENDING -> {
                if (isReceivedRequest) {
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).visibility =
                        View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).setText(
                        getString(R.string.Pending)
                    )
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).setTextColor(
                        ContextCompat.getColor(
                            this@GlobalUserDetailsActivity,
                            R.color.pending_text_color
                        )
                    )
                    findViewById<LinearLayout>(R.id.llRequestStaus).visibility = View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvCancel).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvRequestAuthorization).visibility =
                        View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvReject).visibility = View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvIgnored).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvAccept).visibility = View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvCancelRequest).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvRevoke).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvChat).visibility = View.GONE
                } else {
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).visibility =
                        View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).setText(
                        getString(R.string.Pending)
                    )
                    findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).setTextColor(
                        ContextCompat.getColor(
                            this@GlobalUserDetailsActivity,
                            R.color.pending_text_color
                        )
                    )
                    findViewById<LinearLayout>(R.id.llRequestStaus).visibility = View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvCancel).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvRequestAuthorization).visibility =
                        View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvReject).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvIgnored).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvAccept).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvCancelRequest).visibility =
                        View.VISIBLE
                    findViewById<PoppinsRegularTextView>(R.id.tvRevoke).visibility = View.GONE
                    findViewById<PoppinsRegularTextView>(R.id.tvChat).visibility = View.GONE
                }
            }

            // Ignored hides the label and leaves only Reject, whichever side sent the request.
            Values.GlobalAuthorizationRequestStatus.IGNORED -> {
                findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llRequestStaus).visibility = View.VISIBLE
                findViewById<PoppinsRegularTextView>(R.id.tvCancel).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvRequestAuthorization).visibility =
                    View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvReject).visibility = View.VISIBLE
                findViewById<PoppinsRegularTextView>(R.id.tvIgnored).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvAccept).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvCancelRequest).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvRevoke).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvChat).visibility = View.GONE
            }

            // Revoked is the only status that hides the whole request row and instead shows Cancel
            // and Request Authorization, so a new request can be started.
            Values.GlobalAuthorizationRequestStatus.REVOKED -> {
                findViewById<PoppinsRegularTextView>(R.id.tvReuestStatus).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llRequestStaus).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvCancel).visibility = View.VISIBLE
                findViewById<PoppinsRegularTextView>(R.id.tvRequestAuthorization).visibility =
                    View.VISIBLE
                findViewById<PoppinsRegularTextView>(R.id.tvReject).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvIgnored).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvAccept).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvCancelRequest).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvRevoke).visibility = View.GONE
                findViewById<PoppinsRegularTextView>(R.id.tvChat).visibility = View.GONE
            }
        }
    }

    private fun getBundleData() {
        // getSerializableExtra returns null when the "model" extra is absent, and the cast to a
        // non-null type then throws, so this screen must always be started with that extra.
        globalSearchUserModel = intent.getSerializableExtra("model") as GlobalSearchUserModel
        // isReceivedRequest keeps its default false when the logged-in user made the request;
        // later events reassign it in both directions.
        if (globalSearchUserModel.requestedBy != AppSocket.loginUserID) {
            isReceivedRequest = true
        }
    }


    /**
     * These public handlers take one View parameter, the shape used for click handlers. This one
     * opens the request form with the current model.
     */
    fun requestAuthorization(view: View) {
        Navigation.getInstance().openRequestUserInfo(this, globalSearchUserModel)
    }

    fun cancelRequest(view: View) {
        onBackPressed()
    }

    /**
     * Opens a chat with this user by passing the user id as a string and the avatar view; the
     * other arguments are fixed values.
     */
    fun openChat(view: View) {
        Navigation.getInstance().chat(
            this,
            globalSearchUserModel.userid.toString(),
            1,
            0,
            0,
            "",
            false,
            findViewById(R.id.userPic)
        )
    }

    /**
     * Each action handler sends the current requestID with one status constant and does not change
     * the model itself. The buttons change only when a matching event reaches
     * updateTheBottomViews.
     */
    fun revokeRequest(view: View) {
        updateTheAuthStatus(globalSearchUserModel.requestID, Values.GlobalAuthorizationRequestStatus.REVOKED)
    }

    fun acceptRequest(view: View) {
        updateTheAuthStatus(globalSearchUserModel.requestID, Values.GlobalAuthorizationRequestStatus.APPROVED)
    }

    fun ignoreRequest(view: View) {
        updateTheAuthStatus(globalSearchUserModel.requestID, Values.GlobalAuthorizationRequestStatus.IGNORED)
    }

    fun rejecteRequest(view: View) {
        updateTheAuthStatus(globalSearchUserModel.requestID, Values.GlobalAuthorizationRequestStatus.REJECTED)
    }

    /**
     * Without connectivity, no thread starts and only a toast is shown. Otherwise the request runs
     * off the UI thread, because requestServer is called directly and returns its result
     * synchronously.
     */
    private fun updateTheAuthStatus(requestID: Int, status: Int) {
        if (Helper.getConnectivityStatus(this@GlobalUserDetailsActivity)) {
            Thread {
                val body = JSONObject()
                val url =
                    if (status != Values.GlobalAuthorizationRequestStatus.REVOKED) {
                        body.put("status", status)
                        Api.ApiGetUpadateUserRequestAutorization()
                    } else {
                        Api.ApiGetRevokeUserRequestAutorization()
                    }
                body.put("id", requestID)
                val responce = ApiHelper.getInstance()
                    .requestServer(this@GlobalUserDetailsActivity, body, url)
                // This runs on the worker thread, so any UI work that follows must go through
                // showToast, which posts to the UI thread.
                responceForUpdateStatus(responce, status)
            }.start()
        } else {
            showToast(getString(R.string.Check_network_connection))
        }
    }

    private fun showToast(message: String) {
        // runOnUiThread is needed because this is called from the request thread; when called from
        // the UI thread, it runs the toast at once.
        runOnUiThread {
            ToastUtil.getInstance().showToast(this@GlobalUserDetailsActivity, message)
        }
    }

    private fun responceForUpdateStatus(jsonObject: JSONObject?, status: Int) {
        // A null response is the only case that shows an error toast; a response that is present
        // is checked only for "success" and leaves the screen unchanged.
        if (jsonObject != null) {
            if (jsonObject.optBoolean("success")) {

            }
        } else {
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later))
        }
    }

    fun showInfo(view: View) {
        openTheInfoDialog()
    }

    private fun openTheInfoDialog() {
        val dialog =
            Dialog(this@GlobalUserDetailsActivity, R.style.common_dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogView = LayoutInflater.from(this@GlobalUserDetailsActivity)
            .inflate(R.layout.auth_info_dialog_layout, null)
        dialog.setContentView(dialogView)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The dialog width is a fraction of the screen width: 70% on a large screen and 85%
        // otherwise. For example, 1080 px gives 756 or 918 px.
        val width: Int = if (Helper.getInstance().getTheLageScreen(this@GlobalUserDetailsActivity)) {
            (displayMetrics.widthPixels * 0.70).toInt()
        } else {
            (displayMetrics.widthPixels * 0.85).toInt()
        }
        dialog.window!!.attributes.width = width
        // The transparent window background lets only the inflated layout's own background show,
        // without the default dialog frame colour behind it.
        dialog.window!!.setBackgroundDrawableResource(
            android.R.color.transparent
        )

        dialog.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
