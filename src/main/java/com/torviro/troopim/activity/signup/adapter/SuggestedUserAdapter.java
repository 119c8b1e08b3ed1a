/*
 * Shows suggested users as rows with a two-digit number, name and email, plus accept and reject
 * icons. A click on either icon records the row position, checks connectivity, shows a progress
 * indicator and, on a new thread, posts the suggested user id, a status of 1 or 0 and the
 * logged-in user id to the approve/reject endpoint. updateTheSuggestUser then passes the server
 * message to an AddUserActivity host, asks it to drop the row on success, and dismisses the
 * indicator on the main thread. The context, progress indicator and clicked position are adapter
 * fields shared by every row.
 */
package com.torviro.troopim.activity.signup.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.signup.AddUserActivity;
import com.torviro.troopim.activity.signup.model.SuggesteduserModel;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.dialog.ProgressBar;
import com.torviro.troopim.socket.AppSocket;

import java.util.List;

import org.json.JSONObject;

public class SuggestedUserAdapter extends RecyclerView.Adapter<SuggestedUserAdapter.ViewHolder> {

    /**
     * Replaced with the RecyclerView's context each time a holder is created; used for the
     * connectivity check, the request, strings and the AddUserActivity check.
     */
    Context context;
    List<SuggesteduserModel> suggesteduserModels;
    /**
     * Recreated on every onCreateViewHolder call, so every row shows and dismisses whichever
     * instance was made last.
     */
    ProgressBar progressBar;
    ProgressDialog progressDialog;
    /**
     * Position of the last accept or reject click; updateTheSuggestUser reads it after the
     * response to pick the row the activity removes.
     */
    int clickedActionPosition;

    public SuggestedUserAdapter(Context context, List<SuggesteduserModel> suggesteduserModels){
        this.context = context;
        this.suggesteduserModels = suggesteduserModels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        progressBar = new ProgressBar(context);
        View view = LayoutInflater.from(context).inflate(R.layout.suggested_view_item,parent,false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SuggesteduserModel model = suggesteduserModels.get(position);
        // Positions are zero-based, so rows are numbered from one and padded to two digits:
        // position 0 shows 01, position 8 shows 09, position 9 shows 10 and position 120 shows
        // 121.
        String number = String.valueOf(position+1);
        if (position+1<10)
            number = "0"+number;
        holder.tv_number.setText(number);

        holder.tv_suggested_email.setText(model.getSuggestedUserEmail());
        holder.tv_suggested_name.setText(model.getSuggestedUserName());

        holder.accept_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when this row was bound, not one looked up at click
                // time.
                clickedActionPosition = position;
                if(Helper.getConnectivityStatus(context)) {

                    // Shown only when not already visible, so a second click during a pending
                    // request leaves it as it is.
                    if (progressBar != null && !progressBar.isShowing()) {
                        progressBar.show();
                    }

                    // The request runs off the main thread, and updateTheSuggestUser is then
                    // called from this worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject formdata = new JSONObject();
                                formdata.put("suggest_user_id",model.getSuggestedUserId());
                                // Status 1 marks acceptance; the reject listener sends 0 to the
                                // same endpoint with the same other fields.
                                formdata.put("status",1);
                                formdata.put("user_id",AppSocket.loginUserID);

                                JSONObject response = ApiHelper.getInstance().requestServer(context,formdata,Api.ApiApproveRejectUser());

                                updateTheSuggestUser(response);

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }else {
                    ToastUtil.getInstance().showToast(context,context.getString(R.string.Check_network_connection));
                }
            }
        });
        holder.reject_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedActionPosition = position;
                if(Helper.getConnectivityStatus(context)) {
                    if (progressBar != null && !progressBar.isShowing()) {
                        progressBar.show();
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject formdata = new JSONObject();
                                formdata.put("suggest_user_id",model.getSuggestedUserId());
                                formdata.put("status",0);
                                formdata.put("user_id",AppSocket.loginUserID);

                                JSONObject response = ApiHelper.getInstance().requestServer(context,formdata,Api.ApiApproveRejectUser());

                                updateTheSuggestUser(response);

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }else {
                    ToastUtil.getInstance().showToast(context,context.getString(R.string.Check_network_connection));
                }
            }
        });

    }

    /**
     * A response with success true shows its message and removes the clicked row, any other
     * non-null response only shows its message, and null shows nothing; toasts and removal happen
     * only when the context is an AddUserActivity.
     */
    private void updateTheSuggestUser(JSONObject response) {
        try {
            // getBoolean throws when success is missing or not a boolean; the catch prints it and
            // the dismiss below still runs.
            if (response != null && response.getBoolean("success")) {
                if (context instanceof AddUserActivity) {
                    ((AddUserActivity) context).showToast(response.optString("message"));
                    ((AddUserActivity) context).removeItem(clickedActionPosition);
                }
            } else if (response != null) {
                if (context instanceof AddUserActivity)
                    ((AddUserActivity) context).showToast(response.optString("message"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Posted to the main looper because this method runs on the request thread; it runs for
        // every outcome.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null && progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return suggesteduserModels.size();
    }

    /**
     * Looks up the row's views once at creation, so binding only sets text and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tv_number,tv_suggested_name,tv_suggested_email;
        ImageView accept_user,reject_user;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_suggested_name = itemView.findViewById(R.id.tv_suggested_name);
            tv_suggested_email = itemView.findViewById(R.id.tv_suggested_email);
            tv_number = itemView.findViewById(R.id.tv_number);
            accept_user = itemView.findViewById(R.id.accept_user);
            reject_user = itemView.findViewById(R.id.reject_user);
        }
    }
}
