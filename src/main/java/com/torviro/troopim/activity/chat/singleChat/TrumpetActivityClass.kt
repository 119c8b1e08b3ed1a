/*
 * Shows incoming chat messages as a swipeable stack of pages that can appear over the lock screen,
 * where each page can be answered with a quick text reply or dismissed. The list of messages lives
 * in the companion object, so the activity, its handler and the nested pager adapter all read and
 * change the same list. Other components drive it by posting numbered messages to the handler
 * stored in HandlerHolder.trumpetService: add, remove, edit, delete, refresh the count, or finish.
 * onCreate must register that handler before it loads anything, and onDestroy clears it. A reply
 * is saved locally first, then announced to the conversation handlers, encrypted, and emitted over
 * the socket.
 */
package com.torviro.troopim.activity.chat.singleChat

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.torviro.troopim.CustomView.PoppinsMediumTextView
import com.torviro.troopim.HandlerHolder
import com.torviro.troopim.Helper.FileFormatHelper
import com.torviro.troopim.Helper.GlideRoundImageTransform
import com.torviro.troopim.Helper.Helper
import com.torviro.troopim.R
import com.torviro.troopim.activity.chat.AppBaseCompactActivity
import com.torviro.troopim.activity.chat.recent.History
import com.torviro.troopim.database.ConversationTable
import com.torviro.troopim.database.UsersTable
import com.torviro.troopim.service.BackgroundServiceForOreo
import com.torviro.troopim.service.SocketService
import com.torviro.troopim.socket.AppSocket
import com.torviro.troopim.syntax.CodingView
import com.torviro.troopim.syntax.LanguageNew
import com.torviro.troopim.syntax.Theme

