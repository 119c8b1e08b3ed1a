/*
 * Shows the settings screen and turns taps on three rows into launches of separate settings
 * activities. onCreateView inflates the layout and then calls initView, which looks the rows up in
 * that inflated view and makes the fragment itself their click listener; onClick then picks the
 * activity to open from the id of the tapped view.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.Settings.PasswordActivity;
import com.torviro.troopim.activity.Settings.PreferenceActivity;
import com.torviro.troopim.activity.Settings.SecurityActivity;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    View rootView;
    RelativeLayout rl_password,rl_translate,rl_security,rl_preference;
    SharedPreferences sharedPreferences;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.setting_layout, container, false);
        sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        initView();
        return rootView;
    }

    /**
     * Must run after rootView is inflated, because every lookup reads from it; an id missing from
     * the layout would leave its row null, and the setOnClickListener call below would then throw.
     */
    private void initView(){
        rl_password = rootView.findViewById(R.id.rl_password);
        rl_security = rootView.findViewById(R.id.rl_security);
        rl_preference = rootView.findViewById(R.id.rl_preference);

        rl_password.setOnClickListener(this);
        rl_security.setOnClickListener(this);
        rl_preference.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the three registered rows reach here. Each starts its activity with a plain Intent
        // that carries no extras, and any other id falls through without action.
        switch (view.getId()){
            case R.id.rl_password:
                Intent password = new Intent(getActivity(), PasswordActivity.class);
                startActivity(password);
                break;
            case R.id.rl_security:
                Intent security = new Intent(getActivity(), SecurityActivity.class);
                startActivity(security);
                break;
            case R.id.rl_preference:
                Intent preference = new Intent(getActivity(), PreferenceActivity.class);
                startActivity(preference);
                break;
        }
    }
}
