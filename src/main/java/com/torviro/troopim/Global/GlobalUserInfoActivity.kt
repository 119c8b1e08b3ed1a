/*
 * Shows a user found by global search and lets the current user send a reason when requesting
 * authorization for that user. onCreate applies the saved theme, registers a handler in
 * HandlerHolder, reads the user model from the intent and fills the views; onDestroy unregisters
 * the handler. submit posts the reason and user id on a background thread, and
 * callApiToRequestAuth handles the reply by switching to the UI thread for navigation and toasts.
 */
package com.torviro.troopim.Global

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.torviro.troopim.CustomView.PoppinsLightItalicTextView
import com.torviro.troopim.CustomView.PoppinsMediumTextView
import com.torviro.troopim.CustomView.PoppinsRegularEditText
import com.torviro.troopim.Global.Model.GlobalSearchUserModel
import com.torviro.troopim.HandlerHolder
import com.torviro.troopim.Helper.GlideRoundImageTransform
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.Navigation
import com.torviro.troopim.Helper.ToastUtil
import com.torviro.troopim.R
import com.torviro.troopim.activity.chat.AppBaseCompactActivity
import com.torviro.troopim.apiHelper.Api
import com.torviro.troopim.apiHelper.ApiHelper
import com.torviro.troopim.socket.AppSocket
import org.json.JSONObject

