/*
 * Shows incoming chat messages in a full-screen overlay dialog that a background service opens
 * over other apps, with one swipeable page per message and a quick-reply box on each page.
 * onStartCommand publishes the service's Handler in HandlerHolder and opens the dialog for the
 * message id carried by the intent. Later events reach that Handler as Message codes that add,
 * remove, edit or close pages. The service and the pages share the companion's static messageList,
 * which is the adapter's only data source, so each change to the list is followed by
 * notifyDataSetChanged posted to the main looper. A reply is saved through ConversationTable,
 * announced to other handlers, then encrypted and emitted on a Socket.IO socket.
 */
package com.torviro.troopim.service

import android.app.Dialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.torviro.troopim.CustomView.StackViewPager
import com.torviro.troopim.HandlerHolder
import com.torviro.troopim.Helper.FileFormatHelper
import com.torviro.troopim.Helper.GlideRoundImageTransform
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.Helper.Navigation
import com.torviro.troopim.R
import com.torviro.troopim.activity.chat.recent.History
import com.torviro.troopim.activity.chat.recent.MainActivity
import com.torviro.troopim.activity.contacts.model.Contact
import com.torviro.troopim.activity.login.login.ServerConnect
import com.torviro.troopim.database.ConversationTable
import com.torviro.troopim.database.UsersTable
import com.torviro.troopim.socket.AppSocket
import com.torviro.troopim.syntax.CodingView
import com.torviro.troopim.syntax.LanguageNew
import com.torviro.troopim.syntax.Theme
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A started service that returns no binder; its own OnMapReadyCallback does nothing, because map
 * pages are driven by TrumpetAdapter.
 */
