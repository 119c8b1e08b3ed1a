/*
 * Runs the multi-factor check the app shows before it continues. It reads a permission JSON from
 * the launching intent and picks a mode from the user type value in it. The user then types a
 * four- or six-digit PIN into separate boxes, or a password into one field. VerifyPin builds the
 * request and a worker thread sends it through ApiHelper. getResponce then saves the PIN, marks
 * the screen verified, and navigates home, restores data or just finishes. A forgot-PIN toggle
 * switches VerifyPin into a reset request, and onDestroy clears preferences and the database when
 * the screen closes unverified, unless moveToHome or restoreStatus prevents it.
 */
package com.torviro.troopim.activity.chat.recent

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Paint
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import com.torviro.troopim.CustomView.PoppinsMediumEditText
import com.torviro.troopim.CustomView.PoppinsMediumTextView
import com.torviro.troopim.CustomView.PoppinsRegularEditText
import com.torviro.troopim.CustomView.PoppinsRegularTextView
import com.torviro.troopim.HandlerHolder
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.Navigation
import com.torviro.troopim.Helper.ToastUtil
import com.torviro.troopim.Helper.Values
import com.torviro.troopim.R
import com.torviro.troopim.apiHelper.Api
import com.torviro.troopim.apiHelper.ApiHelper
import com.torviro.troopim.database.BaseTable
import com.torviro.troopim.dialog.FingerprintAuthenticationFragment
import com.torviro.troopim.socket.AppSocket
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The activity is itself the TextWatcher and View.OnKeyListener, so one instance is registered on
 * all six digit boxes. afterTextChanged moves focus forward after a digit is typed, and onKey
 * clears a box and steps back when delete is pressed.
 */
class MFAActivity : AppCompatActivity(), TextWatcher, View.OnKeyListener {

    /**
     * Set by clerTheViewsPinReset. While it is true, the next VerifyPin press sends a reset
     * request with the password and new PIN instead of verifying or saving a PIN.
     */
    var isForgotPinClicked = false
    /**
     * Tells whether a PIN already exists, taken from the payload, the MFA_PIN_SET preference or
     * the server. It picks between the verify and save endpoints and between the Verify PIN and
     * Set PIN labels.
     */
    var is_user_pin_set = false

    /**
     * The fingerprint dialog returned by Navigation.showFingerPrintScreen. loackListner dismisses
     * it when it receives message 1.
     */
    var setFingerLockFragment: FingerprintAuthenticationFragment? = null
    /**
     * Becomes true only after a successful server reply in getResponce or a matching offline PIN
     * in VerifyPin. It gates the back key and stops the data wipe in onDestroy.
     */
    var verified = false
    /**
     * Holds the elapsedRealtime of the last accepted resend in forgotPin. Because it starts at 0,
     * the first press passes unless the device booted less than 30 seconds ago.
     */
    var mLastClickTime: Long = 0
    /**
     * The permission payload from the intent. initViews reads the user type from its mfa child or
     * from the object itself, depending on backpress.
     */
    var jsonObject = JSONObject()
    /**
     * initViews hides the fifth and sixth boxes only when this is 4. VerifyPin and
     * validatePinResetCondition require those boxes to be filled only when it is 6.
     */
    var pin_digits = 4
    /**
     * Token from the send-PIN and resend replies. It is attached to verify requests and resend
     * requests for the types that use it.
     */
    var mfaAccessToken = ""
    /**
     * Type value from the payload, and it drives all branching. 3 shows the password field, 2 and
     * 4 request a code from the server when the screen opens, 7 with a set PIN checks for
     * fingerprint, and 1 hides the note and handles Forgot PIN locally.
     */
    var pintype = 1
    /**
     * Read from the intent and false when absent. After success with backpress false, true
     * navigates home and false restores data. When true, it also stops onDestroy from wiping data.
     */
    var moveToHome = true
    /**
     * Read from the intent and false when absent. When false, the payload nests its settings under
     * mfa, back is ignored, and success navigates onward. When true, the payload is read directly,
     * back closes the screen once verified, and success simply finishes.
     */
    var backpress = true
    /**
     * Copied from the type object. It is echoed unchanged in every verify, save and authenticate
     * request.
     */
    var pin_validation = 1


    /**
     * The theme is set before setContentView so the layout inflates with the chosen style. The
     * same theme preference later sets the app-wide night mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1)
            setTheme(R.style.DarkTheme)
        else
            setTheme(R.style.LightTheme)

        setContentView(R.layout.mfa_layout)

        // The screen closes when the socket layer reports no mobile MFA session. finish only
        // schedules the close, so the setup below still runs in this call.
        if (!AppSocket.USER_MFA_SESSION_MOBILE)
            finish()


        // Order matters here. getBundleData fills jsonObject, moveToHome and backpress, and
        // initViews reads all three.
        getBundleData()
        initViews()

        if (AppSocket.sharedPreferences.getInt("theme", 0) == 1)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);


        // Publishes uiHandler so other code can post message 3 to recheck the PIN status.
        // onDestroy removes it only if the holder still points at this instance.
        HandlerHolder.mfaHandler = uiHandler


    }

    /**
     * A missing permission extra closes the screen. Both boolean extras default to false when
     * absent, which selects the nested mfa layout of the payload in initViews.
     */
    private fun getBundleData() {
        if (intent.getStringExtra("permission") != null) {
            jsonObject = Helper.stringToJsonObject(intent.getStringExtra("permission"))
            moveToHome = intent.getBooleanExtra("moveToHome", false)
            backpress = intent.getBooleanExtra("backpress", false)
        } else
            finish()
    }

