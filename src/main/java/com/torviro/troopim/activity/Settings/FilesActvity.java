/*
 * Shows a Files screen with three tabs (media, documents, links), each hosted as a fragment in one
 * container. initView highlights and opens the media tab. Each tab click calls selectView to
 * recolor the tab labels and openThefragment to build the matching fragment, which addTheFragment
 * swaps in as a back-stack transaction. Every fragment receives activityHandler, whose messages
 * open Navigation's image viewer for a file described in JSON. uiHandler is published through
 * HandlerHolder.currentViewpager so other components can clear the fragment back stack, and
 * onDestroy removes it again.
 */
package com.torviro.troopim.activity.Settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.profile.fragments.DocumentViewFragment;
import com.torviro.troopim.activity.profile.fragments.ImageVideFragment;
import com.torviro.troopim.activity.profile.fragments.LinkViewFragment;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class FilesActvity extends AppBaseCompactActivity implements View.OnClickListener {

    ImageButton actionBack;
    TextView actionLable;

    TextView media_view;
    TextView doc_view;
    TextView link_view;
    FrameLayout container;

    /**
     * Tab identifiers shared by selectView and openThefragment; any other value makes both methods
     * do nothing.
     */
    public static int MEDIA=1;
    public static int DOC=2;
    public static int LINK=3;
    private long mLastClickTime = 0;

    //added for theme
    SharedPreferences sharedPreferences;
    String user_id;
    boolean is_group = false;
    boolean fragment_visible = false;
    Fragment fragment = null;
    /**
     * Tag of the most recently added tab fragment: "0" for media, "1" for documents, "2" for
     * links, as passed by openThefragment.
     */
    String fragment_tag = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read from the app preferences (mode 0 is private) and applied before
        // setContentView, because a theme set after inflation would not style views already
        // created; 1 means dark, and any other value, including a missing key, means light.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
        int theme = sharedPreferences.getInt("theme",0);
        if (theme==1) {
            setTheme(R.style.DarkTheme);
        }
        else{
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.profile_media_layout);
        // The same preference also sets AppCompat's app-wide night mode, so resources resolve to
        // the matching day or night variant.
        if(sharedPreferences.getInt("theme",0)==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // This is a static marker read by the socket layer to tell which screen is open; it is set
        // again in onResume because the field is static and any screen may assign it.
        AppSocket.SOCKET_OPENED_ACTIVITY=6;
        // Registers uiHandler globally so other components can ask this screen to clear its
        // fragment back stack; onDestroy unregisters it.
        HandlerHolder.currentViewpager=uiHandler;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSocket.SOCKET_OPENED_ACTIVITY=6;
    }
    private void initView() {

        actionBack = findViewById(R.id.action_back);

        actionLable = findViewById(R.id.action_lable);
        actionLable.setText(getString(R.string.Files));

        actionBack.setOnClickListener(this);

        media_view = findViewById(R.id.media_view);
        doc_view = findViewById(R.id.doc_view);
        link_view = findViewById(R.id.link_view);

        container = findViewById(R.id.container_frag_one);
        media_view.setOnClickListener(this);
        doc_view.setOnClickListener(this);
        link_view.setOnClickListener(this);

        // Media is the default tab: its label is highlighted and its fragment added, which also
        // puts the first entry on the back stack.
        selectView(MEDIA);
        openThefragment(MEDIA);


    }

     /**
      * The no-argument Handler binds to the creating thread's looper, here the main thread.
      * Message 1 queues one popBackStack per current back-stack entry, so three recorded tab
      * switches lead to three pops; other codes are ignored.
      */
     Handler uiHandler = new Handler(){
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (msg.what==1)
            {
                int fragmentStackSize = getSupportFragmentManager().getBackStackEntryCount();
                for (int index = 0; index < fragmentStackSize; ++index) {
                    getSupportFragmentManager().popBackStack();
                }
            }
        }
    };





    @Override
    public void onClick(View v) {

        // The back button goes through onBackPressed so the call-screen forwarding and back-stack
        // clearing there also apply. Each tab click recolors the labels and adds a fresh fragment,
        // even when that tab is already showing.
        switch (v.getId())
        {
            case R.id.action_back:


                onBackPressed();

                break;
            case R.id.media_view:

                selectView(MEDIA);
                openThefragment(MEDIA);
                break;
            case R.id.doc_view:

                selectView(DOC);
                openThefragment(DOC);

                break;
            case R.id.link_view:

                selectView(LINK);
                openThefragment(LINK);
                break;
        }
    }

    /**
     * Highlights the chosen tab: its text gets the select color and the other two get the unselect
     * color. Backgrounds differ per tab: the document tab gets a solid select or unselect color,
     * while media and links get a drawable when chosen and no background otherwise.
     */
    private void selectView(int select_view)
    {
        if (select_view==DOC)
        {

            doc_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_select_text_color));
            media_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_unselect_text_color));
            link_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_unselect_text_color));
            doc_view.setBackgroundColor(ContextCompat.getColor(FilesActvity.this, R.color.media_tab_select_color));
            media_view.setBackground(null);
            link_view.setBackground(null);

        }else  if (select_view==MEDIA)
        {

            media_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_select_text_color));
            doc_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_unselect_text_color));
            link_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_unselect_text_color));

            doc_view.setBackgroundColor(ContextCompat.getColor(FilesActvity.this, R.color.media_tab_unselect_color));
            media_view.setBackground(ContextCompat.getDrawable(FilesActvity.this, R.drawable.background_textview));
            link_view.setBackground(null);


        }else  if (select_view==LINK)
        {

            link_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_select_text_color));
            media_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_unselect_text_color));
            doc_view.setTextColor(ContextCompat.getColor(FilesActvity.this, R.color.media_unselect_text_color));

            doc_view.setBackgroundColor(ContextCompat.getColor(FilesActvity.this, R.color.media_tab_unselect_color));
            media_view.setBackground(null);
            link_view.setBackground(ContextCompat.getDrawable(FilesActvity.this, R.drawable.right_cornres_background));

        }
    }

    /**
     * Builds a new fragment for the chosen tab through its newInstance factory and hands it
     * activityHandler so that taps inside the fragment reach this activity. It keeps the fragment
     * in the fragment field and adds it with tag "0", "1" or "2".
     */
    private void openThefragment(int choice)
    {

        if (choice==MEDIA)
        {

            ImageVideFragment imageVideFragment = new ImageVideFragment();
            imageVideFragment = ImageVideFragment.newInstance(activityHandler);

            fragment = imageVideFragment;
            if (fragment != null) {
                addTheFragment(fragment, "0");
            }

        }else  if (choice==DOC)
        {
            DocumentViewFragment documentViewFragment = new DocumentViewFragment();
            documentViewFragment = DocumentViewFragment.newInstance(activityHandler);
            fragment = documentViewFragment;

            if (fragment != null) {
                addTheFragment(fragment, "1");
            }
        }else  if (choice==LINK)
        {

            LinkViewFragment linkViewFragment = new LinkViewFragment();
            linkViewFragment = LinkViewFragment.newInstance(activityHandler);
            fragment = linkViewFragment;
            if (fragment != null) {
                addTheFragment(fragment, "2");
            }
        }
    }

    /**
     * Receives item-open requests from the tab fragments. Codes 0, 1 and 2 are handled alike:
     * msg.obj must be a JSONObject whose file_path, rowid and receiver_id strings and entity
     * number go to the image viewer. Entity is passed as entity+1, so 0 becomes 1, and a missing
     * entity (optInt returns 0) also gives 1. Other codes are ignored.
     */
    Handler activityHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==0)
            {
                JSONObject jsonObject = (JSONObject) msg.obj;
                int entity = jsonObject.optInt("entity");
                Navigation.getInstance().imageViewer(FilesActvity.this,getSupportFragmentManager(),
                        jsonObject.optString("file_path"),jsonObject.optString("rowid"),
                        jsonObject.optString("receiver_id"),entity+1,true,false);
            }
            else if (msg.what==1)
            {
                JSONObject jsonObject = (JSONObject) msg.obj;
                int entity = jsonObject.optInt("entity");
                Navigation.getInstance().imageViewer(FilesActvity.this,getSupportFragmentManager(),
                        jsonObject.optString("file_path"),jsonObject.optString("rowid"),
                        jsonObject.optString("receiver_id"),entity+1,true, false);
            }
            else if (msg.what==2)
            {
                JSONObject jsonObject = (JSONObject) msg.obj;
                int entity = jsonObject.optInt("entity");
                Navigation.getInstance().imageViewer(FilesActvity.this,getSupportFragmentManager(),
                        jsonObject.optString("file_path"),jsonObject.optString("rowid"),
                        jsonObject.optString("receiver_id"),entity+1,true,false);
            }

        }
    };

    private void addTheFragment(Fragment fragment, String tag)
    {

        try {
            // Looks the container up again if initView has not bound it yet; without the container
            // view, no transaction is attempted.
            if (container == null)
                container = findViewById(R.id.container_frag_one);


            if (container != null) {

                fragment_tag = tag;
                // Each fragment gets a fresh arguments bundle holding the logged-in user's id from
                // AppSocket, with is_group fixed to false.
                Bundle bundle = new Bundle();
                bundle.putString("user_id",AppSocket.loginUserID);
                bundle.putBoolean("is_group",false);
                fragment.setArguments(bundle);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager
                        .beginTransaction();
                // The transaction is recorded on the back stack before the replace, so every tab
                // opening adds one entry. The initial media tab followed by taps on documents and
                // links leaves three entries, which onBackPressed and uiHandler later pop.
                ft.addToBackStack(null);
                ft.replace(R.id.container_frag_one, fragment, tag);
                ft.commit();
            }
        }catch (Exception e)
        {
            // Any exception from the transaction, such as committing after the state has been
            // saved, is printed and not rethrown.
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        // Drops pending uiHandler messages and clears the global reference only if it still points
        // here, so a newer instance that registered its own handler stays registered.
        uiHandler.removeCallbacksAndMessages(null);
        if (HandlerHolder.currentViewpager == uiHandler) {
            HandlerHolder.currentViewpager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Only the first matching case sends message 101. The first case is a running conference
        // in full screen with no video, screen or audio preview open and CattleCallService
        // running. The second is a full-screen call preview, and the third a full-screen active
        // call. Each case also needs its HandlerHolder handler to be non-null.
        if (Helper.isConf && Helper.isFullScreen&& !Helper.isInVideoPreview&& !Helper.isInScreenPreview&& !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler!=null &&Helper.getInstance().isMyServiceRunning(CattleCallService.class,FilesActvity.this))
        {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        }
        else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview!=null)
        {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        }
        else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView!=null)
        {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }
        // Queues a pop for every back-stack entry created by tab switches before the default back
        // handling runs.
        FragmentManager fragmentManager = getSupportFragmentManager();
        int fragmentStackSize = getSupportFragmentManager().getBackStackEntryCount();
        for (int index = 0; index < fragmentStackSize; ++index) {
            fragmentManager.popBackStack();
        }
        super.onBackPressed();
    }
}