import io.socket.client.Socket

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class TrumpetActivityClass : AppBaseCompactActivity() {

    /**
     * Created without a looper, so it runs on the thread that builds the activity, which is the
     * main thread. Every case works on the shared messageList, and the cases that touch views wrap
     * that work in a main-looper post.
     */
    private val uiHanlder = object :Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // msg.what picks the action. 0 adds one message, -1 finishes the activity, -2 only
            // refreshes the counter label, 2 and 3 remove a batch of ids, 4 removes a deleted
            // message, 5 applies an edit, and 6 checks chat permission for a user id.
            when(msg.what){
                //NEW MESSAGE HANDLER: ADDS THE MESSAGE TO THE TOP OF THE STACK
                0 -> {
                    val jData = msg.obj as JSONObject
                    // The full History row is loaded from the local database by message id, so the
                    // sender must have stored the message before posting to this handler.
                    val recentMsg = conversationTable!!.getRecentMessageByMessageId(jData.optString("message_id"),false,AppSocket.loginUserID)
                    // Index 0 puts the newest message on the first page, ahead of older ones,
                    // while onCreate appends to the end.
                    messageList.add(0,recentMsg)
                    Handler(Looper.getMainLooper()).post {
                        adapter.notifyDataSetChanged()
                        // The label reads the adapter count after notifyDataSetChanged. With three
                        // messages it becomes the Close_All text followed by "( 3 )".
                        findViewById<PoppinsMediumTextView>(R.id.tvCloseView).text = getString(R.string.Close_All)+"( "+adapter.getCount()+" )"
                    }
                }
                -1->{
                    // Sent by removal paths once the list is empty, so the stack closes when
                    // nothing is left to show.
                    finish()
                }
                -2->{
                    Handler(Looper.getMainLooper()).post {
                        if (adapter != null)
                            // Sent by the adapter after a single page is closed or replied to
                            // while other pages remain. This case changes only the label, because
                            // the adapter has already refreshed itself.
                            findViewById<PoppinsMediumTextView>(R.id.tvCloseView).text = getString(R.string.Close_All)+"( "+adapter.getCount()+" )"
                    }
                }
                //REMOVES THE LISTED MESSAGES FROM THE STACK
                2->{
                    // Cases 2 and 3 expect a JSON object whose "message_id" is an array. A missing
                    // or empty array is ignored.
                    val jMsgStatus = msg.obj as JSONObject
                    val jMessageIDArr = jMsgStatus.optJSONArray("message_id")
                    if(jMessageIDArr != null && jMessageIDArr.length() > 0) {
                        updateTheTrumpetView(jMessageIDArr)
                    }
                }
                //REMOVES THE LISTED MESSAGES FROM THE STACK
                3->{
                    val jMsgStatus = msg.obj as JSONObject
                    val jMessageIDArr = jMsgStatus.optJSONArray("message_id")
                    if(jMessageIDArr != null && jMessageIDArr.length() > 0) {
                        updateTheTrumpetView(jMessageIDArr)
                    }
                }
                //DELETED MESSAGE HANDLER
                4->{
                    // For a delete, the id is read from the nested "original_message" object, not
                    // from the top level.
                    val deleteMsg = msg.obj as JSONObject
                    val jOriginalMessage = deleteMsg.optJSONObject("original_message")
                    if(jOriginalMessage != null && jOriginalMessage.has("message_id"))
                        removeTheTrumpetMessae(jOriginalMessage.optString("message_id"))
                }
                //EDIT MESSAGE HANDLER
                5 -> {
                    // For an edit, the id, new text, type and edit time are all read from the top
                    // level of the object.
                    val jEditedMessage = msg.obj as JSONObject

                    if (jEditedMessage.has("message_id"))
                        updateTheTrumpetMessageEdit(jEditedMessage)
                }

                //USER PERMISSION CHECK
                6->{
                    // The payload here is a plain user id string. A blank value or the literal
                    // "null" skips the check.
                    val userID = msg.obj as String
                    if (userID.trim().isNotEmpty() && userID.trim() != "null") {
                        val updatedUser = UsersTable.getInstance(context!!).getProfile(userID)
                        val isOrangeMember = UsersTable.getInstance(context!!).isOrangeMember(AppSocket.loginUserID)
                        // && binds tighter than ||, so the toast is shown when checkUserPermission
                        // fails, or when the user is not global (value other than 1) and is in a
                        // different unit. A global user in another unit passes unless
                        // checkUserPermission fails.
                        if (updatedUser != null && (!Helper.getInstance().checkUserPermission(updatedUser, isOrangeMember)
                                    || updatedUser.getIsGlobalUser() != 1 && updatedUser.getUnitId() != AppSocket.unitID)) {
                            showToast(getString(R.string.You_dont_have_permission_to_chat_with_this_user))
                        }
                    }
                }
            }
        }
    }

    /**
     * Static state shared by every instance and by TrumpetAdapter, which is a nested class with no
     * activity reference. It lasts as long as the process, not as long as one activity.
     */
    companion object{
        /**
         * The last socket found by either getSocket. If a later lookup finds nothing, it keeps its
         * previous value.
         */
        var mSocket: Socket?=null
        /**
         * Set in initview. Code that reaches it before the first onCreate throws because the
         * lateinit is not yet set.
         */
        lateinit var adapter:TrumpetAdapter
        /**
         * Not cleared in onDestroy, so pages still left when the activity closes stay in the list
         * for the next launch.
         */
        var messageList = ArrayList<History>()
        /**
         * Used by the adapter for inflating, Glide and resources. It is set on create and cleared
         * only by the same instance.
         */
        var context: Context? = null
        /**
         * Loaded once and reused across launches.
         */
        var conversationTable: ConversationTable? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window appear above the keyguard. It must be set before content is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) // To show even when the device is Locked
        setContentView(R.layout.trumpet_view)
        // Registered before the list is loaded, so messages posted from now on reach this handler.
        HandlerHolder.trumpetService = uiHanlder
        context = this
        if(TrumpetActivityClass.conversationTable == null){
            TrumpetActivityClass.conversationTable = ConversationTable.getInstance(applicationContext)
        }
        // The launch intent may carry one message as a JSON string. Only its "message_id" is used,
        // to look up the stored row. Nothing is added while no user is logged in.
        if(intent != null && intent.getStringExtra("message") != null){
           val jData = Helper.stringToJsonObject(intent.getStringExtra("message"))
            if(jData.has("message_id") && AppSocket.loginUserID != null){
                val recentMsg = conversationTable!!.getRecentMessageByMessageId(jData.optString("message_id"),false,AppSocket.loginUserID)
                messageList.add(recentMsg)
            }
        }
        // The adapter is built last, so its first getCount already includes the message from the
        // intent.
        initview()
    }

    private fun initview() {
       // A new adapter replaces the shared one, and the companion property then points to the
       // current activity's pager.
       adapter = TrumpetAdapter()
        findViewById<ViewPager>(R.id.swipeStack).adapter = adapter
    }

    override fun onDestroy() {
        HandlerHolder.trumpetService = null
        // An older instance being destroyed after a newer one started leaves the newer context in
        // place.
        if (context === this) context = null
        super.onDestroy()
    }

    /**
     * Only the first row with a matching id is changed. The posted refresh runs whenever the list
     * is not empty, even if nothing matched.
     */
    private  fun updateTheTrumpetMessageEdit(editMessage:JSONObject){
        if(messageList.size > 0){
            for(i in 0 until messageList.size){
                if(messageList[i].messageId == editMessage.optString("message_id")){
                    messageList[i].message = editMessage.optString("message")
                    messageList[i].messageType = editMessage.optInt("message_type")
                    messageList[i].edittedAt = editMessage.optString("edited_at")
                    break
                }
            }
                // Posted to the main looper, and POSITION_NONE in the adapter makes every page
                // rebuild with the edited text.
                Handler(Looper.getMainLooper()).post {
                    if (adapter != null)
                    adapter.notifyDataSetChanged()
                }

        }
    }

    /**
     * Removes at most one row, the first with this id. A non-empty list is refreshed even when no
     * row matched.
     */
    private fun removeTheTrumpetMessae(message_id:String){
        if(messageList.size > 0){
            for(i in 0 until messageList.size){
                if(messageList[i].messageId == message_id){
                    messageList.removeAt(i)
                    break
                }
            }
            // Emptying the list sends -1 to this activity's own handler, which calls finish.
            if(messageList.size == 0){
                uiHanlder.obtainMessage(-1).sendToTarget()
            }else{
                Handler(Looper.getMainLooper()).post {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged()
                        findViewById<PoppinsMediumTextView>(R.id.tvCloseView).text = getString(R.string.Close_All)+"( "+adapter.getCount()+" )"
                    }
                }
            }
        }
    }

    /**
     * Collects matching indices first and removes afterwards, so the loop never changes the list
     * it is scanning.
     */
    private fun updateTheTrumpetView(messageIds: JSONArray?) {
        if(messageIds != null && messageIds.length() > 0) {
            if(messageList.size > 0) {
                val alRemoveIndex = ArrayList<Int>()
                for (j in 0 until messageIds.length()) {
                    for (i in 0 until messageList.size) {
                        // opt(j).toString() lets numeric ids in the array match string message
                        // ids. For example, 42 becomes "42".
                        if(messageList[i].messageId == messageIds.opt(j).toString()){
                            alRemoveIndex.add(i)
                        }
                    }
                }
                // An id listed twice in the array adds the same index twice, so distinct stops a
                // second removal at that index. With matches at indices 1 and 3, index 3 is
                // removed before index 1.
                if (alRemoveIndex.size > 0) {
                    // remove from the highest index down so earlier removals don't shift the later indices
                    for (index in alRemoveIndex.distinct().sortedDescending()) {
                        messageList.removeAt(index)
                    }
                }
                // The same rule as single removal applies: an empty stack finishes the activity,
                // otherwise the pages and the counter are refreshed.
                if(messageList.size == 0){
                    uiHanlder.obtainMessage(-1).sendToTarget()
                }else{
                    Handler(Looper.getMainLooper()).post {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged()
                            findViewById<PoppinsMediumTextView>(R.id.tvCloseView).text = getString(R.string.Close_All)+"( "+adapter.getCount()+" )"
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the socket held in the companion after trying to refresh it. The adapter has its own
     * copy of this lookup.
     */
    fun getSocket(): Socket? {
        try {
            // The app-wide socket is preferred while the main activity's handler is registered.
            if (HandlerHolder.mainActivityUiHandler != null && AppSocket.mSocket != null) {
                mSocket = AppSocket.mSocket
            } else if (HandlerHolder.backgroundservice != null) {
                // Otherwise the socket comes from the background service that matches the running
                // API level. Android O and later use the Oreo service.
                mSocket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    BackgroundServiceForOreo.getSocketon()
                } else {
                    SocketService.getSocketOn()
                }
            }
            // connect() only starts a connection and does not wait, so the returned socket may
            // still be disconnected.
            if (mSocket != null) {
                if (!mSocket!!.connected()) mSocket!!.connect()
            }

        } catch (e: Exception) {
            // Failures are logged and the previous mSocket, possibly null, is returned.
            e.printStackTrace()
        }
        return mSocket
    }

    private fun showToast(s: String) {

    }

    /**
     * Each page shows one entry of the shared messageList. The adapter also acts as the highlight
     * listener for code snippets and as the map callback for locations.
     */
    class TrumpetAdapter() : PagerAdapter(),CodingView.OnHighlightListener,OnMapReadyCallback {
        override fun getCount(): Int {
            // Reads the shared list directly, so any change to messageList must be followed by
            // notifyDataSetChanged on the main thread.
            return messageList.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
        }

        override fun getItemPosition(`object`: Any): Int {
            // Reporting every page as gone makes ViewPager destroy and rebuild all pages on each
            // notifyDataSetChanged, so pages always match the current list order.
            return POSITION_NONE
        }
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            val page = `object` as View
            // A visible location panel means instantiateItem ran the map lifecycle for this page.
            // The MapView is paused and destroyed before the page is dropped.
            if (page.findViewById<RelativeLayout>(R.id.rlLocationView).visibility == View.VISIBLE) {
                val pageMap = page.findViewById<MapView>(R.id.sharedLocationMap)
                pageMap.onPause()
                pageMap.onDestroy()
            }
            // The page is removed from the pager only after map cleanup.
            container.removeView(`object` as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflates the page with the shared context, so the activity must have been created.
            val view = LayoutInflater.from(context!!).inflate(R.layout.row_item, container, false)
            // The row is captured here, and the listeners below act on this object, not on the
            // position, which can change after removals.
            val data = messageList[position]
            // Dismissing a page removes it by identity and then tells the activity either to
            // finish or to update its counter.
            view.findViewById<ImageView>(R.id.ivCloseTheSingleView).setOnClickListener { _->
                messageList.remove(data)
                this.notifyDataSetChanged()
                checkAndCloseTheService()
            }
            val tvIcon = view.findViewById<TextView>(com.torviro.troopim.R.id.TextView)
            val tvUserName = view.findViewById<TextView>(R.id.userName)
            val tvGroupName = view.findViewById<TextView>(R.id.tvGroupName)
            val ivLogo = view.findViewById<ImageView>(com.torviro.troopim.R.id.ivLogo)
            val ivGroupIcon = view.findViewById<ImageView>(R.id.groupIcon)
            val tvTextMessage = view.findViewById<TextView>(R.id.tvMessage)
            // Each panel is shown only for its own message type. Type 0 shows the text, 1 the
            // attachment, 2 the contact, 3 the location, 24 the metadata and 26 the code snippet.
            tvTextMessage.visibility = if (data.messageType == 0) View.VISIBLE else View.GONE
            val rlAttachmentView = view.findViewById<RelativeLayout>(R.id.rlAttachmentView)
            rlAttachmentView.visibility = if (data.messageType == 1) View.VISIBLE else View.GONE
            val ivAttachmentView = view.findViewById<ImageView>(R.id.ivAttachmentView)
            val ivVideoButton = view.findViewById<ImageView>(R.id.ivVideoButton)
            val ivGifView = view.findViewById<ImageView>(R.id.ivGifView)
            val tvCaption = view.findViewById<TextView>(R.id.tvCaption)
            val vvVideoView = view.findViewById<VideoView>(R.id.vvVideoView)
            val progressView = view.findViewById<ProgressBar>(R.id.progressView)

//            CONTACT VIEW AND ITS CONTENTS
            val rlContactView = view.findViewById<RelativeLayout>(R.id.rlContactView)
            rlContactView.visibility = if (data.messageType == 2) View.VISIBLE else View.GONE
            val ivContactPic = view.findViewById<ImageView>(R.id.contactPic)
            val tvContactName = view.findViewById<TextView>(R.id.contactName)
            val tvcontactPhone = view.findViewById<TextView>(R.id.contactPhone)
            val btnCall = view.findViewById<ImageButton>(R.id.sharedContactCall)
            val btnAddContact = view.findViewById<ImageButton>(R.id.sharedContactAddtoContacts)

            //             LOCATION VIEW
            val rlLocationView = view.findViewById<RelativeLayout>(R.id.rlLocationView)
            rlLocationView.visibility = if (data.messageType == 3) View.VISIBLE else View.GONE
            val mapView = view.findViewById<MapView>(R.id.sharedLocationMap)
            val tvLocationName = view.findViewById<TextView>(R.id.locationName)
            val tvLocationAddress = view.findViewById<TextView>(R.id.locationAddress)

            //             META DATA VIEW
            val rlMetaDataView = view.findViewById<RelativeLayout>(R.id.rlMetaDataView)
            rlMetaDataView.visibility = if (data.messageType == 24) View.VISIBLE else View.GONE
            val ivMetaDataIcon = view.findViewById<ImageView>(R.id.metadata_image)
            val tvMetaDataTitle = view.findViewById<TextView>(R.id.metadata_title)
            val tvMetaDataDesc = view.findViewById<TextView>(R.id.metadata_description)
            val tvMetaDataWeb = view.findViewById<TextView>(R.id.metadata_website)

            //CODE SNIPPET VIEW
            val rlCodeSnippetView = view.findViewById<RelativeLayout>(R.id.rlCodeSnippetView)
            rlCodeSnippetView.visibility = if (data.messageType == 26) View.VISIBLE else View.GONE
            val cvCodeView = view.findViewById<CodingView>(R.id.cvCodeView)

            val rlAudioView = view.findViewById<RelativeLayout>(R.id.rlAudioView)
            // Types 1 and 23 start with the audio panel visible. For type 1, the attachment branch
            // below then shows or hides it by file type.
            rlAudioView.visibility = if (data.messageType == 1 || data.messageType == 23) View.VISIBLE else View.GONE
            val playAudio = view.findViewById<ImageButton>(R.id.playAudio)
            val audioMessageTime = view.findViewById<TextView>(R.id.audioMessageTime)
            val audioProgress = view.findViewById<SeekBar>(R.id.audioProgress)

            // The group icon and group name appear only when the entity type is 2.
            ivGroupIcon.visibility = if (data.getEntityType() == 2) View.VISIBLE else View.GONE
            // Devices before Lollipop load the vector drawable through VectorDrawableCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ivGroupIcon.setImageResource(R.drawable.ic_group_blue)
            } else {
                ivGroupIcon.setImageDrawable(VectorDrawableCompat.create(context!!.resources, R.drawable.ic_group_blue, null))
            }

            tvGroupName.text = data.getEntityName()
            tvGroupName.visibility = if (data.getEntityType() == 2) View.VISIBLE else View.GONE
            val ivSendButton = view.findViewById<ImageView>(R.id.ivSendButton)
            val ivOrangeMemberView = view.findViewById<ImageView>(R.id.iv_orange_member_view)
            // The badge shows for entity type 1 when the row is an orange member, and for type 2
            // when it is an orange group.
            ivOrangeMemberView.visibility =
                if ((data.getEntityType() == 1 && data.isOrangeMember()) || (data.getEntityType() == 2 && data.isOrangeGroup()))
                    View.VISIBLE else View.GONE

            val etSendText = view.findViewById<EditText>(R.id.etMessage)
            // With a picture, Glide loads it rounded and falls back to the no-user image. Without
            // one, the text icon shows initials built from entityName.
            if (data.entityPic != null && !data.entityPic.isEmpty()) {
                ivLogo.visibility = View.VISIBLE
                tvIcon.visibility = View.GONE
                val path = Helper.getInstance().getAttachmentPath(context!!, data.entityPic)
                Glide.with(context).load(path)
                    .error(ContextCompat.getDrawable(context!!, R.drawable.ic_no_user_pic))
                    .placeholder(ContextCompat.getDrawable(context!!, R.drawable.ic_no_user_pic))
                    .transform(GlideRoundImageTransform(context!!)).diskCacheStrategy(DiskCacheStrategy.ALL).into(ivLogo)
            } else {
                ivLogo.visibility = View.GONE
                tvIcon.visibility = View.VISIBLE
                tvIcon.text = Helper.getInstance().getTheFirstCharFromEachWord(data.entityName)
            }
            // For entity type 1 the title is the entity name. For other types it is the sender's
            // name, while the group name goes in its own view.
            tvUserName.text =Helper.getInstance().captilizeText(if (data.entityType == 1) data.entityName else data.getSenderName())
            when (data.messageType) {
                /* FOR NORMAL TEXT MESSAGE */
                0 -> {
                    // LinkMovementMethod makes links in the message text clickable.
                    tvTextMessage.text = Helper.getInstance().replaceSpecialChar(messageList[position].message)
                    tvTextMessage.movementMethod = LinkMovementMethod.getInstance()
                }
                2 -> {
                    // For contacts, the message body is a JSON object that holds the contact
                    // number and contact name.
                    val jContactDetails = Helper.stringToJsonObject(data.message)
                    tvcontactPhone.text = jContactDetails.optString("contact_number")
                    tvContactName.text = jContactDetails.optString("contact_name")
                }
                3 -> {
                    // For locations, the message body is a JSON object that holds the address and
                    // the name of the place.
                    val jLocationDetails = Helper.stringToJsonObject(data.message)
                    tvLocationAddress.text = jLocationDetails.optString("location_address")
                    tvLocationName.text = jLocationDetails.optString("location_name")
                    // MapView needs its lifecycle calls forwarded by hand. onCreate gets null
                    // because no saved state exists, and getMapAsync later calls onMapReady on
                    // this adapter.
                    mapView.onCreate(null)
                    mapView.onResume()
                    mapView.onLowMemory()
                    mapView.getMapAsync(this)
                }
                26 -> {
                    var codesnippet = String()
                    // The snippet text comes from "codedata" in the JSON body. A null, blank or
                    // "null" body, or one that fails to parse, leaves it empty.
                    if (data.message != null && data.message.trim { it <= ' ' }.isNotEmpty() && data.message.trim { it <= ' ' } != "null") {
                        try {
                            codesnippet =
                                Helper.stringToJsonObject(data.message)
                                    .optString("codedata")
                        } catch (e: Exception) {
                            codesnippet = ""
                            e.printStackTrace()
                        }
                    } else {
                        codesnippet = ""
                    }
                    // An empty snippet, or the literal string "null", is replaced by the content
                    // of the attachment file. So {"codedata":"null"} shows the file.
                    if (codesnippet.trim { it <= ' ' }.isNotEmpty()) {
                        if (codesnippet.trim { it <= ' ' } == "null") {
                            codesnippet =
                                Helper.getInstance().getTheFileContent(data.attachment)
                        }
                    } else {
                        codesnippet = Helper.getInstance().getTheFileContent(data.attachment)
                    }

                    // The snippet is shown with line numbers starting at 1, no wrapping, zoom
                    // enabled, and the language detected automatically. A newline is appended to
                    // the code first.
                    cvCodeView.setOnHighlightListener(this)
                        .setTheme(Theme.ARDUINO_LIGHT)
                        .setCode(codesnippet + "\n")
                        .setLanguage(LanguageNew.AUTO)
                        .setWrapLine(false)
                        .setFontSize(14f)
                        .setZoomEnabled(true)
                        .setShowLineNumber(true)
                        .setStartLineNumber(1)
                        .apply()
                }
                1 -> {
                    // The file type code decides the layout below. Code 2 gets the play button and
                    // a thumbnail, 1 an image, 3 the audio player, and anything else a generic
                    // icon.
                    val fileTypeCOnstant = FileFormatHelper.getInstance().getFileIconPath(data.attachment)
                    ivVideoButton.visibility =
                        if (fileTypeCOnstant == 2) View.VISIBLE else View.GONE
                    // Tapping play swaps the thumbnail for the VideoView and shows the spinner
                    // until the video size is known.
                    ivVideoButton.setOnClickListener { _ ->
                        Handler(Looper.getMainLooper()).post {
                            try {
                                progressView.visibility = View.VISIBLE
                                // A downloaded file (flag 1) plays from its stored path. Otherwise
                                // the path is resolved through getAttachmentPath.
                                var path: String = data.attachment
                                if (data.getIsDownloaded() != 1) {
                                    path = Helper.getInstance().getAttachmentPath(context!!, data.attachment)
                                }
                                ivAttachmentView.visibility = View.GONE
                                vvVideoView.visibility = View.VISIBLE

                                vvVideoView.setVideoURI(Uri.parse(path))
                                vvVideoView.requestFocus()
                                vvVideoView.start()
                                ivVideoButton.visibility = View.GONE
                                val mediaController = MediaController(context!!)
                                mediaController.setAnchorView(vvVideoView)
                                mediaController.setMediaPlayer(vvVideoView)
                                vvVideoView.setMediaController(mediaController)

                                // The prepared listener starts playback and hides the spinner once
                                // the player reports a video size.
                                vvVideoView.setOnPreparedListener { mp ->
                                    Handler(Looper.getMainLooper()).post { mp.start() }
                                    mp.setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener { mp, width, height ->
                                        Handler(Looper.getMainLooper()).post { progressView.visibility = View.GONE }
                                    })
                                }
                                // Completion restores the thumbnail and play button.
                                // notifyDataSetChanged then rebuilds every page because of
                                // POSITION_NONE.
                                vvVideoView.setOnCompletionListener { _ ->
                                    vvVideoView.visibility = View.GONE
                                    ivAttachmentView.visibility = View.VISIBLE
                                    ivVideoButton.visibility = View.VISIBLE
                                    notifyDataSetChanged()

                                }
                                // Restores the thumbnail like completion does. Returning true
                                // marks the error as handled, so VideoView shows no error dialog
                                // of its own.
                                vvVideoView.setOnErrorListener { mp, what, extra ->
                                    ivAttachmentView.visibility = View.VISIBLE
                                    vvVideoView.visibility = View.GONE
                                    ivVideoButton.visibility = View.VISIBLE
                                    notifyDataSetChanged()
                                    true
                                }
                            } catch (e: Exception) {
                                progressView.visibility = View.GONE
                                e.printStackTrace()
                            }
                        }
                    }
                    // The GIF marker is shown when FileFormatHelper detects a GIF attachment.
                    ivGifView.visibility =
                        if (FileFormatHelper.getInstance().isGif(data.attachment)) View.VISIBLE else View.GONE
                    ivAttachmentView.visibility = if (data.messageType == 1) View.VISIBLE else View.GONE
                    val layoutParam =ivAttachmentView.getLayoutParams()
                    // The preview takes a third of the device height. On a 1920-pixel screen that
                    // is 640 pixels.
                    layoutParam.height = AppSocket.deviceHeight/3
                    layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT
                    ivAttachmentView.setLayoutParams(layoutParam)
                    if (data.messageType == 1) {
                        if (fileTypeCOnstant == 1 || fileTypeCOnstant == 2) {
                            rlAudioView.visibility = View.GONE
                            var path: String = if (data.getIsDownloaded() == 1) {
                                data.attachment
                            } else {
                                Helper.getInstance().getAttachmentPath(context!!, data.attachment)
                            }

                            // For a video that is not downloaded, the preview loads an image with
                            // the same base name and a .jpg extension. For example, ".../clip.mp4"
                            // becomes ".../clip.jpg".
                            if (fileTypeCOnstant == 2 && data.getIsDownloaded() != 1) {
                                path = path.substring(0, path.lastIndexOf(".")) + ".jpg"
                            }
                            Glide.with(context!!).load(path).error(ContextCompat.getDrawable(context!!, R.drawable.ic_no_user_pic))
                                .placeholder(ContextCompat.getDrawable(context!!, R.drawable.ic_no_user_pic))
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivAttachmentView)
                        } else if (fileTypeCOnstant == 3) {
                            rlAudioView.visibility = View.VISIBLE
                            // Each tap creates a new MediaPlayer, which starts once prepared and
                            // is released when playback completes.
                            playAudio.setOnClickListener { _ ->
                                var path: String = data.attachment
                                if (data.getIsDownloaded() != 1) {
                                    path = Helper.getInstance().getAttachmentPath(context!!, data.attachment)
                                }
                                val mPlayer = MediaPlayer()
                                mPlayer.setDataSource(path)
                                mPlayer.setOnPreparedListener { it.start() }
                                mPlayer.setOnCompletionListener { it.release() }
                                mPlayer.prepareAsync()
                            }


                        } else {
                            // Types other than 1, 2 and 3 show a static icon chosen by the file
                            // type code instead of a preview.
                            ivAttachmentView.setImageResource(Helper.getInstance().getAttachmentIcon(fileTypeCOnstant))
                            rlAudioView.visibility = View.GONE
                        }
                    }
                    val fileCaption = data.getCaption()
                    // The caption is shown only when it is not null, not blank, and not the
                    // literal "null".
                    if (fileCaption != null) {
                        if (fileCaption.trim().isNotEmpty()) {
                            if (fileCaption.trim() != "null") {
                                tvCaption.text = Helper.getInstance().replaceSpecialChar(data.getCaption())
                                tvCaption.visibility = View.VISIBLE
                            } else {
                                tvCaption.visibility = View.GONE
                            }
                        } else {
                            tvCaption.visibility = View.GONE
                        }
                    } else {
                        tvCaption.visibility = View.GONE
                    }

                }
            }

            // A blank reply does nothing. Otherwise the reply is sent against this row's entity
            // and message id, and the page is removed as if it were closed.
            ivSendButton.setOnClickListener { _ ->
                if (etSendText.text.toString().trim().isNotEmpty()) {
                    sendTextMessage(etSendText.text.toString(),data.getEntityType(),data.getEntityId(),data.messageId)
                    messageList.remove(data)
                    this.notifyDataSetChanged()
                    checkAndCloseTheService()
                }
            }
            // The page itself is returned as the key object, which is what isViewFromObject
            // compares against.
            container.addView(view)
            return view
        }

        fun updateMapContents() {
        }

        /**
         * Being a nested class, the adapter reaches the activity only through the handler
         * registered in HandlerHolder. -1 finishes the activity and -2 updates the counter.
         */
        private fun checkAndCloseTheService(){
            if(messageList.size == 0) {
                if (HandlerHolder.trumpetService != null)
                    HandlerHolder.trumpetService.obtainMessage(-1).sendToTarget()
            }else{
                if (HandlerHolder.trumpetService != null)
                    HandlerHolder.trumpetService.obtainMessage(-2).sendToTarget()
            }
        }

        /**
         * Called after getMapAsync once the map is ready. A null map is ignored.
         */
        override fun onMapReady(googleMap: GoogleMap?) {
            if (googleMap != null) {
                updateMapContents()
            }
        }
        override fun onFinishCodeHighlight() {
            // no-op
        }

        override fun onStartCodeHighlight() {
            // no-op
        }
        override fun onLineClicked(lineNumber: Int, content: String) {
            // no-op
        }

        override fun onLanguageDetected(language: LanguageNew?, relevance: Int) {
            // no-op
        }

        override fun onFontSizeChanged(sizePx: Int) {
            // no-op
        }

          /**
           * Saves the reply locally, notifies the open conversation screens, and then tries to
           * send it over the socket. Each stage returns early on failure, so a saved reply may
           * never be emitted.
           */
          private fun sendTextMessage(msg: String, iEntityType: Int, strReceverId: String, strMessageId: String) {
            var iDeviceMessageId: Long = 0
            try {
                if (msg.trim { it <= ' ' }.isEmpty()) {
                    return
                }
                val jData = JSONObject()
                val jArrReceiverId = JSONArray()
                val calendar = Calendar.getInstance()
                // The format uses six S letters, and SimpleDateFormat pads milliseconds to that
                // width. At 123 ms the time ends in ".000123".
                val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.getDefault())
                val simpleDate = dateFormatter.format(calendar.time)
                jData.put("message_type", 0)
                jData.put("message_id", 0)
                jData.put("is_forward", 0)
                jData.put("is_forkout", 0)
                jData.put("sender_id", AppSocket.loginUserID)
                jData.put("receiver_id",strReceverId)
                jData.put("attachment", "") //NORMAL MESSAGE HAVE NO ATTACHMENTS
                // The local row is marked as a reply and linked to the message being answered
                // through original_message_id.
                jData.put("is_reply", 1)
                jData.put("original_message_id", strMessageId)
                jData.put("is_sync", 0)
                jData.put("is_read", 0)
                jData.put("is_delivered", 0)
                jData.put("created_at", simpleDate)
                jData.put("updated_at", simpleDate)
                jData.put("entity", iEntityType)
                jData.put("status", 1)
                // Entity type 1 stores is_group 0 and type 2 stores 1. Any other type leaves
                // is_group out.
                when (iEntityType) {
                    1 -> jData.put("is_group", 0)
                    2 -> jData.put("is_group", 1)
                }
                jData.put("message", msg)
                // saveReply returns the device message id. That id feeds the handlers and the
                // socket payload below.
                iDeviceMessageId = TrumpetActivityClass.conversationTable!!.saveReply(jData)
                if (iDeviceMessageId <= 0) { //LOCAL CONVERSATION UPDATE WITH THE NEW MESSAGE
                    return
                }
                val jHandlerData = JSONObject()
                // The same payload, with what code 11, goes to whichever of the conversation and
                // new-message handlers is registered.
                jHandlerData.put("devMsgId", iDeviceMessageId) //UNIQUE DEVICE MESSAGE ID FROM THE LOCAL DATABASE
                jHandlerData.put("val", true)
                jHandlerData.put("count", true)
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(11, jHandlerData).sendToTarget()
                }
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(11, jHandlerData).sendToTarget()
                }
                mSocket = getSocket()
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            val jMessage = JSONObject()
            try {
                // With no network, the method stops here. The reply stays saved locally but is not
                // emitted.
                if (!Helper.getConnectivityStatus(context!!)) { //CHECKING THE NETWORK AVAILABILITY
                    return
                }
                // A disconnected socket is told to connect, and this call then returns without
                // emitting.
                if (mSocket == null) return else if (!mSocket!!.connected()) {
                    mSocket!!.connect()
                    return
                }
                jMessage.put("sender_id", AppSocket.loginUserID)
                jMessage.put("receiver_id",strReceverId)

                // The id sent to the server joins the local id, the stored device id and the
                // stored uuid. For example, id 57 with device "d" and uuid "u" gives "57du".
                val strDeviceMessageID =
                    ("" + iDeviceMessageId + AppSocket.sharedPreferences.getString("device_id", "")
                            + AppSocket.sharedPreferences.getString("uuid_number", ""))
                jMessage.put("android_dev_msg_id", strDeviceMessageID)
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            val strEncryptedMsg: String?
            strEncryptedMsg = try {
                // The key passed to the encryption helper depends on the sender, the receiver, the
                // entity type and that device message id. Any exception ends the send silently.
                Helper.getInstance().cryptLibEncryptMessage(
                    msg,
                    Helper.getInstance().getTheEncryptionSecretKey(context!!,AppSocket.loginUserID,strReceverId,iEntityType,jMessage.optString("android_dev_msg_id")),
                    iEntityType,
                    strReceverId)
            } catch (e: Exception) {
                return
            }
            try {
                if (strEncryptedMsg != null && strEncryptedMsg.trim { it <= ' ' }.isNotEmpty()) {
                    jMessage.put("message", strEncryptedMsg) //NEW NORMAL MESSAGE
                    // message_id carries the id of the message being answered, not the new local
                    // id.
                    jMessage.put("message_id", strMessageId)
                    jMessage.put("message_type", 0) //MESSAGE TYPE NORMAL MESSAGE
                    jMessage.put("attachment", "") // NORMAL MESSAGE HAVE NO ATTACHMENTS
                    jMessage.put("created_at", Helper.getInstance().localTimeToIndiaTime(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.getDefault()).format(System.currentTimeMillis())))
                    jMessage.put("status", 1)
                    jMessage.put("platform", 3)
                    jMessage.put("entity", iEntityType) //RECENT MESSAGE ENTITY TYPE
                    // Emitted only when encryption produced non-blank text.
                    mSocket!!.emit("reply_message", jMessage)
                } else {
                    // When encryption returns nothing, showToast is called with text naming a user
                    // for entity type 1 and a group otherwise.
                    if(iEntityType == 1){
                        showToast(context!!.getString(R.string.Cannot_encrypt_messages_to_this)+" " + context!!.getString(R.string.user) + ".")
                    }else{
                        showToast(context!!.getString(R.string.Cannot_encrypt_messages_to_this)+" " + context!!.getString(R.string.group) + ".")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        private fun showToast(s: String) {

        }

        /**
         * Same lookup as the activity's getSocket, so sendTextMessage can reach the shared socket
         * without an activity instance.
         */
        fun getSocket(): Socket? {
            try {
                // The main app socket takes priority while the main activity handler is
                // registered. Otherwise the socket comes from the background service for the
                // running API level.
                if (HandlerHolder.mainActivityUiHandler != null && AppSocket.mSocket != null) {
                    mSocket = AppSocket.mSocket
                } else if (HandlerHolder.backgroundservice != null) {
                    mSocket = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        BackgroundServiceForOreo.getSocketon()
                    } else {
                        SocketService.getSocketOn()
                    }
                }
                // Only a connection attempt is started. The caller checks connected() again before
                // emitting.
                if (mSocket != null) {
                    if (!mSocket!!.connected()) mSocket!!.connect()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return mSocket
        }

    }
}
