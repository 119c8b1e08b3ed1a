/*
 * Lets the user pick the app language from a fixed list of four locale codes (en, hi, te, ar) and
 * applies it. generateLanguages builds the models and checks the one matching LocaleHelper's
 * current language. initView shows that name and attaches LanguageAdapter, whose row taps record
 * selectingLangCode and move the check mark through updatetheList. Saving applies the code with
 * LocaleHelper, notifies the application handler, opens the home screen and closes this one.
 */
package com.torviro.troopim.activity.Settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.LocaleHelper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.model.LanguageModel;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends AppBaseCompactActivity implements View.OnClickListener {

    ImageButton actionBack;
    TextView actionLable;
    SharedPreferences sharedPreferences;

    TextView tvSelectedLanguage;

    RecyclerView languageList;
    LinearLayoutManager linearLayoutManager;

    /**
     * Backing list for LanguageAdapter, filled once by generateLanguages before initView attaches
     * the adapter.
     */
    List<LanguageModel> languageModelList = new ArrayList<>();

    RelativeLayout clInvisibleView;

    LanguageAdapter adapter = null;

    /**
     * selectedLanguage holds the display name of the current locale, selectingLangCode the code
     * last tapped in the list, and mLanguageCode the code last saved by this screen.
     */
    String selectedLanguage = "";
    String mLanguageCode = "";
    String selectingLangCode = "";

    TextView ivSaveSelect,ivChangeSelect;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme preference is applied before setContentView, with 1 meaning dark and any other
        // value light; below, it also sets AppCompat's global night mode.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
        int theme = sharedPreferences.getInt("theme", 0);
        if (theme == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.language_layout);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        generateLanguages();
        initView();
    }

    /**
     * Creates the four entries in index order 0 to 3, each with a locale code and a display name.
     * An entry whose code equals the current locale is checked and its name kept in
     * selectedLanguage; if none matches, no entry is checked and selectedLanguage keeps its
     * initial value.
     */
    private void generateLanguages() {
        String locale = LocaleHelper.getLanguage(getApplicationContext());
        for (int i = 0; i < 4; i++) {
            LanguageModel model = new LanguageModel();
            if (i == 0) {
                model.setLangCode("en");
                model.setLangName("English");
            } else if (i == 1) {
                model.setLangCode("hi");
                model.setLangName("\u0939\u093f\u0902\u0926\u0940");
            } else if (i == 2) {
                model.setLangCode("te");
                model.setLangName("\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41");
            } else if (i == 3) {
                model.setLangCode("ar");
                model.setLangName("\u0639\u0631\u0628\u064a");
            }

            if(locale.equals(model.getLangCode())) {
                selectedLanguage = model.getLangName();
                model.setSelected(true);
            }
            languageModelList.add(model);
        }
    }

    private void initView() {

        actionBack = findViewById(R.id.action_back);
        actionLable = findViewById(R.id.action_lable);
        tvSelectedLanguage = findViewById(R.id.tvSelectedLanguage);
        ivSaveSelect = findViewById(R.id.ivSaveSelect);
        ivChangeSelect = findViewById(R.id.ivChangeSelect);
        clInvisibleView = findViewById(R.id.clInvisibleView);

        actionLable.setText(getString(R.string.Language));

        tvSelectedLanguage.setText(selectedLanguage);

        tvSelectedLanguage.setOnClickListener(this);

        actionBack.setOnClickListener(this);
        ivSaveSelect.setOnClickListener(this);
        ivChangeSelect.setOnClickListener(this);

        linearLayoutManager = new LinearLayoutManager(LanguageActivity.this);

        languageList = findViewById(R.id.languageList);
        languageList.setLayoutManager(linearLayoutManager);

        adapter = new LanguageAdapter();
        languageList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                onBackPressed();
                break;
            case R.id.tvSelectedLanguage:
                // Tapping the current language name reveals clInvisibleView and hides the change
                // button, but only while the view is not yet visible; the ivChangeSelect case
                // below does the same unconditionally.
                if (clInvisibleView != null && clInvisibleView.getVisibility() != View.VISIBLE) {
                    clInvisibleView.setVisibility(View.VISIBLE);
                    ivChangeSelect.setVisibility(View.GONE);
                }
                break;
            case R.id.ivChangeSelect:
                clInvisibleView.setVisibility(View.VISIBLE);
                ivChangeSelect.setVisibility(View.GONE);
                break;
            case R.id.ivSaveSelect:
                // Saving does nothing unless the tapped code differs from the last saved one, so
                // pressing save before any row is tapped is ignored. For example, after the hi row
                // is tapped, the locale is set to hi and message 12255 goes to the application
                // handler if one is registered. The home screen then opens and this activity
                // finishes.
                if (!selectingLangCode.equals(mLanguageCode)) {
                    mLanguageCode = selectingLangCode;
                    LocaleHelper.setLocale(LanguageActivity.this, mLanguageCode);
                    if (HandlerHolder.applicationHandler != null)
                        HandlerHolder.applicationHandler.obtainMessage(12255).sendToTarget();
                    Navigation.getInstance().home(LanguageActivity.this, 0, false);
                    finish();
                }
                break;
        }
    }


    /**
     * Marks the tapped entry selected and clears every other entry, matching by display name. It
     * then redraws all rows on the UI thread so one check mark shows; tapping the third row leaves
     * only index 2 selected.
     */
    private void updatetheList(LanguageModel languageModel) {
        for(int i = 0; i < languageModelList.size(); i++) {
            if(languageModel.getLangName().equals(languageModelList.get(i).getLangName())) {
                languageModel.setSelected(true);
            } else {
                languageModelList.get(i).setSelected(false);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Renders the rows of languageModelList, each showing the display name and an active or normal
     * check icon chosen from isSelected.
     */
    private class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

        @Override
        public LanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_layout_item, parent, false);
            LanguageAdapter.ViewHolder viewHolder = new LanguageAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final LanguageAdapter.ViewHolder holder, final int position) {
            holder.ivCheckLang.setImageResource(languageModelList.get(position).isSelected() ?
                    R.drawable.ic_check_mark_active : R.drawable.ic_check_mark_normal);
            holder.tvLanguageName.setText(languageModelList.get(position).getLangName());
            // The listener captures the position at bind time; the list never changes after
            // generateLanguages, so that index still names the same entry when the row is tapped.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectingLangCode = languageModelList.get(position).getLangCode();
                    updatetheList(languageModelList.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return languageModelList.size() ;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivCheckLang;
            TextView tvLanguageName;
            public ViewHolder(View view) {
                super(view);
                ivCheckLang = view.findViewById(R.id.ivCheckLang);
                tvLanguageName = view.findViewById(R.id.tvLanguageName);
            }
        }
    }
}