class GlobalUserInfoActivity : AppBaseCompactActivity() {
    /**
     * This default is replaced in getBundleData before initview reads any field.
     */
    var globalSearchUserModel: GlobalSearchUserModel = GlobalSearchUserModel()
    private val uiHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The when has no branches, so every message posted to this handler is ignored after
            // base handling.
            when (msg.what) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so the inflated views pick up its
        // attributes; a stored 1 means dark, and any other value, including a missing key (0),
        // means light.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.global_user_info_layout)
        // setDefaultNightMode is process-wide, so it also affects other activities, not just this
        // one.
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // This is a static slot other code can post to while the screen lives; onDestroy nulls it
        // so the slot never keeps a destroyed activity's handler.
        HandlerHolder.gUserDetaisInfo = uiHandler
        // getBundleData must run before initview, because initview reads the model it loads.
        getBundleData()
        initview()
    }

    override fun onDestroy() {
        HandlerHolder.gUserDetaisInfo = null
        super.onDestroy()
    }

    private fun initview() {
        findViewById<ImageButton>(R.id.actionBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<PoppinsMediumTextView>(R.id.actionLable).text = getString(R.string.Info)
        // A null, blank or literal "null" avatar falls back to initials from the name; for
        // example, " null " trims to "null" and shows initials.
        if (globalSearchUserModel.userAvatar != null) {
            if (globalSearchUserModel.userAvatar!!.trim().isNotEmpty()) {
                if (globalSearchUserModel.userAvatar!!.trim() != "null") {
                    findViewById<PoppinsMediumTextView>(R.id.no_user_pic).visibility = View.GONE
                    findViewById<ImageView>(R.id.userPic).visibility = View.VISIBLE
                    val path = Helper.getInstance()
                        .getAttachmentPath(this, globalSearchUserModel.userAvatar)
                    // The same fallback drawable is shown while loading and on failure, and
                    // DiskCacheStrategy.ALL caches both the original and the transformed image.
                    Glide.with(this).load(path).error(ContextCompat.getDrawable(this, R.drawable.ic_no_user_pic))
                        .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_no_user_pic))
                        .transform(GlideRoundImageTransform(this)).dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(findViewById<ImageView>(R.id.userPic))
                } else {
                    findViewById<PoppinsMediumTextView>(R.id.no_user_pic).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.userPic).visibility = View.GONE
                    findViewById<PoppinsMediumTextView>(R.id.no_user_pic).text =
                        Helper.getInstance()
                            .getTheFirstCharFromEachWord(globalSearchUserModel.name)
                }
            } else {
                findViewById<PoppinsMediumTextView>(R.id.no_user_pic).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.userPic).visibility = View.GONE
                findViewById<PoppinsMediumTextView>(R.id.no_user_pic).text =
                    Helper.getInstance().getTheFirstCharFromEachWord(globalSearchUserModel.name)
            }
        } else {
            findViewById<PoppinsMediumTextView>(R.id.no_user_pic).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.userPic).visibility = View.GONE
            findViewById<PoppinsMediumTextView>(R.id.no_user_pic).text = Helper.getInstance()
                .getTheFirstCharFromEachWord(globalSearchUserModel.name)
        }

        // Department gets the same three checks: null, "" or "null" each show "N/A", while "Sales"
        // is shown unchanged.
        if (globalSearchUserModel.department != null) {
            if (globalSearchUserModel.department!!.trim().isNotEmpty()) {
                if (globalSearchUserModel.department!!.trim() != "null") {
                    findViewById<PoppinsLightItalicTextView>(R.id.tvDepartmentName).text =
                        globalSearchUserModel.department
                } else {
                    findViewById<PoppinsLightItalicTextView>(R.id.tvDepartmentName).text = "N/A"
                }
            } else {
                findViewById<PoppinsLightItalicTextView>(R.id.tvDepartmentName).text = "N/A"
            }
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvDepartmentName).text = "N/A"
        }

        if (globalSearchUserModel.designation != null) {
            if (globalSearchUserModel.designation!!.trim().isNotEmpty()) {
                if (globalSearchUserModel.designation!!.trim() != "null") {
                    findViewById<PoppinsLightItalicTextView>(R.id.tvDesignationName).text =
                        globalSearchUserModel.designation
                } else {
                    findViewById<PoppinsLightItalicTextView>(R.id.tvDesignationName).text = "N/A"
                }
            } else {
                findViewById<PoppinsLightItalicTextView>(R.id.tvDesignationName).text = "N/A"
            }
        } else {
            findViewById<PoppinsLightItalicTextView>(R.id.tvDesignationName).text = "N/A"
        }

        // The name is shown as is, without the null or "null" checks used above.
        findViewById<PoppinsMediumTextView>(R.id.tvUserName).text = globalSearchUserModel.name
    }

    private fun getBundleData() {
        // If the "model" extra is missing or of another type, this cast throws and onCreate fails.
        globalSearchUserModel = intent.getSerializableExtra("model") as GlobalSearchUserModel
    }

    fun submit(view: View) {
        // When offline, only a toast is shown; no progress dialog opens and no thread starts.
        if (Helper.getConnectivityStatus(this)) {
            Helper.getInstance().openProgressWithoutText(this)
            // The request is blocking network I/O, so it runs off the main thread.
            Thread {
                val jsonObject = JSONObject();
                jsonObject.put("reason", findViewById<PoppinsRegularEditText>(R.id.etReason).text.toString())
                jsonObject.put("user_id", globalSearchUserModel.userid)
                val response =
                    ApiHelper.getInstance()
                        .requestServer(this, jsonObject, Api.ApiGetRequestUserAuthorization())
                // This runs on the worker thread, which is why the handler below routes UI work
                // through runOnUiThread.
                callApiToRequestAuth(response)
            }.start()
        } else showToast(getString(R.string.Check_network_connection))
    }

    private fun callApiToRequestAuth(response: JSONObject?) {
        // There are three outcomes: null gives a generic error, success true opens the global
        // screen, and anything else toasts the server's message; optBoolean treats a missing
        // "success" as false, and optString gives "" for a missing message.
        if (response != null) {
            if (response.optBoolean("success")) {
                runOnUiThread {
                    Navigation.getInstance().openGlobal(this)
                }

            } else {
                showToast(response.optString("message"))
            }
        } else {
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later))
        }
        // The progress dialog is closed after every outcome, including failures.
        Helper.getInstance().closeProgressWithoutText(this)
    }

    private fun showToast(message: String) {
        // Wrapping in runOnUiThread lets this be called from the worker thread.
        runOnUiThread {
            ToastUtil.getInstance().showToast(this, message)
        }
    }

    /**
     * Cancelling sends nothing and simply goes back, the same as the action-bar back button.
     */
    fun cancelRequest(view: View) {
        onBackPressed()
    }


}
