/*
 * Shows folders as swipeable rows in a RecyclerView and filters them by name. Two lists hold the
 * data: folderModelList is what is displayed, and folderDataOriginal keeps the full set that
 * search copies from and that setData refills. Tapping a row opens the folder through Navigation.
 * Swiping from the right exposes a delete area that hands the folder to the owner's Handler as
 * message 3. Each search reports whether the result is empty, either directly to a MainActivity
 * host or as message 1 (empty, with text) or 0 (not empty) to HandlerHolder.tmDeckFragment.
 */
package com.torviro.troopim.FileDeck.Adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerSwipeAdapter<FolderAdapter.ViewHolder> {

    Context context;
    /**
     * Static, so the last filter set through setTheUserData is shared by every instance of this
     * adapter.
     */
    public static int FILTER = Values.RecentList.FILER_NONE;
    List<FolderModel> folderModelList;
    Handler handler;
    List<FolderModel> folderDataOriginal;
    /**
     * Scratch list that each search rebuilds from either deactivatedUsers or folderDataOriginal;
     * matching items are copied from it into folderModelList.
     */
    List<FolderModel> mobileContactsOriginalWithOther = new ArrayList<>();
    List<FolderModel> deactivatedUsers = new ArrayList<>();
    String mSearchText = "";
    boolean searching = false;

    public FolderAdapter(Context context, List<FolderModel> folderModelList, Handler handler) {
        this.context = context;
        this.folderModelList = folderModelList;
        // Its own copy, so a search clearing folderModelList leaves the full set to search.
        folderDataOriginal = new ArrayList<>(folderModelList);
        this.handler = handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_swipe_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // folderModel is captured by both listeners below, so each click acts on the folder bound
        // here, even after the holder is rebound to another position.
        FolderModel folderModel = folderModelList.get(position);

        holder.tvFolderCreated.setText(TimeHelper.getInstance().getMessagesDateTime(folderModel.getCreated_at()));
        holder.tvFolderName.setText(folderModel.getFolderName());
        holder.top_views.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigation.getInstance().openMyDeckFolderData(context, folderModel);
                // Closes the row after opening the folder so it is not left swiped open.
                holder.sample_swipe.close();
            }
        });

        holder.rlDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter deletes nothing itself; the owner's Handler receives what=3 with the
                // FolderModel as obj and must do the removal.
                handler.obtainMessage(3, folderModel).sendToTarget();
                holder.sample_swipe.close();

            }
        });

        holder.sample_swipe.setSwipeEnabled(true);
        holder.sample_swipe.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Dragging from the right edge slides the top view aside to reveal bottom_wrapper; LayDown
        // keeps the revealed view fixed underneath while the top moves.
        holder.sample_swipe.addDrag(SwipeLayout.DragEdge.Right, holder.sample_swipe.findViewById(R.id.bottom_wrapper));

        // Registers the row with the swipe library's item manager, which finds the SwipeLayout by
        // the id returned from getSwipeLayoutResourceId.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.sample_swipe;
    }

    @Override
    public int getItemCount() {
        return folderModelList.size();
    }

    /**
     * Stores the filter and text, then runs search unless the filter is FILTER_MESSAGE, in which
     * case the displayed list is left as it is.
     */
    public void setTheUserData(int filter, String searchText) {
        //filter folders by name for the given filter

        FILTER = filter;
        mSearchText = searchText;
        if (filter != Values.RecentList.FILTER_MESSAGE)
            search(searchText, filter);

    }

    /**
     * Rebuilds folderModelList from the source list chosen by the filter, using a case-insensitive
     * substring match on folder names with both sides trimmed. Example: text " pho " becomes "pho"
     * and matches "My Photos", because "my photos" contains it. Empty text restores the full set
     * only for FILER_NONE; for any other filter the list stays empty and the no-data view is
     * shown.
     */
    public void search(String text, int filter) {


        try {
            if (mobileContactsOriginalWithOther != null)
                mobileContactsOriginalWithOther.clear();

            if (filter == Values.RecentList.FILTER_DEACTIVATED) {
                mobileContactsOriginalWithOther.addAll(deactivatedUsers);
            } else {
                mobileContactsOriginalWithOther.addAll(folderDataOriginal);
            }
            // Emptied and redrawn before matching, so the old rows disappear even if matching
            // later fails.
            if (folderModelList != null && folderModelList.size() > 0) {
                folderModelList.clear();
                notifyDataSetChanged();
            }


            mSearchText = text;
            if (mSearchText.length() > 0) {
                for (FolderModel userObject : mobileContactsOriginalWithOther) {

                    String mUserName = userObject.getFolderName();

                    String SearchText = mSearchText;
                    // A folder with a null name throws here; the catch below prints it and stops,
                    // leaving the rows matched so far with no final notifyDataSetChanged.
                    if (mUserName.toLowerCase().trim().contains(SearchText.trim().toLowerCase())) {
                        folderModelList.add(userObject);

                    }
                }
            } else {
                if (filter == Values.RecentList.FILER_NONE) {
                    folderModelList.addAll(folderDataOriginal);
                }
                notifyDataSetChanged();

            }


            // Both the search-open and search-closed branches send the same "No results Found"
            // text: MainActivity hosts get it through showNodataView(1, …), other hosts through
            // message 1 to tmDeckFragment when that Handler is set.
            if (folderModelList == null || folderModelList.size() == 0)  //Empty view array is 0
            {//Set No result views


                if (mSearchText.length() > 0) {
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).showNodataView(1, context.getString(R.string.No_results_Found));

                    } else {
                        if (HandlerHolder.tmDeckFragment != null) {
                            HandlerHolder.tmDeckFragment.obtainMessage(1, context.getString(R.string.No_results_Found)).sendToTarget();
                        }
                    }
                } else {    //Search view is closed
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).showNodataView(1, context.getString(R.string.No_results_Found));
                    } else {
                        if (HandlerHolder.tmDeckFragment != null) {
                            HandlerHolder.tmDeckFragment.obtainMessage(1, context.getString(R.string.No_results_Found)).sendToTarget();
                        }
                    }
                }


                searching = false;
            } else { // We have non-empty array
                // When results exist, code 0 with empty text hides the no-data view before the
                // list is redrawn.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).showNodataView(0, "");
                } else {
                    if (HandlerHolder.tmDeckFragment != null) {
                        HandlerHolder.tmDeckFragment.obtainMessage(0, "").sendToTarget();
                    }
                }
                notifyDataSetChanged();

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Replaces the contents of both lists with the given folders, reusing the existing list
     * objects when they are non-null. The size check afterwards swaps in fresh copies of the
     * argument whenever the displayed list ended up larger than it. Nothing here calls
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public void setData(List<FolderModel> folderModelList) {

        if (this.folderModelList != null && this.folderModelList.size() > 0)
            this.folderModelList.clear();
        if (folderDataOriginal != null && folderDataOriginal.size() > 0)
            folderDataOriginal.clear();

        if (folderDataOriginal == null)
            folderDataOriginal = new ArrayList<>();
        if (this.folderModelList == null)
            this.folderModelList = new ArrayList<>();

        this.folderModelList.addAll(folderModelList);
        folderDataOriginal.addAll(folderModelList);
        // Split them afresh if items got added twice
        if (this.folderModelList.size() > folderModelList.size()) {
            this.folderModelList = new ArrayList<>();
            this.folderModelList.addAll(folderModelList);

            folderDataOriginal = new ArrayList<>();
            folderDataOriginal.addAll(folderModelList);
        }

    }

    /**
     * Holds the views of one folder_swipe_item row, looked up once per inflation.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout sample_swipe;
        LinearLayout top_views;
        RelativeLayout rlDelete;
        TextView tvFolderCreated;
        TextView tvFolderName;

        public ViewHolder(View itemView) {
            super(itemView);

            sample_swipe = itemView.findViewById(R.id.sample_swipe);
            top_views = itemView.findViewById(R.id.top_views);
            rlDelete = itemView.findViewById(R.id.rlDelete);

            tvFolderCreated = itemView.findViewById(R.id.tvFolderCreated);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
        }
    }


}
