/*
 * Shows a user's active sessions as a list, one row per DeviceModel, with a platform icon, a
 * shortened platform name and a logout button. The adapter holds the caller's list by reference.
 * Pressing logout emits a "logout" event on AppSocket.mSocket for that row's socket id, then
 * removes the row from the same list and redraws. The request also carries the login user id from
 * AppSocket and a uuid read from the app's private shared preferences, which the constructor opens
 * once.
 */
package com.torviro.troopim.activity.profile.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.profile.model.DeviceModel;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListAdaPter extends RecyclerView.Adapter<DeviceListAdaPter.ViewHolder> {

    Context context;
    List<DeviceModel> deviceModels;
    SharedPreferences sharedPreferences;

    public DeviceListAdaPter(Context context, List<DeviceModel> deviceModels){
        this.context=context;
        this.deviceModels=deviceModels;
        // Same preferences file the fragments open; its "uuid_number" entry is sent with every
        // logout request.
        sharedPreferences=context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
    }

    @Override
    public DeviceListAdaPter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Replaces the constructor's context with the RecyclerView's own; the preferences already
        // obtained are not affected.
        context = parent.getContext();
        // Inflating with a null parent means the row layout's root width and height from XML are
        // not applied here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.active_device_list_item,
                null);
        DeviceListAdaPter.ViewHolder devicePlatForm = new DeviceListAdaPter.ViewHolder(view);

        return devicePlatForm;
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position) {
        try {
            DeviceModel model = deviceModels.get(position);

            // The literal string "null" counts as missing. In that case the name is cleared, so a
            // recycled holder does not keep the previous row's name.
            if (model.getPlatFormName() != null && !model.getPlatFormName().trim().isEmpty() && !model.getPlatFormName().equals("null")) {
                String name = model.getPlatFormName();
                // Example: a 30-character name shows its first 25 characters plus "...", 28
                // characters in all; a name of exactly 25 characters is shown whole.
                if (name.length() > 25) {
                    holder.platform_name.setText(name.substring(0, 25) + "...");
                } else {
                    holder.platform_name.setText(name);
                }
            } else {
                holder.platform_name.setText("");
            }

            // Platform codes 2, 3 and 4 get the desktop, Android and Apple icons; any other value,
            // including 0 or 1, falls back to the browser icon.
            if (model.getPlatForm() == 2) {
                holder.platform_icon.setImageResource(R.drawable.ic_desktop);
            } else if (model.getPlatForm() == 3) {
                holder.platform_icon.setImageResource(R.drawable.ic_android);
            } else if (model.getPlatForm() == 4) {
                holder.platform_icon.setImageResource(R.drawable.apple);
            } else {
                holder.platform_icon.setImageResource(R.drawable.ic_browser);
            }

            // A new listener is set on every bind, replacing the one from the row this holder
            // showed before, so a click acts on the model captured in this bind.
            holder.platform_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        List<String> socketList = new ArrayList<>();
                        socketList.add(model.getSocketId());
                        // While the socket is missing or disconnected nothing is sent or removed,
                        // so the row stays in the list.
                        if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {

                            // The sockets field is a one-element JSON array holding this row's
                            // socket id.
                            JSONArray deleteSockets = new JSONArray(socketList);
                            JSONObject object = new JSONObject();
                            object.put("user_id", AppSocket.loginUserID);
                            object.put("sockets", deleteSockets);
                            // Falls back to an empty string when no uuid has been stored.
                            object.put("uuid", sharedPreferences.getString("uuid_number", ""));

                            AppSocket.mSocket.emit("logout", object);
                            // remove(Object) drops the first element equal to this model from the
                            // list shared with the caller, so the caller's list shrinks too;
                            // notifyDataSetChanged then rebinds every row because later positions
                            // have shifted.
                            deviceModels.remove(model);
                            notifyDataSetChanged();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception er) {
            // A failure while binding is only printed, and the row keeps whatever views were
            // already set.
            er.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live list, so rows removed by logout drop out of the count.
        return deviceModels.size();
    }

    /**
     * Looks up the three row views once per inflated row so binding does not search the view tree
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView platform_icon,platform_logout;
        TextView platform_name;

        public ViewHolder(View itemView) {
            super(itemView);
            platform_icon = (ImageView) itemView.findViewById(R.id.platform_icon);
            platform_logout = (ImageView) itemView.findViewById(R.id.platform_logout);
            platform_name = (TextView) itemView.findViewById(R.id.platform_name);
        }
    }

}
