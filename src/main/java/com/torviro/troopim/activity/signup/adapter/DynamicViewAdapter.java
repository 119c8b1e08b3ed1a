/*
 * Drives a RecyclerView of add-user rows and gathers what is typed into one JSONArray, with one
 * entry per row keyed by its position. onBindViewHolder configures each row from static flags in
 * AddUserActivity and AppSocket and refills its fields from the stored entry. It then attaches
 * watchers that create, update or drop that entry as the name, login field, password and dial-code
 * spinner change. The close button deletes a row's entry, renumbers later keys and calls back into
 * AddUserActivity. Callers grow the list with setCount, supply data through setTheDomains and
 * setTheCountryCodes, and read the entries from getaddUserCount.
 */
package com.torviro.troopim.activity.signup.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.signup.AddUserActivity;
import com.torviro.troopim.activity.signup.CountryModel;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicViewAdapter extends RecyclerView.Adapter<DynamicViewAdapter.ViewHolder> {
    /**
     * Number of rows reported by getItemCount; set by the constructor and setCount, and handed to
     * AddUserActivity.removeItemPosition when a row is closed.
     */
    int list_count = 0;
    /**
     * Each element is a JSONObject whose "key" is a row's position, plus whichever of name,
     * password, email, username, mobile and mobile_code that row has received; a row gets an entry
     * only once one of its watchers fires.
     */
    JSONArray add_user_list = new JSONArray();
    Context context;
    /**
     * Holder from the latest onBindViewHolder call, overwritten on every bind; fousTheView reads
     * only this one.
     */
    ViewHolder viewHolder;
    /**
     * Strings for the bottom-sheet list; after construction this is the caller's own list object,
     * which setTheDomains empties and refills in place.
     */
    List<String> domainModelList = new ArrayList<>();
    /**
     * Backing list for the dial-code spinner in every row; setTheCountryCodes refills this same
     * object.
     */
    List<CountryModel> countryModels = new ArrayList<>();
    SharedPreferences sharedPreferences;

    public DynamicViewAdapter(Context context, int count, List<String> domainModelList) {
        this.list_count = count;
        this.context = context;
        this.domainModelList = domainModelList;
        sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // With a null parent the inflater does not turn the layout_ attributes on the root of
        // user_item_view into layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_item_view, null);
        return new ViewHolder(view);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        viewHolder = holder;
        holder.et_user_name.setTag(position);
        holder.et_email.setTag(position);
        // The password field shows only when AppSocket's password model is the admin model and the
        // member role is 1; the else branch matters because a recycled holder may still show the
        // field from an earlier row.
        if (AppSocket.password_model == Values.LoginModelConstants.ADMIN_PASSWORD_MODEL && AddUserActivity.member_role == 1)//model 2
            holder.et_user_password.setVisibility(View.VISIBLE);
        else
            holder.et_user_password.setVisibility(View.GONE);
        // The login type sets the hint, keyboard and spinner for the second field: ID gives plain
        // text, MOBILE a numeric keyboard plus the dial-code spinner, EMAIL an email keyboard; any
        // other value leaves the holder as it was.
        if (AddUserActivity.loginType == Values.LoginType.ID) {
            holder.et_email.setHint("Id");
            holder.sp_domainView.setVisibility(View.GONE);
            holder.et_email.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (AddUserActivity.loginType == Values.LoginType.MOBILE) {
            holder.sp_domainView.setVisibility(View.VISIBLE);
            holder.et_email.setHint("Mobile Number");
            holder.et_email.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        } else if (AddUserActivity.loginType == Values.LoginType.EMAIL) {
            holder.sp_domainView.setVisibility(View.GONE);
            holder.et_email.setHint("Email");
            holder.et_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        }
        // Row 0 gets no close button, so the first row can't be removed through it.
        if (position == 0)
            holder.close_view.setVisibility(View.GONE);
        else
            holder.close_view.setVisibility(View.VISIBLE);
        // One fresh object per bind, captured by all three watchers below; whichever watcher first
        // finds no entry for this row stores it, and later ones find it by key and write into it.
        JSONObject jsonObject = new JSONObject();
        // Rows are numbered from 1 and padded to two digits: position 4 shows "05", position 9
        // shows "10".
        String count = String.valueOf(position + 1);
        if (position + 1 < 10)
            count = "0" + count;
        holder.tv_count.setText(count);
        // Watchers from an earlier bind of this holder are detached before the fields are refilled.
        if (holder.nameWatcher != null)
            holder.et_user_name.removeTextChangedListener(holder.nameWatcher);
        if (holder.passwordWatcher != null && holder.et_user_password != null)
            holder.et_user_password.removeTextChangedListener(holder.passwordWatcher);
        if (holder.emailWatcher != null)
            holder.et_email.removeTextChangedListener(holder.emailWatcher);
        // The fields show what this row has already collected, or nothing.
        JSONObject savedEntry = null;
        // If several entries carry this key, the last one in the array is used.
        for (int j = 0; j < add_user_list.length(); j++)
            if (add_user_list.optJSONObject(j) != null && add_user_list.optJSONObject(j).optInt("key") == position)
                savedEntry = add_user_list.optJSONObject(j);
        // Key holding the login value for the current login type; any type other than MOBILE or ID
        // reads "email".
        String loginKey = AddUserActivity.loginType == Values.LoginType.MOBILE ? "mobile" : AddUserActivity.loginType == Values.LoginType.ID ? "username" : "email";
        // No watcher is attached at this point, so these setText calls only display the entry and
        // write nothing back into add_user_list.
        if (holder.et_user_name != null) {
            holder.et_user_name.setText(savedEntry != null ? savedEntry.optString("name") : "");
        }
        if (holder.et_email != null) {
            holder.et_email.setText(savedEntry != null ? savedEntry.optString(loginKey) : "");
        }
        if (holder.et_user_password != null) {
            holder.et_user_password.setText(savedEntry != null ? savedEntry.optString("password") : "");
        }
        // The watcher is kept on the holder so the next bind of this holder can detach it before
        // reusing the field.
        holder.et_user_name.addTextChangedListener(holder.nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A single space as the whole text is wiped at once, so a name can't begin with a
                // blank; the setText call runs the watcher again with empty text.
                if (charSequence.toString().length() == 1 && charSequence.toString().equals(" ")) {
                    holder.et_user_name.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Looks up this row's entry by the position captured at bind time, so writes
                    // go under that key until the row is bound again.
                    if (add_user_list != null && add_user_list.length() > 0) {
                        boolean isKeyTherw = false;
                        for (int j = 0; j < add_user_list.length(); j++) {
                            JSONObject jsonObject1 = add_user_list.optJSONObject(j);
                            if (jsonObject1.optInt("key") == position) {
                                // Clearing the name keeps the entry only if some field still holds
                                // a value, and fields are read before this edit is stored, so the
                                // old name counts: deleting the last letter of "a" finds name "a"
                                // and the entry stays with name "". Blank values and the text
                                // "null" count as empty.
                                if (editable.toString().length() == 0) {
                                    String textt = "";
                                    if (jsonObject1.optString("email") != null && !jsonObject1.optString("email").trim().isEmpty() && !jsonObject1.optString("email").equals("null"))
                                        textt = jsonObject1.optString("email");
                                    else if (jsonObject1.optString("username") != null && !jsonObject1.optString("username").trim().isEmpty() && !jsonObject1.optString("username").trim().equals("null"))

                                        textt = jsonObject1.optString("username");
                                    else if (jsonObject1.optString("mobile") != null && !jsonObject1.optString("mobile").trim().isEmpty() && !jsonObject1.optString("mobile").trim().equals("null"))
                                        textt = jsonObject1.optString("mobile");
                                    else if (jsonObject1.optString("password") != null && !jsonObject1.optString("password").trim().isEmpty() && !jsonObject1.optString("password").trim().equals("null"))
                                        textt = jsonObject1.optString("password");
                                    else if (jsonObject1.optString("mobile_code") != null && !jsonObject1.optString("mobile_code").trim().isEmpty() && !jsonObject1.optString("mobile_code").trim().equals("null"))
                                        textt = jsonObject1.optString("mobile_code");
                                    else if (jsonObject1.optString("name") != null && !jsonObject1.optString("name").trim().isEmpty() && !jsonObject1.optString("name").trim().equals("null"))
                                        textt = jsonObject1.optString("name");

                                    // Keeps the entry with the new name, or drops it from the
                                    // array when none of the tested fields held a value.
                                    if (textt != null && !textt.trim().isEmpty() && !textt.trim().equals("null") && textt.trim().length() > 0)
                                        jsonObject1.put("name", editable.toString());
                                    else
                                        add_user_list.remove(j);
                                } else
                                    jsonObject1.put("name", editable.toString());
                                isKeyTherw = true;
                            }
                        }
                        // No entry for this row yet, so the bind-time object is stored: typing "J"
                        // as the first input in row 3 adds {key: 3, name: "J"}.
                        if (!isKeyTherw) {
                            jsonObject.put("key", position);
                            jsonObject.put("name", editable.toString());
                            add_user_list.put(jsonObject);
                        }
                    } else {
                        jsonObject.put("key", position);
                        jsonObject.put("name", editable.toString());
                        add_user_list.put(jsonObject);
                    }
                } catch (Exception e) {
                    // Any exception is printed and the watcher returns normally, so typing itself
                    // is never blocked.
                    e.printStackTrace();
                }
            }
        });
        // Attached only when the layout has a password field; it follows the same lookup,
        // keep-or-drop and create steps as the name watcher, storing under "password".
        if (holder.et_user_password != null) {
            holder.et_user_password.addTextChangedListener(holder.passwordWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (charSequence.toString().length() == 1 && charSequence.toString().equals(" ")) {
                        holder.et_user_password.setText("");
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        if (add_user_list != null && add_user_list.length() > 0) {
                            boolean isKeyTherw = false;
                            for (int j = 0; j < add_user_list.length(); j++) {
                                JSONObject jsonObject1 = add_user_list.optJSONObject(j);
                                if (jsonObject1.optInt("key") == position) {
                                    // Same rule as for the name: an emptied password keeps the
                                    // entry while any tested field, including the stored old
                                    // password, is non-blank.
                                    if (editable.toString().length() == 0) {
                                        String textt = "";
                                        if (jsonObject1.optString("email") != null && !jsonObject1.optString("email").trim().isEmpty() && !jsonObject1.optString("email").equals("null"))
                                            textt = jsonObject1.optString("email");
                                        else if (jsonObject1.optString("username") != null && !jsonObject1.optString("username").trim().isEmpty() && !jsonObject1.optString("username").trim().equals("null"))

                                            textt = jsonObject1.optString("username");
                                        else if (jsonObject1.optString("mobile") != null && !jsonObject1.optString("mobile").trim().isEmpty() && !jsonObject1.optString("mobile").trim().equals("null"))
                                            textt = jsonObject1.optString("mobile");
                                        else if (jsonObject1.optString("password") != null && !jsonObject1.optString("password").trim().isEmpty() && !jsonObject1.optString("password").trim().equals("null"))
                                            textt = jsonObject1.optString("password");
                                        else if (jsonObject1.optString("mobile_code") != null && !jsonObject1.optString("mobile_code").trim().isEmpty() && !jsonObject1.optString("mobile_code").trim().equals("null"))
                                            textt = jsonObject1.optString("mobile_code");
                                        else if (jsonObject1.optString("name") != null && !jsonObject1.optString("name").trim().isEmpty() && !jsonObject1.optString("name").trim().equals("null"))
                                            textt = jsonObject1.optString("name");

                                        if (textt != null && !textt.trim().isEmpty() && !textt.trim().equals("null") && textt.trim().length() > 0) {
                                            jsonObject1.put("password", editable.toString());
                                        } else {
                                            add_user_list.remove(j);
                                        }
                                    } else {
                                        jsonObject1.put("password", editable.toString());
                                    }
                                    isKeyTherw = true;
                                }
                            }
                            // The first input for this row was a password, so the entry starts
                            // with only key and password.
                            if (!isKeyTherw) {
                                jsonObject.put("key", position);
                                jsonObject.put("password", editable.toString());
                                add_user_list.put(jsonObject);
                            }
                        } else {
                            jsonObject.put("key", position);
                            jsonObject.put("password", editable.toString());
                            add_user_list.put(jsonObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        holder.et_email.addTextChangedListener(holder.emailWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // In mobile mode a lone space is left alone; other modes wipe it as the name field
                // does.
                if (AddUserActivity.loginType != Values.LoginType.MOBILE)
                    if (charSequence.toString().length() == 1 && charSequence.toString().equals(" ")) {
                        holder.et_email.setText("");
                    }

            }

            @Override
            public void afterTextChanged(Editable editable) {

                try {
                    if (add_user_list != null && add_user_list.length() > 0) {
                        boolean isKeyTherw = false;
                        for (int j = 0; j < add_user_list.length(); j++) {
                            JSONObject jsonObject1 = add_user_list.optJSONObject(j);
                            if (jsonObject1.optInt("key") == position) {
                                String textt = "";
                                // Emptying the login field keeps the entry while any stored field,
                                // including the old login value, is non-blank; the login-type
                                // branch below then writes the empty value.
                                if (editable.toString().length() == 0) {

                                    if (jsonObject1.optString("email") != null && !jsonObject1.optString("email").trim().isEmpty() && !jsonObject1.optString("email").equals("null"))
                                        textt = jsonObject1.optString("email");
                                    else if (jsonObject1.optString("username") != null && !jsonObject1.optString("username").trim().isEmpty() && !jsonObject1.optString("username").trim().equals("null"))
                                        textt = jsonObject1.optString("username");
                                    else if (jsonObject1.optString("mobile") != null && !jsonObject1.optString("mobile").trim().isEmpty() && !jsonObject1.optString("mobile").trim().equals("null"))
                                        textt = jsonObject1.optString("mobile");
                                    else if (jsonObject1.optString("password") != null && !jsonObject1.optString("password").trim().isEmpty() && !jsonObject1.optString("password").trim().equals("null"))
                                        textt = jsonObject1.optString("password");
                                    else if (jsonObject1.optString("mobile_code") != null && !jsonObject1.optString("mobile_code").trim().isEmpty() && !jsonObject1.optString("mobile_code").trim().equals("null"))
                                        textt = jsonObject1.optString("mobile_code");
                                    else if (jsonObject1.optString("name") != null && !jsonObject1.optString("name").trim().isEmpty() && !jsonObject1.optString("name").trim().equals("null"))
                                        textt = jsonObject1.optString("name");

                                    if (textt != null && !textt.trim().isEmpty() && !textt.trim().equals("null") && textt.trim().length() > 0) {
                                        // For MOBILE the number goes under "mobile" and the
                                        // spinner's current item under "mobile_code";
                                        // CountryModel's toString is its dial code, so that is
                                        // what is stored, read fresh on each edit.
                                        if (AddUserActivity.loginType == Values.LoginType.MOBILE) {
                                            jsonObject1.put("mobile", editable.toString());
                                            jsonObject1.put("mobile_code", holder.sp_domainView.getSelectedItem().toString());
                                        } else if (AddUserActivity.loginType == Values.LoginType.ID)
                                            jsonObject1.put("username", editable.toString());
                                        else
                                            jsonObject1.put("email", editable.toString());
                                    } else
                                        add_user_list.remove(j);
                                } else {
                                    if (AddUserActivity.loginType == Values.LoginType.MOBILE) {
                                        jsonObject1.put("mobile", editable.toString());
                                        jsonObject1.put("mobile_code", holder.sp_domainView.getSelectedItem().toString());
                                    } else if (AddUserActivity.loginType == Values.LoginType.ID)
                                        jsonObject1.put("username", editable.toString());
                                    else
                                        jsonObject1.put("email", editable.toString());
                                }
                                isKeyTherw = true;
                            }
                        }
                        // No entry yet, so the bind-time object gets the key and the login value
                        // under the field for the current type.
                        if (!isKeyTherw) {
                            jsonObject.put("key", position);
                            if (AddUserActivity.loginType == Values.LoginType.MOBILE) {
                                jsonObject.put("mobile", editable.toString());
                                jsonObject.put("mobile_code", holder.sp_domainView.getSelectedItem().toString());
                            } else if (AddUserActivity.loginType == Values.LoginType.ID)
                                jsonObject.put("username", editable.toString());
                            else
                                jsonObject.put("email", editable.toString());
                            add_user_list.put(jsonObject);
                        }
                    } else {
                        jsonObject.put("key", position);
                        if (AddUserActivity.loginType == Values.LoginType.MOBILE) {
                            jsonObject.put("mobile", editable.toString());
                            jsonObject.put("mobile_code", holder.sp_domainView.getSelectedItem().toString());
                        } else if (AddUserActivity.loginType == Values.LoginType.ID)
                            jsonObject.put("username", editable.toString());
                        else
                            jsonObject.put("email", editable.toString());
                        add_user_list.put(jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // Works only inside AddUserActivity. It drops the entries keyed to this row's bind-time
        // position and moves the later entries up one key, as their rows move up, then the
        // activity adjusts the rows through removeItemPosition.
        holder.close_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context instanceof AddUserActivity) {
                    // The removal is announced to RecyclerView before the entries change;
                    // list_count is not altered here and goes unchanged to removeItemPosition.
                    notifyItemRemoved(position);
                    if (add_user_list != null && add_user_list.length() > 0) {
                        for (int j = 0; j < add_user_list.length(); j++)
                            if (add_user_list.optJSONObject(j) != null && add_user_list.optJSONObject(j).optInt("key") == position)
                                add_user_list.remove(j);
                        // With entries keyed 0 to 3 and row 1 closed, the key-1 entry goes and
                        // keys 2 and 3 become 1 and 2.
                        for (int j = 0; j < add_user_list.length(); j++)
                            if (add_user_list.optJSONObject(j) != null && add_user_list.optJSONObject(j).optInt("key") > position)
                                try {
                                    add_user_list.optJSONObject(j).put("key", add_user_list.optJSONObject(j).optInt("key") - 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                    }
                    ((AddUserActivity) context).removeItemPosition(position, list_count);
                }
            }
        });
        // Spinners are filled only inside AddUserActivity and only when AppSocket.countryArray has
        // items; each bind builds a new ArrayAdapter over the shared countryModels list, and each
        // item shows its dial code through toString.
        if (context instanceof AddUserActivity && AppSocket.countryArray != null && AppSocket.countryArray.length() > 0) {
            ArrayAdapter<CountryModel> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countryModels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.sp_domainView.setAdapter(adapter);
            holder.sp_domainView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    CountryModel countryModel = (CountryModel) adapterView.getSelectedItem();
                    String selectedDomain = countryModel.getDialCode();
                    try {
                        // Only an existing entry for this row is updated; a choice made before
                        // anything is typed stores nothing here, and the code reaches the entry
                        // later through the login-field watcher, which reads the spinner's current
                        // item.
                        if (add_user_list != null && add_user_list.length() > 0) {
                            for (int j = 0; j < add_user_list.length(); j++) {
                                JSONObject jsonObject = add_user_list.optJSONObject(j);
                                if (jsonObject.optInt("key") == position) {
                                    // An empty dial code goes through the same keep-or-drop check
                                    // as the watchers, except that mobile_code is not among the
                                    // tested fields.
                                    if (selectedDomain.toString().length() == 0) {
                                        String textt = "";
                                        if (jsonObject.optString("email") != null && !jsonObject.optString("email").trim().isEmpty() && !jsonObject.optString("email").equals("null"))
                                            textt = jsonObject.optString("email");
                                        else if (jsonObject.optString("username") != null && !jsonObject.optString("username").trim().isEmpty() && !jsonObject.optString("username").trim().equals("null"))
                                            textt = jsonObject.optString("username");
                                        else if (jsonObject.optString("mobile") != null && !jsonObject.optString("mobile").trim().isEmpty() && !jsonObject.optString("mobile").trim().equals("null"))
                                            textt = jsonObject.optString("mobile");
                                        else if (jsonObject.optString("password") != null && !jsonObject.optString("password").trim().isEmpty() && !jsonObject.optString("password").trim().equals("null"))
                                            textt = jsonObject.optString("password");
                                        else if (jsonObject.optString("name") != null && !jsonObject.optString("name").trim().isEmpty() && !jsonObject.optString("name").trim().equals("null"))
                                            textt = jsonObject.optString("name");

                                        if (textt != null && !textt.trim().isEmpty() && !textt.trim().equals("null") && textt.trim().length() > 0)
                                            jsonObject.put("mobile_code", selectedDomain);
                                        else
                                            add_user_list.remove(j);
                                    } else
                                        jsonObject.put("mobile_code", selectedDomain);
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    //for add a email
    private void openBottomSheetDilaog(ViewHolder holder, int pos) {
        // Shows domainModelList in a bottom sheet; choosing an item rewrites matching stored
        // emails, and the sheet closes after a choice or on cancel.
        BottomSheetDialog mbottomSheetDialog = new BottomSheetDialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_domain_view, null);
        mbottomSheetDialog.setContentView(view);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(mbottomSheetDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Sheet height is a quarter of the screen height in pixels from getHeight: a 2000-pixel
        // display gives 500.
        layoutParams.height = getHeight() / 4;
        mbottomSheetDialog.getWindow().setAttributes(layoutParams);
        ListView listView = (ListView) mbottomSheetDialog.findViewById(R.id.domain_list);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, domainModelList);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedDomain = adapterView.getAdapter().getItem(i).toString();
                if (add_user_list != null && add_user_list.length() > 0)
                    try {
                        for (int j = 0; j < add_user_list.length(); j++) {
                            JSONObject jsonObject = add_user_list.optJSONObject(j);
                            // Entries are matched by comparing each key with i, the index of the
                            // clicked list item.
                            if (jsonObject.optInt("key") == i) {
                                String emailtxt = jsonObject.optString("email");
                                // When the stored email has an "@" and differs from the choice,
                                // the part before the first "@" is joined directly to the chosen
                                // text, so "ann@old" with choice "@b" becomes "ann@b"; otherwise
                                // the choice is appended to the whole stored email.
                                if (!emailtxt.trim().toLowerCase().equals(selectedDomain.trim().toLowerCase()) && emailtxt.contains("@")) {
                                    String[] domainArray = emailtxt.split("@");
                                    String dmian = domainArray[1];
                                    jsonObject.put("email", domainArray[0] + selectedDomain);
                                } else
                                    jsonObject.put("email", emailtxt + selectedDomain);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                mbottomSheetDialog.dismiss();
            }
        });
        TextView cancel = mbottomSheetDialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mbottomSheetDialog.dismiss();
            }
        });
        mbottomSheetDialog.show();
    }

    /**
     * Casts context to AddUserActivity, so any other context throws ClassCastException; returns
     * the default display's width in pixels.
     */
    public int getWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((AddUserActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return width;
    }

    /**
     * Same cast rule as getWidth; returns the default display's height in pixels, which sizes the
     * bottom sheet.
     */
    public int getHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((AddUserActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        return height;
    }

    @Override
    public int getItemCount() {
        // The count comes from list_count, not from add_user_list, so rows with nothing typed
        // still count.
        return list_count;
    }

    /**
     * Only position count-1 is announced as inserted, which fits growing by one row: setCount(4)
     * after 3 rows inserts position 3.
     */
    public void setCount(int count) {
        this.list_count = count;
        notifyItemInserted(count - 1);

    }

    /**
     * Replaces the array instead of emptying it, so an array obtained earlier from getaddUserCount
     * keeps its entries, while the watchers read the field and write into the new one; an already
     * empty array is left alone.
     */
    public void clearTheaddUserList() {
        if (add_user_list != null && add_user_list.length() > 0)
            add_user_list = new JSONArray();
    }

    /**
     * Returns the live array itself, so later typing in the rows changes what the caller holds
     * until clearTheaddUserList swaps in a new array.
     */
    public JSONArray getaddUserCount() {
        return add_user_list;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_count;
        EditText et_user_name, et_user_password;
        EditText et_email;
        LinearLayout rl_email_view;
        ImageView close_view, dropdown_image;
        Spinner sp_domainView;
        /**
         * Watchers currently attached to this holder's fields, kept so onBindViewHolder can remove
         * them before rebinding.
         */
        TextWatcher nameWatcher, passwordWatcher, emailWatcher;

        @SuppressLint("WrongViewCast")
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // Views are looked up once per holder; an id missing from user_item_view leaves its
            // field null.
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
            et_user_name = (EditText) itemView.findViewById(R.id.et_user_name);
            et_email = (EditText) itemView.findViewById(R.id.et_email);
            close_view = (ImageView) itemView.findViewById(R.id.close_view);
            et_user_password = (EditText) itemView.findViewById(R.id.et_user_password);
            JSONObject jsonObject = new JSONObject();
            rl_email_view = (LinearLayout) itemView.findViewById(R.id.rl_email_view);
            sp_domainView = (Spinner) itemView.findViewById(R.id.sp_domainView);
            dropdown_image = (ImageView) itemView.findViewById(R.id.dropdown_image);
        }
    }

    /**
     * Acts only on the holder from the latest bind: if its adapter position equals size, focus
     * goes to the name field when focusCurrent is 1 and to the login field otherwise. That one
     * comparison decides the outcome, and with size 0 nothing happens.
     */
    public void fousTheView(int size, int focusCurrent) {
        for (int i = 0; i < size; i++) {
            if (size == viewHolder.getAdapterPosition()) {
                if (focusCurrent == 1)
                    viewHolder.et_user_name.requestFocus();
                else
                    viewHolder.et_email.requestFocus();
                break;
            }
        }
    }

    public void setIsOrnageMember() {
        try {
            // Exceptions from removeOrAddTheSpinner are printed and not rethrown.
            removeOrAddTheSpinner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeOrAddTheSpinner() {

    }

    public void getSelectedUser(View view) {

    }

    public void setTheDomains(List<String> domainName) {
        try {
            // Empties and refills the list given to the constructor rather than replacing it, so
            // both the caller and the bottom sheet, which wraps this list object, see the new
            // domains.
            if (domainModelList != null && domainModelList.size() > 0)
                domainModelList.clear();
            domainModelList.addAll(domainName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //this method is for set the country codes
    public void setTheCountryCodes(List<CountryModel> countryModelList) {
        // Refilled in place because the ArrayAdapters made in onBindViewHolder hold a reference to
        // this list object.
        if (countryModels != null && countryModels.size() > 0)
            countryModels.clear();
        countryModels.addAll(countryModelList);
    }

}
