/*
 * Shows a three-tab browser for one chat's media, documents and links, each opened as a child
 * screen in the container_frag_one frame. onCreateView reads the target id from the arguments,
 * registers uiHandler in HandlerHolder, and then calls initviews, which wires up the tab labels
 * and opens the media tab. Each tab switch calls selectView to restyle the labels and
 * openThefragment to build the tab fragment with activityHandler. addTheFragment then puts that
 * fragment into the activity's fragment manager with a back stack entry. Selections in the tab
 * fragments come back as messages to activityHandler, which opens the image viewer; onDestroyView
 * and uiHandler clear the back stack.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class UserMediaFragment extends Fragment implements View.OnClickListener  {

    View rootView;
    TextView media_view,doc_view,link_view;
    FrameLayout container;
    private long mLastClickTime = 0;
    /**
     * Tab codes shared by selectView and openThefragment; any value other than these three makes
     * both methods do nothing.
     */
    public static int MEDIA = 1;
    public static int DOC = 2;
    public static int LINK = 3;
    /**
     * Set together with user_id in onCreateView and passed to each tab fragment, so the tab knows
     * whether user_id holds a group id.
     */
    boolean is_group = false;
    boolean fragment_visible = false;
    Fragment fragment = null;

    /**
     * Holds the user id or the group id, whichever onCreateView finds first; it stays null if the
     * arguments carry neither.
     */
    String user_id;
    /**
     * Tag of the tab shown last: "0", "1" or "2", as set by addTheFragment.
     */
    String fragment_tag = "0" ;

    SharedPreferences sharedPreferences;
    RelativeLayout actionBar;

    /**
     * Stored in HandlerHolder.currentViewpager so that code holding that reference can send what
     * == 1 to clear the back stack; other message codes are ignored.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                // popBackStack is asynchronous, so the count does not drop while this loop runs,
                // and one pop is queued per entry.
                for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); ++i) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_media_layout, container, false);
        // getArguments() must be non-null here. A user_id wins over group_id, and the literal text
        // "null" counts as absent: with user_id "null" and group_id "g7", user_id becomes "g7" and
        // is_group becomes true.
        if(getArguments().getString("user_id") != null && !getArguments().getString("user_id").isEmpty() && !getArguments().getString("user_id").equals("null")){
            user_id = getArguments().getString("user_id");
            is_group = false;
        }else if(getArguments().getString("group_id") != null && !getArguments().getString("group_id").isEmpty() && !getArguments().getString("group_id").equals("null")){
            user_id = getArguments().getString("group_id");
            is_group = true;
        }
        sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);


        // Replaces any handler stored before, so the most recently created instance receives the
        // clear request.
        HandlerHolder.currentViewpager = uiHandler;
        initviews();

        return rootView;
    }

    /**
     * Passed to each tab fragment through newInstance. message.obj must be a JSONObject or the
     * cast throws. Codes 0, 1 and 2 run the same steps, and other codes do nothing.
     */
    Handler activityHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what){
                case 0:
                {
                    JSONObject jsonObject = (JSONObject) message.obj;
                    // The entity value serves both as the viewer position and as the switch below;
                    // for entity 1 the viewer gets position 2.
                    int position = jsonObject.optInt("entity");

                    // On the logged-in user's own profile, the viewer always gets the message's
                    // receiver_id and true for the first flag, whatever the entity.
                    if(user_id != null && user_id.equals(AppSocket.loginUserID)) {
                        Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),jsonObject.optString("receiver_id"),position + 1, true, false);
                    }else{
                        // Entity 0 opens the viewer with this profile's id and entity 1 with the
                        // message's receiver_id; any other entity opens nothing.
                        if(jsonObject.optInt("entity") == 0) {
                            Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),user_id,position + 1, false, false);
                        }else if(jsonObject.optInt("entity") == 1){
                            Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),jsonObject.optString("receiver_id"),position + 1, false, false);
                        }
                    }
                    break;
                }
                case 1:
                {
                    JSONObject jsonObject = (JSONObject) message.obj;
                    int position = jsonObject.optInt("entity");

                    if(user_id != null && user_id.equals(AppSocket.loginUserID)) {
                        Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),jsonObject.optString("receiver_id"),position + 1, true, false);
                    }else{
                        if(jsonObject.optInt("entity") == 0) {
                            Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),user_id,position + 1, false, false);
                        }else if(jsonObject.optInt("entity") == 1){
                            Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),jsonObject.optString("receiver_id"),position + 1, false, false);
                        }
                    }
                    break;
                }
                case 2:
                {
                    JSONObject jsonObject = (JSONObject) message.obj;
                    int position = jsonObject.optInt("entity");

                    if(user_id != null && user_id.equals(AppSocket.loginUserID)) {
                        Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),jsonObject.optString("receiver_id"),position + 1, true, false);
                    }else{
                        if(jsonObject.optInt("entity") == 0) {
                            Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),user_id,position + 1, false, false);
                        }else if(jsonObject.optInt("entity") == 1){
                            Navigation.getInstance().imageViewer(getActivity(),getActivity().getSupportFragmentManager(),jsonObject.optString("file_path"),jsonObject.optString("rowid"),jsonObject.optString("receiver_id"),position + 1, false, false);
                        }
                    }
                    break;
                }
            }



        }
    };


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

            // The hint can arrive before onCreateView, while rootView is still null and the tab
            // views are unbound. Once the fragment is visible, it always goes back to the media
            // tab.
            if (isVisibleToUser && rootView != null) {
                selectView(MEDIA);
                openThefragment(MEDIA);
            }

    }

    /**
     * Must run after rootView is inflated. The action bar of the layout is hidden here, and the
     * media tab is shown first.
     */
    private void initviews(){

        media_view = rootView.findViewById(R.id.media_view);
        doc_view = rootView.findViewById(R.id.doc_view) ;
        link_view = rootView.findViewById(R.id.link_view);
        container = rootView.findViewById(R.id.container_frag_one);
        actionBar = rootView.findViewById(R.id.actionBar);
        actionBar.setVisibility(View.GONE);
        media_view.setOnClickListener(this);
        doc_view.setOnClickListener(this);
        link_view.setOnClickListener(this);
        selectView(MEDIA);
        openThefragment(MEDIA);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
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
     * Only the newInstance result is kept, so the fragment carries activityHandler. The tag passed
     * on is "0" for media, "1" for documents and "2" for links.
     */
    private void openThefragment(int file_type){
        if (file_type == MEDIA){
            fragment = new ImageVideFragment();
            fragment = ImageVideFragment.newInstance(activityHandler);
            if(fragment != null) {
                addTheFragment(fragment, "0");
            }
        }else if (file_type == DOC){
            fragment = new DocumentViewFragment();
            fragment = DocumentViewFragment.newInstance(activityHandler);
            if(fragment != null) {
                addTheFragment(fragment, "1");
            }
        }else if (file_type == LINK){
            fragment = new LinkViewFragment();
            fragment = LinkViewFragment.newInstance(activityHandler);
            if(fragment != null) {
                addTheFragment(fragment, "2");
            }
        }

    }

    /**
     * Uses the activity's fragment manager rather than a child manager, so each tab switch adds
     * one entry to the activity's back stack; onDestroyView pops those entries.
     */
    private void addTheFragment(Fragment fragment,String fragment_tag) {
        try {
            if(container == null) {
                container = (FrameLayout) rootView.findViewById(R.id.container_frag_one);
            }
            if (container != null && rootView != null) {

                this.fragment_tag = fragment_tag;
                // Each tab fragment gets the same id and group flag that onCreateView read.
                Bundle bundle = new Bundle();
                bundle.putString("user_id", user_id);
                bundle.putBoolean("is_group", is_group);
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack(null);
                // replace removes whatever sits in container_frag_one, so only one tab fragment is
                // shown at a time; with the back stack entry, Back returns to the previous tab.
                fragmentTransaction.replace(R.id.container_frag_one, fragment, fragment_tag);
                fragmentTransaction.commit();
            }
        }catch (Exception e){
            // Any failure, such as getActivity() returning null, is printed and swallowed, and the
            // current tab stays in place.
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context applicationContext) {
        super.onAttach(applicationContext);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // getActivity() can be null at this point, and the resulting exception is caught
            // below. As in uiHandler, the count is read before any pop runs, so every entry is
            // queued for removal.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            for(int i=0;i<fragmentManager.getBackStackEntryCount();i++)
            {
                fragmentManager.popBackStack();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Needs the tab views bound by initviews and an attached activity for the color lookups.
     * doc_view always gets a solid color, while the media and link tabs get their drawable when
     * selected and no background otherwise.
     */
    private void selectView(int select_view){

        if(select_view == DOC){
            doc_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_select_text_color));
            media_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_unselect_text_color));
            link_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_unselect_text_color));
            doc_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.media_tab_select_color));
            media_view.setBackground(null);
            link_view.setBackground(null);
        }else if(select_view == MEDIA){
            media_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_select_text_color));
            doc_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_unselect_text_color));
            link_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_unselect_text_color));
            doc_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.media_tab_unselect_color));
            media_view.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.background_textview));
            link_view.setBackground(null);

        }else if(select_view == LINK){
            link_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_select_text_color));
            media_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_unselect_text_color));
            doc_view.setTextColor(ContextCompat.getColor(getActivity(),R.color.media_unselect_text_color));
            doc_view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.media_tab_unselect_color));
            media_view.setBackground(null);
            link_view.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.right_cornres_background));
        }

    }

}