    /**
     * Derives pintype, pin_validation and pin_digits from the payload, then sets visibility,
     * labels, focus and listeners for that type. For pintype 3 it hides the PIN row and Show link,
     * shows the password box, and labels the button Verify Password. For pintype 1 with no PIN
     * set, it labels the button Set PIN and hides Forgot PIN.
     */
    private fun initViews() {

        if (jsonObject != null) {
            var mfaObj = JSONObject()
            // With backpress false, the type sits under an mfa child that must exist, or the
            // non-null assertion throws. With backpress true, the payload itself holds the user
            // object.
            if(!backpress)
            {
                mfaObj = jsonObject.optJSONObject("mfa")!!
            }
            else{
                mfaObj = jsonObject
            }
            val userPermission = mfaObj.optJSONObject("user")
            val type = userPermission.optJSONObject("type")!!
            pintype = type.optInt("value")
            pin_validation = type.optInt("pin_validation")
            pin_digits = type.optInt("pin_digits")
            // A flag in the payload wins. Otherwise the cached MFA_PIN_SET preference is used, and
            // when that says no PIN exists and the device is online, the server is asked in the
            // background.
            if (jsonObject.has("is_user_pin_set")) {
                is_user_pin_set = jsonObject.optBoolean("is_user_pin_set")
            } else {
                is_user_pin_set = AppSocket.sharedPreferences.getBoolean("MFA_PIN_SET", false)

                if(!is_user_pin_set ) {
                    if (Helper.getConnectivityStatus(applicationContext)) {
                        // The blocking request runs on a plain thread. checkPinSetApi switches
                        // back to the UI thread before it changes the field or any views.
                        Thread {
                            val jsonObject1 = JSONObject()
                            jsonObject1.put("type", "user")
                            checkPinSetApi(
                                ApiHelper.getInstance().requestServer(
                                    applicationContext, jsonObject1, Api.ApiIsMFASet()
                                )
                            )
                        }.start()

                    } else {

                        showToast(getString(R.string.Check_network_connection))
                    }
                }
            }
        }


        // Type 3 shows only the password layout. Every other type shows the PIN boxes and the
        // Show/Hide link, which is underlined by adding the underline paint flag.
        val llpinView: LinearLayout = findViewById(R.id.llpinView)
        llpinView.visibility = if (pintype == 3) View.GONE else View.VISIBLE
        val tvShowOrHide: PoppinsMediumTextView = findViewById(R.id.tvShowOrHide)
        tvShowOrHide.visibility = if (pintype == 3) View.GONE else View.VISIBLE
        tvShowOrHide.paintFlags = tvShowOrHide.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val rlPasswordView: RelativeLayout = findViewById(R.id.rlPasswordView)
        rlPasswordView.visibility = if (pintype == 3) View.VISIBLE else View.GONE


        // Fingerprint is considered only for type 7 once a PIN exists. checkFingerPrint decides
        // whether the fingerprint link becomes visible.
        if (pintype == 7 && is_user_pin_set) {

            checkFingerPrint()


        }

        if (pintype == 3) {
            val tvVerifyButton: PoppinsRegularTextView = findViewById(R.id.tvVerifyButton)
            tvVerifyButton.text = getString(R.string.Verify_Password)
            findViewById<PoppinsMediumEditText>(R.id.password).requestFocus()
        } else {
            val tvVerifyButton: PoppinsRegularTextView = findViewById(R.id.tvVerifyButton)
            // Set PIN appears only when no PIN exists and the type is not 2 or 4. For those two
            // types, VerifyPin always chooses the verify endpoint.
            tvVerifyButton.text = if (!is_user_pin_set && pintype != 4 && pintype != 2)
                getString(R.string.Set_PIN) else getString(R.string.Verify_PIN)
        }

        if (pintype == 3) {
            findViewById<PoppinsRegularTextView>(R.id.tvForgotPIN).visibility = View.GONE
            findViewById<PoppinsMediumEditText>(R.id.password).requestFocus()
        } else {
            // Forgot PIN is shown when a PIN exists to recover, or when the type is 2 or 4 and
            // there is a code to resend.
            val tvForgotPIN: PoppinsRegularTextView = findViewById(R.id.tvForgotPIN)
            tvForgotPIN.visibility =
                if (is_user_pin_set || pintype == 4 || pintype == 2) View.VISIBLE else View.GONE
        }


        // Relies on the visibility set just above. The link reads Resend Email for type 2 and
        // Resend SMS for type 4, and other types keep the layout's text.
        if (findViewById<PoppinsRegularTextView>(R.id.tvForgotPIN).visibility == View.VISIBLE) {


            if (pintype == 2) {
                val tvForgotPIN: PoppinsRegularTextView = findViewById(R.id.tvForgotPIN)
                tvForgotPIN.text = getString(R.string.Resend_Email)
            } else if (pintype == 4) {
                val tvForgotPIN: PoppinsRegularTextView = findViewById(R.id.tvForgotPIN)
                tvForgotPIN.text = getString(R.string.Resend_SMS)
            }
        }

        // Types 2 and 4 request a code and token as soon as the screen opens. The coroutine keeps
        // the blocking request off the main thread, and without a network only a toast is shown.
        if (pintype == 2 || pintype == 4) {

            if (Helper.getConnectivityStatus(applicationContext)) {

                GlobalScope.launch {
                    callApiForPin(pintype)
                }
            } else {
                showToast(getString(R.string.Check_network_connection))
            }
        }



        // The MFA note is visible for every type except 1.
        if (pintype != 1) {
            findViewById<PoppinsMediumTextView>(R.id.tvMFANote).visibility = View.VISIBLE
        } else {
            findViewById<PoppinsMediumTextView>(R.id.tvMFANote).visibility = View.GONE
        }


        if (pin_digits == 4) {
            findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).visibility = View.GONE
            findViewById<PoppinsRegularEditText>(R.id.etSixDigit).visibility = View.GONE

        }