class TrumpetViewService : Service(), OnMapReadyCallback {
    /**
     * Overlay window built in openTheDialog; the -1 handler branch dismisses it, and it stays null
     * until the first open.
     */
    var dialog: Dialog? = null
    /**
     * Set true in openTheDialog and false in the -1 branch; onStartCommand ignores new intents
     * while it is true, and handler code 0 uses it to choose between opening the dialog and
     * refreshing the adapter.
     */
    var isDialogOpened: Boolean = false
    /**
     * Close-all label; its text is the Close_All string followed by "( count )", and tapping it
     * posts -1 so the dialog closes and the list is cleared.
     */
    var tvCloseView: TextView? = null
    /**
     * Pager and adapter are recreated on every openTheDialog, so they always belong to the current
     * dialog.
     */
    var viewpager: StackViewPager? = null
    var adapter: TrumpetAdapter? = null

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onMapReady(googleMap: GoogleMap?) {}

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reassigned on each start so HandlerHolder always points at this service's handler rather
        // than one from an earlier instance.
        HandlerHolder.trumpetService = uiHanlder
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(AppSocket.context)
        }
        // Stored in the static companion field so code outside the service instance can reach it.
        context = this
        if (intent != null) {
            if (intent.getStringExtra("message") != null) {
                val data: JSONObject =
                    Helper.stringToJsonObject(intent.getStringExtra("message").toString())
                // While the dialog is open the intent is dropped; handler code 0 is the path that
                // adds messages to a dialog that is already open.
                if (!isDialogOpened) {
                    if (data.has("message_id") && AppSocket.loginUserID != null) {
                        val messageData: History = conversationTable!!.getRecentMessageByMessageId(
                            data.optString("message_id"), false,
                            AppSocket.loginUserID
                        )
                        // Appended at the end here, while handler code 0 inserts at index 0 so
                        // newer messages come first.
                        messageList.add(messageData)
                        openTheDialog()
                    }
                }
            }
        }
        return START_STICKY
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the service. Codes: 0 adds a message, -1 closes and clears, -2 refreshes the
     * count, 6 opens a chat, 2 and 3 remove a batch of ids, 4 removes one replied-to message, 5
     * applies an edit. Any other code is ignored.
     */
    private val uiHanlder: Handler = object : Handler() {
        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            when (message.what) {
                // Code 0: obj must be a JSONObject with "message_id"; the stored row is put at
                // index 0 so the newest message becomes the first page.
                0 -> {
                    val dataJson: JSONObject = message.obj as JSONObject
                    val messageData: History = conversationTable!!.getRecentMessageByMessageId(
                        dataJson.optString("message_id"), false,
                        AppSocket.loginUserID
                    )
                    messageList.add(0, messageData)
                    if (!isDialogOpened) {
                        openTheDialog()
                    } else {
                        // The open dialog only needs its pages rebuilt and the count label
                        // updated; posting to the main looper keeps view work on the UI thread.
                        Handler(Looper.getMainLooper()).post {
                            if (adapter != null) {
                                adapter!!.notifyDataSetChanged()
                                tvCloseView!!.text = getString(R.string.Close_All) + "( " + adapter!!.count.toString() + " )"
                            }
                        }
                    }
                }

                -1 -> {
                    // Closing needs a prior openTheDialog, because dialog is dereferenced with !!.
                    // Clearing the shared list means the next message starts a fresh set of pages.
                    dialog!!.dismiss()
                    isDialogOpened = false
                    messageList.clear()
                }

                -2 -> {
                    // Code -2: refresh only, sent by the adapter after it removes a page itself,
                    // because the nested adapter cannot reach tvCloseView.
                    Handler(Looper.getMainLooper()).post {
                        if (adapter != null) {
                            adapter!!.notifyDataSetChanged()
                            tvCloseView!!.text = getString(R.string.Close_All) + "( " + adapter!!.count.toString() + " )"
                        }
                    }
                }

                // Code 6: obj is a user id string; a blank id or the literal text "null" is
                // ignored.
                6 -> {
                    val userId = message.obj as String
                    if (userId.trim().isNotEmpty() && userId.trim() != "null") {
                        val contact: Contact? =
                            UsersTable.getInstance(AppSocket.context).getProfile(userId)
                        val isOrangeMember: Boolean =
                            UsersTable.getInstance(AppSocket.context)
                                .isOrangeMember(AppSocket.loginUserID)
                        // An unknown profile does nothing. A chat opens only when the permission
                        // check passes and the contact is global (isGlobalUser == 1) or in the
                        // logged-in user's unit.
                        if (contact != null) {
                            if (Helper.getInstance().checkUserPermission(contact, isOrangeMember)
                                && (contact.isGlobalUser == 1 || contact.unitId == AppSocket.unitID)
                            ) {
                                Navigation.getInstance()
                                    .chat(
                                        AppSocket.context,
                                        userId,
                                        1,
                                        0,
                                        MainActivity.FILTER_TYPE,
                                        "",
                                        false,
                                        null
                                    )
                            } else {
                                showToast(getString(R.string.You_dont_have_permission_to_chat_with_this_user))
                            }
                        }
                    }
                }

                // Code 2: obj is a JSONObject whose "message_id" is an array of ids, and every
                // page with one of those ids is removed.
                2 -> {
                    val data: JSONObject = message.obj as JSONObject
                    val array = data.optJSONArray("message_id")
                    if (array != null && array.length() > 0) {
                        updateTheTrumpetView(array)
                    }
                }

                // Code 3 is handled exactly like code 2.
                3 -> {
                    val data: JSONObject = message.obj as JSONObject
                    val array = data.optJSONArray("message_id")
                    if (array != null && array.length() > 0) {
                        updateTheTrumpetView(array)
                    }
                }

                // Code 4: the id to remove sits inside the nested "original_message" object, not
                // at the top level.
                4 -> {
                    val json =
                        (message.obj as JSONObject).optJSONObject("original_message")
                    if (json != null) {
                        if (json.has("message_id")) {
                            removeTheTrumpetMessae(json.optString("message_id"))
                        }
                    }
                }

                // Code 5: obj carries the edited message's id and its new content.
                5 -> {
                    val editMessage = message.obj as JSONObject
                    if (editMessage.has("message_id")) {
                        updateTheTrumpetMessageEdit(editMessage)
                    }
                }
            }

        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun openTheDialog() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // isInteractive is false when the screen is off; only then is a wake lock taken to turn
        // the screen on.
        if (!pm.isInteractive) {
            val wl: PowerManager.WakeLock =
                pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock")
            wl.acquire(3000)
        }
        // Set before the window exists, so an intent arriving meanwhile will not open a second
        // dialog.
        isDialogOpened = true
        dialog = Dialog(applicationContext)
        dialog!!.setContentView(R.layout.trumpet_view)
        // Back presses and touches outside the window do not dismiss it; closing goes through the
        // close view or the adapter.
        dialog!!.setCancelable(false)
        // 99% of the screen, truncated: for a 1080 x 2340 display, 1080 * 0.99 = 1069.2 gives 1069
        // and 2340 * 0.99 = 2316.6 gives 2316.
        dialog!!.window!!.attributes.width =
            (ServerConnect.getDeviceMetrics(applicationContext).widthPixels * 0.99).toInt()
        dialog!!.window!!.attributes.height =
            (ServerConnect.getDeviceMetrics(applicationContext).heightPixels * 0.99).toInt()
        dialog!!.window!!.setBackgroundDrawableResource(R.color.white_color)
        val layout_flag: Int
        // TYPE_APPLICATION_OVERLAY is required from Android O onward; older versions use the
        // legacy system window type instead.
        layout_flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        }
        dialog!!.window!!.setType(layout_flag)

        viewpager = dialog!!.findViewById(R.id.viewpager)
        tvCloseView = dialog!!.findViewById(R.id.tvCloseView)
        // The adapter reads messageList directly, so no data is passed in; whatever is in the list
        // at this point becomes the first pages.
        adapter = TrumpetAdapter()
        viewpager!!.adapter = adapter
        // Every page-change callback is empty, so swiping has no side effects here.
        viewpager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        dialog!!.show()
        // The click goes through the handler rather than dismissing directly, so the dialog, the
        // open flag and the list are reset in one place.
        tvCloseView!!.setOnClickListener(View.OnClickListener {
            if (HandlerHolder.trumpetService != null) {
                HandlerHolder.trumpetService!!.obtainMessage(-1).sendToTarget()
            }

        })
    }

    /**
     * Applies an edit to the first page whose id matches. Missing keys turn into optString's ""
     * and optInt's 0, so an edit without "message_type" switches the page to the text layout (type
     * 0). The refresh is posted even when no id matched; the count label is left alone because
     * edits do not change the count.
     */
    private fun updateTheTrumpetMessageEdit(editMessage: JSONObject) {
        if (messageList.size > 0) {
            for (i in 0 until messageList.size) {
                if (messageList[i].messageId.equals(editMessage.optString("message_id"))) {
                    messageList[i].message = editMessage.optString("message")
                    messageList[i].messageType = editMessage.optInt("message_type")
                    messageList[i].edittedAt = editMessage.optString("edited_at")
                    break
                }
            }
            Handler(Looper.getMainLooper()).post(Runnable {
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
            })
        }

    }

    /**
     * Removes every page whose id appears in the array; ids are compared as strings through
     * toString, so numeric JSON ids still match. Example: list ids [a, b, c] and array [c, a] give
     * indexList [2, 0]; removing index 2 and then 0 leaves [b]. If the list becomes empty the
     * dialog is closed through -1, otherwise the pages and count are refreshed. When the list is
     * already empty nothing happens.
     */
    private fun updateTheTrumpetView(array: JSONArray?) {
        if (array != null && array.length() > 0) {
            if (messageList.size > 0) {
                val indexList: MutableList<Int> = mutableListOf<Int>()
                for (i in 0 until array.length()) {
                    for (j in messageList.indices) {
                        if (messageList[j].messageId == array.opt(i).toString()) {
                            indexList.add(j)
                        }
                    }
                }
                // distinct guards against the same id appearing twice in the array, which would
                // otherwise remove two different entries.
                if (indexList.size > 0) {
                    // remove from the highest index down so earlier removals don't shift later ones
                    for (index in indexList.distinct().sortedDescending()) {
                        messageList.removeAt(index)
                    }
                }
                if (messageList.size == 0) {
                    // Sent through the handler queue, so the dismissal runs after the current
                    // message finishes.
                    uiHanlder.obtainMessage(-1).sendToTarget()
                } else {
                    Handler(Looper.getMainLooper()).post(Runnable {
                        if (adapter != null) {
                            adapter!!.notifyDataSetChanged()
                            tvCloseView!!.text = getString(R.string.Close_All) + "( " + adapter!!.count.toString() + " )"
                        }
                    })
                }
            }
        }
    }

    /**
     * Removes the first page with the given id. The break is needed because the loop range is
     * fixed on entry: after removeAt, continuing would read past the shortened list. With no match
     * the pages are still refreshed; an empty list closes the dialog.
     */
    private fun removeTheTrumpetMessae(messageID: String) {
        if (messageList.size > 0) {
            for (i in 0 until messageList.size) {
                if (messageList[i].messageId.equals(messageID)) {
                    messageList.removeAt(i)
                    break
                }
            }
            if (messageList.size == 0) {
                uiHanlder.obtainMessage(-1).sendToTarget()
            } else {
                Handler(Looper.getMainLooper()).post(Runnable {
                    if (adapter != null) {
                        adapter!!.notifyDataSetChanged()
                        tvCloseView!!.text = getString(R.string.Close_All) + "( " + adapter!!.count.toString() + " )"
                    }
                })
            }
        }
    }

    private fun showToast(message: String) {}

    /**
     * Nested class, not inner, so it cannot reach the service instance; it works only through the
     * companion's static fields and HandlerHolder. It also implements the map and code-highlight
     * callbacks that its pages need.
     */
    class TrumpetAdapter : PagerAdapter(), OnMapReadyCallback,
        CodingView.OnHighlightListener {
        /**
         * Page positions are messageList indices, so any change to the list must be followed by
         * notifyDataSetChanged.
         */
        override fun getCount(): Int {
            return messageList.size
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity comparison is
         * enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * POSITION_NONE makes ViewPager destroy and rebuild every page on each
         * notifyDataSetChanged. That is needed here because inserts at index 0 and removals shift
         * positions; the cost is that all live pages are inflated again.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * Ends the MapView's lifecycle only when the location section is visible, matching
         * instantiateItem, which starts the map only for type 3 messages.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val page = `object` as View
            if (page.findViewById<RelativeLayout>(R.id.rlLocationView).visibility == View.VISIBLE) {
                val pageMap = page.findViewById<MapView>(R.id.sharedLocationMap)
                pageMap.onPause()
                pageMap.onDestroy()
            }
            container.removeView(`object` as View)
        }

        /**
         * Inflates one page for messageList[position], shows the sections that fit its messageType
         * (0 text, 1 attachment, 2 contact, 3 location, 24 metadata, 26 code, audio for 1 or 23),
         * fills them in and wires the close and reply buttons. messageData is captured by the
         * listeners, so they act on this message even after positions shift.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layoutInflater: LayoutInflater =
                container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View = layoutInflater.inflate(R.layout.row_item, container, false)
            val messageData = messageList.get(position)
            // Removes by object rather than by position, because the captured position can be
            // stale after other pages are removed; checkAndCloseTheService then tells the service
            // to refresh or close.
            view.findViewById<ImageView>(R.id.ivCloseTheSingleView).setOnClickListener({
                messageList.remove(messageData)
                notifyDataSetChanged()
                checkAndCloseTheService()
            })
            val tvInitials = view.findViewById<TextView>(R.id.tvInitials)
            val userName = view.findViewById<TextView>(R.id.userName)
            val tvGroupName = view.findViewById<TextView>(R.id.tvGroupName)
            val ivEntityPic: ImageView = view.findViewById(R.id.ivEntityPic)
            val groupIcon: ImageView = view.findViewById(R.id.groupIcon)
            val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
            tvMessage.setVisibility(if (messageData!!.messageType == 0) View.VISIBLE else View.GONE)
            val rlAttachmentView = view.findViewById<RelativeLayout>(R.id.rlAttachmentView)
            rlAttachmentView.setVisibility(if (messageData!!.messageType == 1) View.VISIBLE else View.GONE)
            val ivAttachmentView: ImageView = view.findViewById(R.id.ivAttachmentView)
            val ivVideoButton: ImageView = view.findViewById(R.id.ivVideoButton)
            val ivGifView: ImageView = view.findViewById(R.id.ivGifView)
            val tvCaption: TextView = view.findViewById(R.id.tvCaption)
            val vvVideoView: VideoView = view.findViewById(R.id.vvVideoView)
            val progressView: ProgressBar = view.findViewById(R.id.progressView)
            val videoOptions: RelativeLayout = view.findViewById(R.id.videoOptions)
            val playOrPause: ImageView = view.findViewById(R.id.playOrPause)
            val videoSeekBar: SeekBar =
                view.findViewById(R.id.videoSeekBar)
            val rlContactView: RelativeLayout =
                view.findViewById(R.id.rlContactView)
            rlContactView.setVisibility(if (messageData.messageType == 2) View.VISIBLE else View.GONE)
            val contactPic: ImageView = view.findViewById(R.id.contactPic)
            val contactName: TextView = view.findViewById(R.id.contactName)
            val contactPhone: TextView = view.findViewById(R.id.contactPhone)
            val sharedContactCall: ImageButton =
                view.findViewById(R.id.sharedContactCall)
            val sharedContactAddtoContacts: ImageButton =
                view.findViewById(R.id.sharedContactAddtoContacts)
            val rlLocationView: RelativeLayout = view.findViewById(R.id.rlLocationView)
            rlLocationView.setVisibility(if (messageData.messageType == 3) View.VISIBLE else View.GONE)
            val sharedLocationMap: MapView = view.findViewById(R.id.sharedLocationMap)
            val locationName: TextView = view.findViewById(R.id.locationName)
            val locationAddress: TextView =
                view.findViewById(R.id.locationAddress)
            val rlMetaDataView: RelativeLayout = view.findViewById(R.id.rlMetaDataView)
            rlMetaDataView.visibility = if (messageData.messageType == 24) View.VISIBLE else View.GONE
            val metadataImage: ImageView = view.findViewById(R.id.metadata_image)
            val metadataTitle: TextView = view.findViewById(R.id.metadata_title)
            val metadataDescription: TextView =
                view.findViewById(R.id.metadata_description)
            val metadataWebsite: TextView = view.findViewById(R.id.metadata_website)
            val rlCodeSnippetView: RelativeLayout =
                view.findViewById(R.id.rlCodeSnippetView)
            rlCodeSnippetView.visibility = if (messageData.messageType == 26) View.VISIBLE else View.GONE
            val cvCodeView: CodingView = view.findViewById(R.id.cvCodeView)

            /*Audio View*/
            val rlAudioView: RelativeLayout = view.findViewById(R.id.rlAudioView)
            // Shown for types 1 and 23 at first; for type 1 the extension switch below hides it
            // again unless the file is audio (extension 3).
            rlAudioView.setVisibility(
                if ((messageData.messageType == 1) || (messageData.messageType == 23)) View.VISIBLE else View.GONE
            )
            val playAudio: ImageButton =
                view.findViewById(R.id.playAudio)
            val audioMessageTime: TextView = view.findViewById(R.id.audioMessageTime)
            val audioProgress: SeekBar =
                view.findViewById(R.id.audioProgress)

            // Group icon only for entityType 2; below Lollipop the vector drawable is inflated
            // through VectorDrawableCompat, since those versions lack native vector support.
            groupIcon.visibility = if (messageData!!.entityType == 2) View.VISIBLE else View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                groupIcon.setImageResource(R.drawable.ic_group_blue)
            } else {
                groupIcon.setImageDrawable(
                    VectorDrawableCompat.create(
                        container.context.resources,
                        R.drawable.ic_group_blue, null
                    )
                )
            }
            tvGroupName.text = messageData!!.entityName
            tvGroupName.visibility = if (messageData!!.entityType == 2) View.VISIBLE else View.GONE

            /*Reply action views*/
            val ivSendButton: ImageView = view.findViewById(R.id.ivSendButton)
            val iv_orange_member_view: ImageView =
                view.findViewById(R.id.iv_orange_member_view)
            // Badge shown for a direct chat (entityType 1) with an orange member, or for a group
            // (entityType 2) that is an orange group.
            iv_orange_member_view.visibility =
                if ((messageData!!.entityType == 1 && messageData!!.isOrangeMember() == true) || messageData!!.entityType == 2 && messageData!!.isOrangeGroup() == true
                ) View.VISIBLE else View.GONE
            val etMessage: EditText = view.findViewById(R.id.etMessage)
            // A non-empty picture path is loaded with Glide as a rounded image, using the no-user
            // image as placeholder and on error; a null or empty path shows initials from the
            // entity name instead.
            if (messageData!!.entityPic != null) {
                if (messageData!!.entityPic.isNotEmpty()) {
                    ivEntityPic.visibility = View.VISIBLE
                    tvInitials.visibility = View.GONE
                    var path = Helper.getInstance()
                        .getAttachmentPath(container.context, messageData!!.entityPic)
                    Glide.with(container.context).load(path)
                        .error(
                            ContextCompat.getDrawable(
                                container.context, R.drawable.ic_no_user_pic
                            )
                        )
                        .placeholder(
                            ContextCompat.getDrawable(
                                container.context, R.drawable.ic_no_user_pic
                            )
                        )
                        .transform(GlideRoundImageTransform(container.context))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ivEntityPic)
                } else {
                    ivEntityPic.visibility = View.GONE
                    tvInitials.visibility = View.VISIBLE
                    tvInitials.text = Helper.getInstance()
                        .getTheFirstCharFromEachWord(messageData!!.entityName)
                }
            } else {
                ivEntityPic.visibility = View.GONE
                tvInitials.visibility = View.VISIBLE
                tvInitials.text = Helper.getInstance()
                    .getTheFirstCharFromEachWord(messageData!!.entityName)
            }
            // Direct chats show the entity name; for other entities the sender's name goes here,
            // and the group name goes to tvGroupName.
            userName.text = Helper.getInstance()
                .captilizeText(if (messageData!!.entityType == 1) messageData!!.entityName else messageData!!.senderName)

            when (messageData!!.messageType) {
                0 -> {
                    // Reads messageList[position], which is the same object as messageData at the
                    // moment the page is built.
                    tvMessage.text =
                        Helper.getInstance().replaceSpecialChar(messageList[position].message)
                    tvMessage.movementMethod = LinkMovementMethod.getInstance()
                }

                // Type 1: the code from getFileIconPath chooses the display. 1 and 2 load an image
                // with Glide, 2 also gets a play button, 3 gets the audio row, and any other code
                // shows a generic file icon.
                1 -> {
                    val extension: Int =
                        FileFormatHelper.getInstance().getFileIconPath(messageData!!.attachment)
                    ivVideoButton.visibility = if (extension == 2) View.VISIBLE else View.GONE
                    // Tapping play swaps the thumbnail for the VideoView with a progress spinner.
                    // A downloaded file (isDownloaded == 1) is played from its stored path;
                    // otherwise the path is resolved through getAttachmentPath. Once prepared, the
                    // seek bar max is set to the duration and playback starts.
                    ivVideoButton.setOnClickListener { v: View? ->
                        Handler(Looper.getMainLooper()).post {
                            progressView.visibility = View.VISIBLE
                            ivAttachmentView.visibility = View.GONE
                            ivVideoButton.visibility = View.GONE
                            vvVideoView.visibility = View.VISIBLE
                            videoOptions.visibility = View.VISIBLE
                            playOrPause.visibility = View.VISIBLE
                            var videoPath: String = messageData!!.attachment
                            if (messageData!!.isDownloaded != 1) {
                                videoPath = Helper.getInstance().getAttachmentPath(
                                    AppSocket.context,
                                    messageData!!.attachment
                                )
                            }
                            vvVideoView.setVideoPath(videoPath)
                            vvVideoView.setOnPreparedListener {
                                progressView.visibility = View.GONE
                                videoSeekBar.max = vvVideoView.duration
                                vvVideoView.start()
                            }
                        }
                    }
                    ivGifView.visibility =
                        if (FileFormatHelper.getInstance().isGif(messageData!!.attachment)) View.VISIBLE else View.GONE
                    ivAttachmentView.visibility =
                        if (messageData!!.messageType == 1) View.VISIBLE else View.GONE
                    val layoutParams: ViewGroup.LayoutParams = ivAttachmentView.layoutParams
                    // Integer arithmetic: for deviceHeight 2400, 2400 / 3 = 800 and 2400 / 8 =
                    // 300, so the preview is 500 px tall.
                    layoutParams.height =
                        AppSocket.deviceHeight / 3 - AppSocket.deviceHeight / 8
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    ivAttachmentView.layoutParams = layoutParams

                    if (messageData!!.messageType == 1) {
                        when (extension) {
                            1, 2 -> {
                                rlAudioView.visibility = View.GONE
                                // Downloaded files use the stored attachment path directly; others
                                // are resolved to the local attachment path.
                                var path: String
                                path = if (messageData!!.isDownloaded == 1) {
                                    messageData!!.attachment
                                } else {
                                    Helper.getInstance()
                                        .getAttachmentPath(
                                            container.context,
                                            messageData!!.attachment
                                        )
                                }
                                if (extension == 2) {
                                    if (messageData!!.isDownloaded != 1) {
                                        val absPath: String =
                                            Helper.getInstance().getAttachmentPath(
                                                container.context,
                                                messageData!!.attachment
                                            )
                                        // A video that is not downloaded shows a .jpg sibling of
                                        // the resolved file as its thumbnail, for example
                                        // "/x/clip.mp4" becomes "/x/clip.jpg"; the resolved path
                                        // must contain a dot.
                                        path = absPath.substring(0, absPath.lastIndexOf(".")) + ".jpg"
                                    }
                                }
                                Glide.with(container.context)
                                    .load(path)
                                    .error(
                                        ContextCompat.getDrawable(
                                            container.context, R.drawable.ic_no_user_pic
                                        )
                                    )
                                    .placeholder(
                                        ContextCompat.getDrawable(
                                            container.context, R.drawable.ic_no_user_pic
                                        )
                                    )
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(ivAttachmentView)
                            }

                            3 -> {
                                rlAudioView.visibility = View.VISIBLE
                                // Each tap creates a new MediaPlayer, prepares it asynchronously
                                // and starts it when ready. It is released on completion or on
                                // error; returning true from the error listener marks the error as
                                // handled, so the completion callback does not also run and
                                // release it twice.
                                playAudio.setOnClickListener(View.OnClickListener { view1: View? ->
                                    var path: String = messageData!!.attachment
                                    if (messageData!!.isDownloaded != 1) {
                                        path = Helper.getInstance().getAttachmentPath(
                                            AppSocket.context,
                                            messageData!!.attachment
                                        )
                                    }
                                    val player = MediaPlayer()
                                    player.setOnPreparedListener { mp -> mp.start() }
                                    player.setOnCompletionListener { mp -> mp.release() }
                                    player.setOnErrorListener { mp, _, _ ->
                                        mp.release()
                                        true
                                    }
                                    player.setDataSource(path)
                                    player.prepareAsync()
                                })
                            }

                            else -> {
                                // Unknown file kinds show the icon that getAttachmentIcon returns
                                // for the extension code, with no audio row.
                                ivAttachmentView.setImageResource(
                                    Helper.getInstance().getAttachmentIcon(extension)
                                )
                                rlAudioView.visibility = View.GONE
                            }
                        }
                    }
                    // The caption is hidden when it is null, blank or the literal text "null".
                    if (messageData!!.caption != null && messageData!!.caption.trim()
                            .isNotEmpty()) {
                        if (messageData!!.caption.trim() != "null") {
                            tvCaption.text =
                                Helper.getInstance().replaceSpecialChar(messageData!!.caption)
                            tvCaption.visibility = View.VISIBLE
                        } else tvCaption.visibility = View.GONE
                    } else {
                        tvCaption.visibility = View.GONE
                    }
                }

                // Type 2: the message body is JSON; a missing key gives optString's "" and leaves
                // that field empty.
                2 -> {
                    val dataJson: JSONObject =
                        Helper.stringToJsonObject(messageData!!.message)
                    contactPhone.text = dataJson.optString("contact_number")
                    contactName.text = dataJson.optString("contact_name")
                }

                // Type 3: a MapView needs its lifecycle forwarded by hand, so onCreate and
                // onResume are called here and paired with onPause and onDestroy in destroyItem.
                // getMapAsync then calls back into onMapReady.
                3 -> {
                    val dataJson: JSONObject =
                        Helper.stringToJsonObject(messageData!!.message)

                    locationAddress.text = dataJson.optString("location_address")
                    locationName.text = dataJson.optString("location_name")
                    sharedLocationMap.onCreate(null)
                    sharedLocationMap.onResume()
                    sharedLocationMap.onLowMemory()
                    sharedLocationMap.getMapAsync(this)
                }

                // Type 26: the code is taken from "codedata" in the message JSON. The attachment
                // file's content is used instead when the message is blank or "null", parsing
                // throws, or codedata is empty or "null". trim { it <= ' ' } also strips control
                // characters.
                26 -> {
                    var code: String = ""
                    if (messageData!!.message != null && messageData!!.message.trim { it <= ' ' }
                            .isNotEmpty()) {
                        try {
                            if (messageData!!.message.trim { it <= ' ' } != "null") {
                                val messageObj: JSONObject =
                                    Helper.stringToJsonObject(messageData!!.message)
                                code = messageObj.optString("codedata")
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    if (code.trim { it <= ' ' }.isNotEmpty()) {
                        if (code.trim { it <= ' ' } == "null") {
                            code = Helper.getInstance().getTheFileContent(messageData!!.attachment)
                        }
                    } else {
                        code = Helper.getInstance().getTheFileContent(messageData!!.attachment)
                    }
                    cvCodeView.setOnHighlightListener(this)
                        .setTheme(Theme.ARDUINO_LIGHT)
                        .setCode(code + "\n")
                        .setLanguage(LanguageNew.AUTO)
                        .setWrapLine(false)
                        .setFontSize(14F)
                        .setZoomEnabled(true)
                        .setShowLineNumber(true)
                        .setStartLineNumber(1)
                        .apply()
                }
            }
            // Blank input is ignored. After sending, the page is removed and the service is told
            // to refresh or close, so replying also dismisses that message.
            ivSendButton.setOnClickListener(View.OnClickListener { v: View? ->
                if (etMessage.text.toString().trim().isNotEmpty()) {
                    sendTextMessage(
                        etMessage.text.toString(),
                        messageData!!.entityType,
                        messageData!!.entityId,
                        messageData!!.messageId
                    )
                    messageList.remove(messageData)
                    notifyDataSetChanged()
                    checkAndCloseTheService()
                }
            })
            container.addView(view)
            return view
        }

        /**
         * Posts -1 when no pages remain, closing the dialog, or -2 to update the count label that
         * this nested class cannot reach. Nothing happens if the service handler is not
         * registered.
         */
        private fun checkAndCloseTheService() {
            if (messageList.size == 0) {
                if (HandlerHolder.trumpetService != null) {
                    HandlerHolder.trumpetService!!.obtainMessage(-1).sendToTarget()
                }
            } else {
                if (HandlerHolder.trumpetService != null) {
                    HandlerHolder.trumpetService!!.obtainMessage(-2).sendToTarget()
                }
            }
        }

        /**
         * A null map is ignored; otherwise content updates are delegated to updateMapContents.
         */
        override fun onMapReady(googleMap: GoogleMap?) {
            if (googleMap != null) {
                updateMapContents()
            }
        }

        fun updateMapContents() {}

        /**
         * Saves the reply locally first, then sends it over the socket. The local record must get
         * a positive id from saveReply, or the method stops. Listeners get code 11 with that id.
         * With no connectivity, no socket, or a disconnected socket (which is asked to connect)
         * the method returns after the local save and emits nothing. Otherwise the text is
         * encrypted with a key tied to the sender, receiver, entity and device message id, and
         * emitted as "reply_message". An empty encryption result or an exception aborts the send.
         */
        private fun sendTextMessage(
            messageText: String, entityType: Int, receiver_id: String,
            message_id: String
        ) {
            try {
                if (messageText.trim { it <= ' ' }.isEmpty()) {
                    return
                }
                var mMessage = messageText
                var deviceMessageId: Long = 0
                val jsonArrReceivers = JSONArray()
                val calender: Calendar = Calendar.getInstance()
                // In SimpleDateFormat, S counts milliseconds, so SSSSSS prints the millisecond
                // value zero-padded to six digits: 42 ms becomes "000042".
                val df = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSSSSS",
                    Locale.getDefault()
                )
                val date1 = df.format(calender.time)
                val message: JSONObject = JSONObject()
                message.put("message_type", 0)
                // The local record gets message_id 0, while original_message_id links it to the
                // message being replied to.
                message.put("message_id", 0)
                message.put("is_forward", 0)
                message.put("is_forkout", 0)
                message.put("sender_id", AppSocket.loginUserID)
                message.put("receiver_id", receiver_id)
                message.put("attachment", "")
                message.put("is_reply", 1)
                message.put("original_message_id", message_id)
                message.put("is_sync", 0)
                message.put("is_read", 0)
                message.put("is_delivered", 0)
                message.put("created_at", date1)
                message.put("updated_at", date1)
                message.put("entity", entityType)
                message.put("status", 1)
                // is_group is set only for entityType 1 or 2; any other value leaves the key out.
                if (entityType == 1) {
                    message.put("is_group", 0)
                } else if (entityType == 2) {
                    message.put("is_group", 1)
                }
                message.put("message", messageText)
                // The return value is used as the device-side message id; 0 or less means the save
                // failed, and nothing is announced or sent.
                deviceMessageId = conversationTable!!.saveReply(message)
                if (deviceMessageId > 0) {
                    val replySent: JSONObject = JSONObject()
                    // Payload for code 11 on both handlers, each of which is skipped if not
                    // registered.
                    replySent.put("devMsgId", deviceMessageId)
                    replySent.put("val", true)
                    replySent.put("count", true)
                    if (HandlerHolder.conversationHandler != null) {
                        HandlerHolder.conversationHandler!!.obtainMessage(
                            11,
                            replySent
                        ).sendToTarget()
                    }
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler!!.obtainMessage(11,
                            replySent).sendToTarget()
                    }
                } else {
                    return
                }
                mSocket = getSocket()

                try {
                    val newJsonObject: JSONObject = JSONObject()
                    // When offline, the reply stays only in the local table with is_sync 0.
                    if (Helper.getConnectivityStatus(AppSocket.context)) {
                        if (mSocket == null || !mSocket!!.connected()) {
                            if (mSocket != null) {
                                if (!mSocket!!.connected()) {
                                    mSocket!!.connect()
                                }
                                return
                            } else {
                                return
                            }
                        }
                        newJsonObject.put("sender_id", AppSocket.loginUserID)
                        newJsonObject.put("receiver_id", receiver_id)
                        // Concatenates the device message id with the stored device_id and
                        // uuid_number preferences; the same string is used as android_dev_msg_id
                        // and as input to the key lookup, so the two must match.
                        val android_devMsgid = StringBuilder()
                        android_devMsgid.append(deviceMessageId)
                            .append(AppSocket.sharedPreferences.getString("device_id", ""))
                            .append(AppSocket.sharedPreferences.getString("uuid_number", ""))
                        newJsonObject.put("android_dev_msg_id", android_devMsgid.toString())
                        // Any exception while deriving the key or encrypting ends the send
                        // silently, after the local save.
                        val ret_msg: String? = try {
                            val encrypted_secret_key =
                                Helper.getInstance().getTheEncryptionSecretKey(AppSocket.context,
                                    AppSocket.loginUserID,
                                    receiver_id,
                                    entityType,
                                    android_devMsgid.toString())
                            Helper.getInstance().cryptLibEncryptMessage(mMessage, encrypted_secret_key, entityType, receiver_id)
                        } catch (e: Exception) {
                            return
                        }
                        if (ret_msg != null && !ret_msg.trim { it <= ' ' }.isEmpty()) {
                            mMessage = ret_msg
                        } else {
                            showToast(AppSocket.context.getString(R.string.Cannot_encrypt_messages_to_this) + ' ' + (if (entityType == 1) AppSocket.context.getString(
                                R.string.user
                            ) else AppSocket.context.getString(R.string.group)) + '.')
                            return
                        }
                        newJsonObject.put("message", mMessage)
                        // Unlike the local record, the socket payload's message_id is the id of
                        // the message being replied to.
                        newJsonObject.put("message_id", message_id)
                        newJsonObject.put("message_type", 0)
                        newJsonObject.put("attachment", "")
                        // A fresh timestamp in the same six-S format, converted by
                        // localTimeToIndiaTime before sending.
                        val date: String = df.format(System.currentTimeMillis())
                        newJsonObject.put("created_at", Helper.getInstance().localTimeToIndiaTime(date))
                        newJsonObject.put("status", 1)
                        newJsonObject.put("platform", 3)
                        newJsonObject.put("entity", entityType)
                        mSocket!!.emit("reply_message", newJsonObject)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun showToast(message: String) {}

        /**
         * Prefers AppSocket.mSocket while the main activity handler is registered; otherwise, if
         * the background service handler exists, it takes that service's socket, picking the
         * service class by Android version. If neither case applies, the previously cached mSocket
         * is kept. A disconnected socket is asked to connect, but the socket is returned before
         * the connection finishes, so callers must check connected() themselves.
         */
        fun getSocket(): Socket? {
            try {
                if ((HandlerHolder.mainActivityUiHandler != null) && (AppSocket.mSocket != null)) {

                    //mainActivity opened and socket available
                    mSocket = AppSocket.mSocket
                } else if (HandlerHolder.backgroundservice != null) {
                    //mainActivity closed
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mSocket = BackgroundServiceForOreo.getSocketon()
                    } else {
                        mSocket = SocketService.getSocketOn()
                    }
                }
                // Returns null early when no socket was found, so connect is never called on null.
                if (mSocket == null) {
                    return mSocket
                }
                if (!mSocket!!.connected()) {
                    mSocket!!.connect()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mSocket
        }

        /**
         * The highlight listener callbacks are required by CodingView's interface; none of them
         * does anything.
         */
        override fun onStartCodeHighlight() {}

        override fun onFinishCodeHighlight() {}

        override fun onFontSizeChanged(sizeInPx: Int) {}

        override fun onLineClicked(lineNumber: Int, content: String) {}

        override fun onLanguageDetected(language: LanguageNew, matchedRelevance: Int) {}
    }

    /**
     * Static state shared by the service and the nested adapter, and kept for the life of the
     * process across service instances; messageList is the single source of pages.
     */
    companion object {
        var mGoogleMap: GoogleMap? = null
        /**
         * Mutated by the handler, the service helpers and the adapter's click listeners; each
         * mutation is followed by a posted notifyDataSetChanged or a -1/-2 message.
         */
        var messageList: ArrayList<History> = arrayListOf()
        /**
         * Set in onStartCommand; the handler and sendTextMessage dereference it with !!, so they
         * rely on onStartCommand having run first.
         */
        var conversationTable: ConversationTable? = null
        /**
         * Socket cache written by getSocket and read by sendTextMessage.
         */
        var mSocket: Socket? = null
        /**
         * Set to the running service in onStartCommand.
         */
        var context: Context? = null
    }
}