        // Only type 1 focuses the first box and opens the keyboard here. Type 3 focuses the
        // password field in the branches above.
        if (pintype == 1) {
            findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
            Helper.getInstance().openKeyBoard(this, findViewById(R.id.etFirstDigit))
        }


        // The same watcher and key listener serve all six boxes. afterTextChanged therefore
        // inspects every box's length, and onKey switches on the view id.
        findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).addTextChangedListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).addTextChangedListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).addTextChangedListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).addTextChangedListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).addTextChangedListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etSixDigit).addTextChangedListener(this)

        findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).setOnKeyListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).setOnKeyListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).setOnKeyListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).setOnKeyListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).setOnKeyListener(this)
        findViewById<PoppinsRegularEditText>(R.id.etSixDigit).setOnKeyListener(this)


        // Shows the eye icon only while the password holds non-whitespace text. INVISIBLE keeps
        // the icon's space in the layout, so the field does not shift.
        findViewById<PoppinsMediumEditText>(R.id.password).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().trim { it <= ' ' }.length > 0)
                    findViewById<ImageView>(R.id.password_visible).visibility = View.VISIBLE
                else
                    findViewById<ImageView>(R.id.password_visible).visibility = View.INVISIBLE
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * Handles the ApiIsMFASet reply. On success it stores the set flag in the field and in
     * MFA_PIN_SET, then recomputes the button label and Forgot PIN visibility with the same rules
     * as initViews. A failure shows the server message, and a null reply is ignored.
     */
    private fun checkPinSetApi(jsonObject: JSONObject?) {

        if (jsonObject != null) {
            if (jsonObject.optBoolean("success")) {

                // Callers run on worker threads, so the field, the preference and the views are
                // all updated inside runOnUiThread.
                runOnUiThread {

                    is_user_pin_set = jsonObject.optBoolean("set")
                    AppSocket.sharedPreferences.edit()
                        .putBoolean("MFA_PIN_SET", jsonObject.optBoolean("set")).apply()

                    if (pintype == 3) {
                        val tvVerifyButton: PoppinsRegularTextView = findViewById(R.id.tvVerifyButton)
                        tvVerifyButton.text = getString(R.string.Verify_Password)

                    } else {
                        val tvVerifyButton: PoppinsRegularTextView = findViewById(R.id.tvVerifyButton)
                        tvVerifyButton.text = if (!is_user_pin_set && pintype != 4 && pintype != 2) getString(R.string.Set_PIN) else getString(
                            R.string.Verify_PIN
                        )

                    }
                    val tvForgotPIN: PoppinsRegularTextView = findViewById(R.id.tvForgotPIN)
                    tvForgotPIN.visibility =
                        if (is_user_pin_set || pintype == 4 || pintype == 2) View.VISIBLE else View.GONE

                }


            } else {
                showToast(jsonObject.optString("message"))

            }
        }
    }

    /**
     * Blocks its caller until the request returns. url starts as the email endpoint and only type
     * 4 switches it to SMS; both requests send type user.
     */
    private fun callApiForPin(pintype: Int) {
        Helper.getInstance().openProgressWithoutText(this)
        val jsonObject = JSONObject()
        var url: String = Api.ApiSendEmailPin()
        when (pintype) {
            2 -> {
                url = Api.ApiSendEmailPin()
            }
            4 -> {
                url = Api.ApiSendSMSPin()
            }

        }

        jsonObject.put("type", "user")


        val jsonObject1 = ApiHelper.getInstance().requestServer(applicationContext, jsonObject, url)
        // The reply goes straight to getTheResponceFromApi, which keeps the token and closes the
        // progress dialog opened above.
        getTheResponceFromApi(jsonObject1)
    }

    /**
     * Saves the token on success for later verify and resend requests. Otherwise it shows the
     * server message, or a generic error for a null reply. The progress dialog is closed on every
     * path.
     */
    private fun getTheResponceFromApi(jsonObject: JSONObject?) {

        if (jsonObject != null) {
            if (jsonObject.optBoolean("success")) {

                mfaAccessToken = jsonObject.optString("token")

            } else {
                showToast(jsonObject.optString("message"))
            }
        } else {
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later))
        }
        Helper.getInstance().closeProgressWithoutText(this)

    }

    /**
     * Moves focus after a box ends up with one character. The branch is chosen by the first
     * non-empty box in order, not by the box that changed, and focus then goes to the first empty
     * box other than that one. Example: boxes 1 and 2 are filled and 3 is typed, so the first
     * branch checks 2 and 3 (both filled) and focuses 4. When all six boxes are full, focus stays
     * where it is.
     */
    override fun afterTextChanged(s: Editable) {
        // An emptied box has length 0 and does not move focus. Stepping back on delete is handled
        // in onKey.
        if (s.length == 1) {
            if (findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).length() == 1) {
                //first digit

                if (findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSixDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSixDigit).requestFocus()
            } else if (findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).length() == 1) {
                //Second digit
                if (findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSixDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSixDigit).requestFocus()

            } else if (findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).length() == 1) {
                // Third digit
                if (findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSixDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSixDigit).requestFocus()

            } else if (findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).length() == 1) {
                //Fourth digit
                if (findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSixDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSixDigit).requestFocus()

            } else if (findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).length() == 1) {
                //Fifth digit
                if (findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSixDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSixDigit).requestFocus()

            } else if (findViewById<PoppinsRegularEditText>(R.id.etSixDigit).length() == 1) {
                //Sixth digit
                if (findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).requestFocus()
                else if (findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).length() == 0)
                    findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).requestFocus()

            }

        }
    }

    /**
     * Back works only when backpress is true and the screen is verified. In every other case the
     * key is swallowed, so back cannot dismiss the check unverified.
     */
    override fun onBackPressed() {

        if (backpress)
            if (verified)
                super.onBackPressed()
    }

    /**
     * On key down, delete clears the box with that id and focuses the previous one, while the
     * first box is only cleared. It returns false so the EditText still handles the key itself.
     * The whole method does nothing for type 3.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (pintype != 3) {
            if (event?.action == KeyEvent.ACTION_DOWN) {

                when (v?.id) {

                    R.id.etFirstDigit ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_DEL ->
                                findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).setText("")

                        }
                    R.id.etSecondDigit ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_DEL -> {
                                findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).setText("")
                                findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()

                            }
                        }
                    R.id.etThirdDigit ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_DEL -> {
                                findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).setText("")
                                findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).requestFocus()


                            }
                        }
                    R.id.etFourthDigit ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_DEL -> {
                                findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).setText("")
                                findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).requestFocus()

                            }
                        }
                    R.id.etFiveDigit ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_DEL -> {
                                findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).setText("")
                                findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).requestFocus()

                            }
                        }
                    R.id.etSixDigit ->
                        when (keyCode) {
                            KeyEvent.KEYCODE_DEL -> {
                                findViewById<PoppinsRegularEditText>(R.id.etSixDigit).setText("")
                                findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).requestFocus()

                            }
                        }

                }

            }
        }
        return false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {


    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Click handler for the verify button. In reset mode it validates the input and posts the
     * reset. Otherwise it assembles the PIN from the boxes, or reads the password for type 3,
     * picks the endpoint and sends the request on a worker thread. When offline, it falls back to
     * a local comparison if offline mode 2 is set.
     */
    fun VerifyPin(view: View) {


        // The reset path returns here whether validation passed or not, so a reset press never
        // also verifies.
        if (isForgotPinClicked)
        {
            if (validatePinResetCondition()) {
                if (Helper.getConnectivityStatus(this)) {
                    Helper.getInstance().openProgressWithoutText(this)
                    Thread { callApiForRest() }.start()
                } else {
                    showToast(getString(R.string.Check_network_connection))
                }
            }

            return
        }


        var pinPassword: String? = ""

        // Boxes are checked in order, and the first empty one gets focus, a toast and a delayed
        // keyboard. The user is always sent to the first gap.
        if (pintype != 3) {
            if (findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).length() == 0) {
                findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
                showToast(getString(R.string.PIN_is_required))
                openKeyboard()
                return
            }
            if (findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).length() == 0) {
                findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).requestFocus()
                showToast(getString(R.string.PIN_is_required))
                openKeyboard()
                return
            }
            if (findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).length() == 0) {
                showToast(getString(R.string.PIN_is_required))
                findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).requestFocus()
                openKeyboard()
                return
            }
            if (findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).length() == 0) {
                findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).requestFocus()
                showToast(getString(R.string.PIN_is_required))
                openKeyboard()
                return
            }

            if (pin_digits == 6 && findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).length() == 0) {
                findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).requestFocus()
                showToast(getString(R.string.PIN_is_required))
                openKeyboard()

                return
            }
            if (pin_digits == 6 && findViewById<PoppinsRegularEditText>(R.id.etSixDigit).length() == 0) {
                findViewById<PoppinsRegularEditText>(R.id.etSixDigit).requestFocus()
                showToast(getString(R.string.PIN_is_required))
                openKeyboard()

                return
            }

            // Boxes are joined from first to last, so 1, 2, 3, 4 gives "1234" for a four-digit
            // PIN. Any other digit count joins all six boxes.
            if (pin_digits == 4)
                pinPassword = findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).text.toString() +
                        findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).text +
                        findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).text +
                        findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).text
            else
                pinPassword = findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).text.toString() +
                        findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).text +
                        findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).text +
                        findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).text +
                        findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).text +
                        findViewById<PoppinsRegularEditText>(R.id.etSixDigit).text
        } else {
            // The trim lambda strips spaces and control characters, so a password made only of
            // blanks stops here with Password Required.
            pinPassword = findViewById<PoppinsMediumEditText>(R.id.password).text.toString()
            if (pinPassword == null || pinPassword.trim { it <= ' ' }.length == 0) {
                showToast(getString(R.string.Password_Required))
                return
            }
        }

        if (Helper.getConnectivityStatus(applicationContext)) {
            Helper.getInstance().openProgressWithoutText(this)
            Helper.getConnectivityStatus(this)

            var url = ""
            val jsonObject = JSONObject()
            // Type 3 authenticates with the password alone. It sends no type, pin or token.
            if (pintype == 3) {
                url = Api.ApiAuthenticate()
                jsonObject.put("password", pinPassword)
            } else {
                // Verify is used when a PIN exists or the type is 2 or 4. Otherwise the typed PIN
                // is saved as a new one.
                url = if (is_user_pin_set || pintype == 4 || pintype == 2)
                    Api.ApiVerifyMFAPin() else Api.ApiSaveMFAPin()

                jsonObject.put("type", "user")
                jsonObject.put("pin", pinPassword)

                // The token is attached in exactly the cases that chose the verify endpoint. A
                // save of a new PIN sends none.
                if (is_user_pin_set) {
                    jsonObject.put("token", mfaAccessToken)
                } else if (pintype == 4 || pintype == 2)
                    jsonObject.put("token", mfaAccessToken)


            }

            jsonObject.put("pin_validation", pin_validation)




            // pinPassword is a var, so its value is copied into vals before the thread lambda
            // captures it. It is never null at this point, because every branch assigned a string.
            val finalUrl = url
            val finalPinPassword = pinPassword

            Thread {
                val jsonObject1 = ApiHelper.getInstance().requestServer(applicationContext, jsonObject, finalUrl)
                getResponce(jsonObject1, finalPinPassword!!)
            }.start()

        } else if (AppSocket.USER_MFA_OFFLINE_MODE == 2) {
            // Offline mode: compare against the last PIN saved on this device
            if (AppSocket.sharedPreferences.getString("MFA_PIN", "").equals(pinPassword)) {

                // Offline success sets verified and finishes only when backpress is true. None of
                // the preference updates or navigation in getResponce happen on this path.
                verified = true
                if(backpress)
                    finish()
            } else {
                // A wrong offline PIN shows the same network message as having no connection at
                // all.
                showToast(getString(R.string.Check_network_connection))
            }


        } else {
            showToast(getString(R.string.Check_network_connection))
        }

    }

    /**
     * The reset request sends the password, type user, and all six boxes joined in order. Hidden
     * fifth and sixth boxes stay empty, so a four-digit reset sends four digits.
     */
    private fun callApiForRest() {

        val jsonObject = JSONObject()
        val pinPassword: String = findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).text.toString() +
                findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).text +
                findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).text +
                findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).text +
                findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).text +
                findViewById<PoppinsRegularEditText>(R.id.etSixDigit).text

        jsonObject.put("password", findViewById<PoppinsMediumEditText>(R.id.password).text.toString())
        jsonObject.put("type", "user")
        jsonObject.put("pin", pinPassword)

        // The blocking reply is handed to getTheResponceFromResetApi on this same worker thread.
        val responce =
            ApiHelper.getInstance().requestServer(this, jsonObject, Api.ApiResetMFAPin())

        getTheResponceFromResetApi(responce)


    }

    /**
     * On success it stores the server-returned pin under MFA_PIN, then leaves reset mode on the UI
     * thread. isForgotPinClicked is true whenever this runs, so clerTheViewsPinReset takes its
     * exit branch. Every failure path closes progress and shows a toast.
     */
    private fun getTheResponceFromResetApi(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.optBoolean("success")) {

                val jsonObject1 = jsonObject
                AppSocket.sharedPreferences.edit().putString("MFA_PIN", jsonObject1.optString("pin"))
                    .apply()
                runOnUiThread {
                    clerTheViewsPinReset(isForgotPinClicked)
                    Helper.getInstance().closeProgressWithoutText(this)
                }

            } else {
                Helper.getInstance().closeProgressWithoutText(this)
                showToast(jsonObject.optString("message"))
            }
        } else {
            Helper.getInstance().closeProgressWithoutText(this)
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later))

        }
    }

    /**
     * Checked before a reset. The password must be non-blank and not the literal text null, then
     * boxes one to four must be filled, and five and six only for six-digit PINs. The first
     * failure focuses its field, shows a toast and returns false.
     */
    private fun validatePinResetCondition(): Boolean {

        if (findViewById<PoppinsMediumEditText>(R.id.password).text.toString().trim().length == 0 || findViewById<PoppinsMediumEditText>(R.id.password).text.toString().trim() == "null") {
            findViewById<PoppinsMediumEditText>(R.id.password).requestFocus()
            showToast(getString(R.string.Password_Required))
            return false
        }
        if (findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).length() == 0) {
            findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
            showToast(getString(R.string.PIN_is_required))
            openKeyboard()
            return false
        }
        if (findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).length() == 0) {
            findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).requestFocus()
            showToast(getString(R.string.PIN_is_required))
            openKeyboard()
            return false
        }
        if (findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).length() == 0) {
            showToast(getString(R.string.PIN_is_required))
            findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).requestFocus()
            openKeyboard()
            return false
        }
        if (findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).length() == 0) {
            findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).requestFocus()
            showToast(getString(R.string.PIN_is_required))
            openKeyboard()
            return false
        }

        if (pin_digits == 6 && findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).length() == 0) {
            findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).requestFocus()
            showToast(getString(R.string.PIN_is_required))
            openKeyboard()
            return false
        }
        if (pin_digits == 6 && findViewById<PoppinsRegularEditText>(R.id.etSixDigit).length() == 0) {
            findViewById<PoppinsRegularEditText>(R.id.etSixDigit).requestFocus()
            showToast(getString(R.string.PIN_is_required))
            openKeyboard()
            return false
        }

        return true
    }

    /**
     * Runs on the worker thread after a verify, save or authenticate request. On success it
     * records isAskedPin, saves the typed PIN as MFA_PIN for offline checks, marks MFA_PIN_SET
     * after a first save, sets verified and leaves. On failure a non-blank server message is shown
     * first; otherwise only type 3 gets Invalid Password.
     */
    private fun getResponce(jsonObject: JSONObject?, pin: String) {

        if (jsonObject != null) {
            val responce1 = jsonObject
            val success = responce1.optBoolean("success")
            if (success) {
                AppSocket.isAskedPin = true

                AppSocket.sharedPreferences.edit().putString("MFA_PIN", pin).apply()
                // Only a save creates a PIN, meaning no PIN existed yet and the type is not 2 or
                // 4. Only then is MFA_PIN_SET written.
                if (!is_user_pin_set && (pintype != 4 && pintype != 2))
                    AppSocket.sharedPreferences.edit().putBoolean("MFA_PIN_SET", true).apply()

                verified = true
                // With backpress false the screen hands off to navigation. moveToHome picks home
                // or a data restore, and both close progress first.
                if(!backpress) {

                    if (moveToHome) {
                        Helper.getInstance().closeProgressWithoutText(this)
                        Navigation.getInstance().home(applicationContext, 0, false)
                        finish()
                    } else {
                        Helper.getInstance().closeProgressWithoutText(this)
                        Navigation.getInstance().restoreData(applicationContext)
                        finish()
                    }
                }
                else{
                    finish()
                }


            } else {
                // A blank message or the literal text null falls through to the type-specific
                // fallback below. A real message returns early after closing progress.
                if (responce1.optString("message") != null && (responce1.optString("message")
                        .trim().length != 0 && responce1.optString("message").trim() != "null")
                ) {
                    showToast(responce1.optString("message"))
                    Helper.getInstance().closeProgressWithoutText(this)
                    return
                }

                if (pintype == 3)
                    showToast(getString(R.string.Invalid_Password))

            }
        } else {
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later))
        }
        // Closes progress on every path that reaches this line, including a null reply.
        Helper.getInstance().closeProgressWithoutText(this)

    }

    /**
     * Posts to the UI thread so the worker threads and the coroutine above can call it directly.
     */
    private fun showToast(message: String) {
        runOnUiThread { ToastUtil.getInstance().showToast(this, message) }
    }


    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that constructs the activity. Message 3 rechecks whether a PIN is set, but only while none
     * is known and the device is online.
     */
    private val uiHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
                3 ->
                    if (!is_user_pin_set)
                        if (Helper.getConnectivityStatus(applicationContext)) {
                            Thread {
                                val jsonObject = JSONObject()
                                jsonObject.put("type", "user")
                                checkPinSetApi(
                                    ApiHelper.getInstance().requestServer(
                                        applicationContext, jsonObject, Api.ApiIsMFASet()
                                    )
                                )
                            }.start()

                        }

            }

        }


    }


    /**
     * Waits one second on a new thread, then toggles the soft keyboard only when the input method
     * manager's isActive() reports false. Exceptions, including an interrupted sleep, are only
     * logged.
     */
    private fun openKeyboard() {
        Thread {
            try {
                Thread.sleep(1000)
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

                if (imm.isActive()) {
                } else {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }


    /**
     * Passed to the fingerprint dialog. Message 1 dismisses that dialog and closes this screen,
     * but only if a dialog was opened.
     */
    var loackListner: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1)
                if (setFingerLockFragment != null) {
                    setFingerLockFragment!!.dismiss()
                    finish()
                }
        }
    }

    /**
     * Needs API 23 or later. With USE_FINGERPRINT granted and hardware present, the fingerprint
     * link is shown only when a fingerprint is enrolled and the lock screen is secure. Without
     * hardware the link is hidden. Without the permission it asks for it and hides the link, and
     * onRequestPermissionsResult calls back here once the permission is granted.
     */
    fun checkFingerPrint() {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val fingerprintManager =
                    getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
                if (checkPermission()) {
                    if (fingerprintManager.isHardwareDetected) {
                        val keyguardManager: KeyguardManager =
                            getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                        val fingerprintManager =
                            getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
                        if (fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure) {
                            findViewById<PoppinsRegularTextView>(R.id.tvFinderPrint).visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<PoppinsRegularTextView>(R.id.tvFinderPrint).visibility = View.GONE
                    }
                } else {

                    requestAppPermissions(Values.Permissions.FINGER_PRINT, Values.Permissions.FINGER_PRINT_PERMISSION)
                    findViewById<PoppinsRegularTextView>(R.id.tvFinderPrint).visibility = View.GONE

                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Requests are made only on API 23 and later. Older versions do nothing here.
     */
    private fun requestAppPermissions(
        permissionsList: Array<String>,
        requestCode: Int
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                permissionsList,
                requestCode
            )
        }
    }

    /**
     * Only the first grant result is inspected, and only the fingerprint request code reruns
     * checkFingerPrint. A denial leaves the link hidden.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //If permission granted
                if (requestCode == Values.Permissions.FINGER_PRINT_PERMISSION) {
                    checkFingerPrint()
                }

            }
        }
    }


    /**
     * Returns true only when USE_FINGERPRINT is currently granted to the app.
     */
    fun checkPermission(): Boolean {
        val result = ActivityCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.USE_FINGERPRINT
        )
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            return false
        }
    }


    override fun onDestroy() {
        // Leaving without verification wipes local data unless a restore is in progress
        if (HandlerHolder.mfaHandler == uiHandler)
            HandlerHolder.mfaHandler = null
        // The wipe happens only when moveToHome is false, the screen was not verified, and it is
        // not being recreated for a configuration change, so a rotation does not erase data.
        if (!moveToHome && !verified && !isChangingConfigurations) {
            // The shared preferences are opened again if the static reference is null, so the
            // restoreStatus check below always has preferences to read.
            if (AppSocket.sharedPreferences == null) {
                AppSocket.sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0)
            }

            // A true restoreStatus skips clearing preferences and truncating the database.
            if (!AppSocket.sharedPreferences.getBoolean("restoreStatus", false)) {
                AppSocket.sharedPreferences.edit().clear().apply()
                BaseTable.getInstance(applicationContext).truncateDataBase()
            }
        }
        super.onDestroy()

    }


    /**
     * Click-handler overload. It opens the fingerprint dialog on API 23 or later and keeps the
     * fragment so loackListner can dismiss it.
     */
    fun checkFingerPrint(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setFingerLockFragment = Navigation.getInstance().showFingerPrintScreen(
                supportFragmentManager,
                loackListner
            )
        }
    }

    /**
     * Every finish, including the ones from onCreate and getBundleData, first posts message 2004
     * to the application handler when one is registered.
     */
    override fun finish() {

        if (HandlerHolder.applicationHandler != null)
        HandlerHolder.applicationHandler.obtainMessage(2004).sendToTarget()
        super.finish()
    }

    /**
     * Toggles reset mode, and callers pass the current isForgotPinClicked. False enters reset
     * mode, with password and PIN rows both shown. True leaves it, hiding the password and
     * restoring the Forgot PIN text and the normal label. Both paths clear the password and all
     * boxes.
     */
    fun clerTheViewsPinReset(reset: Boolean) {
        if (!reset) {

            isForgotPinClicked = true
            findViewById<PoppinsMediumEditText>(R.id.password).text!!.clear()

            findViewById<RelativeLayout>(R.id.rlPasswordView).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.llpinView).visibility = View.VISIBLE
            findViewById<PoppinsMediumTextView>(R.id.tvShowOrHide).visibility = View.VISIBLE

            if (pintype == 3) {
                val tvVerifyButton: PoppinsRegularTextView = findViewById(R.id.tvVerifyButton)
                tvVerifyButton.text = getString(R.string.Verify_Password)
            } else {
                findViewById<PoppinsRegularTextView>(R.id.tvVerifyButton).text =
                    if (is_user_pin_set) getString(R.string.Verify_PIN)
                    else getString(R.string.Set_PIN)
            }

            // This assignment overrides the label chosen just above, so reset mode always reads
            // Set PIN.
            findViewById<PoppinsRegularTextView>(R.id.tvVerifyButton).text = getString(R.string.Set_PIN)
            clearThePins()
        } else {
            isForgotPinClicked = false
            findViewById<PoppinsMediumEditText>(R.id.password).text!!.clear()

            findViewById<RelativeLayout>(R.id.rlPasswordView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llpinView).visibility = View.VISIBLE
            findViewById<PoppinsMediumTextView>(R.id.tvShowOrHide).visibility = View.VISIBLE
            findViewById<PoppinsRegularTextView>(R.id.tvForgotPIN).text = getString(R.string.Forgot_PIN)
            if (pintype == 3) {
                val tvVerifyButton: PoppinsRegularTextView = findViewById(R.id.tvVerifyButton)
                tvVerifyButton.text = getString(R.string.Verify_Password)
            } else {
                val tvVerifyButton: PoppinsRegularTextView = findViewById(R.id.tvVerifyButton)
                tvVerifyButton.text = if (is_user_pin_set)
                    getString(R.string.Verify_PIN) else getString(R.string.Set_PIN)

            }
            clearThePins()
        }
    }

    /**
     * Type 1 only toggles reset mode on the device. Other types ask the server to resend, at most
     * once per 30 seconds. A press 12 s after the last accepted one returns at once, while a press
     * at 31 s proceeds and starts a new window.
     */
    fun forgotPin(view: View) {
        if (pintype == 1) {
            clerTheViewsPinReset(isForgotPinClicked)
            return
        }

        // Resending is allowed at most once every 30 seconds
        if (SystemClock.elapsedRealtime() - mLastClickTime < 30000)
            return

        // The timestamp is saved before the connectivity check, so a press while offline still
        // starts the 30 second window.
        mLastClickTime = SystemClock.elapsedRealtime()
        if (Helper.getConnectivityStatus(this)) {
            Helper.getInstance().openProgressWithoutText(this)

            var url = ""
            // Type 2 uses the email resend endpoint and type 4 the SMS one. Any other type leaves
            // url empty.
            when (pintype) {
                1 -> url = Api.ApiResetMFAPin()
                2 -> url = Api.ApiMFARESENDEMAILPin()
                4 -> url = Api.ApiMFARESENDSMSPin()

            }
            val jsonObject = JSONObject()
            jsonObject.put("type", "user")

            // Each resend for a type other than 1 carries the current mfaAccessToken.
            // sendTheResentApi replaces that token when the reply succeeds.
            if (pintype != 1) {
                jsonObject.put("token", mfaAccessToken)
            } else if (pintype == 1) {
                jsonObject.put("password", "")
                jsonObject.put("pin", "")
            }


            Thread {
                val responce = ApiHelper.getInstance().requestServer(this, jsonObject, url)
                sendTheResentApi(responce)
            }.start()

        } else {
            showToast(getString(R.string.Check_network_connection));
        }

    }

    /**
     * Posted to the UI thread. Each setText("") also reaches afterTextChanged, which ignores empty
     * boxes, so the focus on box one is kept.
     */
    private fun clearThePins() {
        runOnUiThread {
            findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).setText("")
            findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).requestFocus()
            findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).setText("")
            findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).setText("")
            findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).setText("")
            findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).setText("")
            findViewById<PoppinsRegularEditText>(R.id.etSixDigit).setText("")
        }
    }

    /**
     * Replaces the token on success. The server message is shown whether the resend worked or not,
     * a null reply shows the network toast, and progress is closed either way.
     */
    private fun sendTheResentApi(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.optBoolean("success")) {
                mfaAccessToken = jsonObject.optString("token")

            }
            showToast(jsonObject.optString("message"))

        } else {
            showToast(getString(R.string.Check_network_connection))
        }
        Helper.getInstance().closeProgressWithoutText(this)

    }

    fun passwordVisible(view: View) {
        togglePasswordVisiblity()
    }

    /**
     * Switches the password field between inputType 129 and 128 and swaps the eye icon, then puts
     * the cursor back at the end. It does nothing while the field is empty, and exceptions are
     * only logged.
     */
    private fun togglePasswordVisiblity() {

        try {
            if (findViewById<PoppinsMediumEditText>(R.id.password).text.toString().length > 0) {
                if (findViewById<PoppinsMediumEditText>(R.id.password).inputType == 129) {
                    findViewById<PoppinsMediumEditText>(R.id.password).inputType = 128

                    findViewById<ImageView>(R.id.password_visible)
                        .setImageResource(R.drawable.ic_hide)
                } else {
                    findViewById<ImageView>(R.id.password_visible)
                        .setImageResource(R.drawable.ic_view)
                    findViewById<PoppinsMediumEditText>(R.id.password).inputType = 129

                }

                findViewById<PoppinsMediumEditText>(R.id.password).setSelection(
                    findViewById<PoppinsMediumEditText>(R.id.password).text.toString().length
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The link's current text is the state. While it reads Show, pressing it sets plain number
     * input on all six boxes and changes the text to Hide. Otherwise it restores the
     * number-password variation and the text goes back to Show.
     */
    fun showOrHideThePin(view: View) {

        var showStatus = false

        if (findViewById<PoppinsMediumTextView>(R.id.tvShowOrHide).text.toString() == getString(R.string.Show)) {
            showStatus = true
            findViewById<PoppinsMediumTextView>(R.id.tvShowOrHide).text = getString(R.string.Hide)
        } else {
            findViewById<PoppinsMediumTextView>(R.id.tvShowOrHide).text = getString(R.string.Show)
        }


        if (showStatus) {
            findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).setInputType(InputType.TYPE_CLASS_NUMBER)
            findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).setInputType(InputType.TYPE_CLASS_NUMBER)
            findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).setInputType(InputType.TYPE_CLASS_NUMBER)
            findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).setInputType(InputType.TYPE_CLASS_NUMBER)
            findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).setInputType(InputType.TYPE_CLASS_NUMBER)
            findViewById<PoppinsRegularEditText>(R.id.etSixDigit).setInputType(InputType.TYPE_CLASS_NUMBER)
        } else {
            findViewById<PoppinsRegularEditText>(R.id.etFirstDigit).setInputType(
                InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD
            )
            findViewById<PoppinsRegularEditText>(R.id.etSecondDigit).setInputType(
                InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD
            )
            findViewById<PoppinsRegularEditText>(R.id.etThirdDigit).setInputType(
                InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD
            )
            findViewById<PoppinsRegularEditText>(R.id.etFourthDigit).setInputType(
                InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD
            )
            findViewById<PoppinsRegularEditText>(R.id.etFiveDigit).setInputType(
                InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD
            )
            findViewById<PoppinsRegularEditText>(R.id.etSixDigit).setInputType(
                InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD
            )
        }

    }
}
