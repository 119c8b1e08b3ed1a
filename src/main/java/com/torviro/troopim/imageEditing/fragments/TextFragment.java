package com.torviro.troopim.imageEditing.fragments;

/**
 * The text edit screen's slot in the preview; TextEditorFragment does the text work.
 */
public class TextFragment extends BaseEditFragment {

    @Override
    public void onShow() {
    }

    @Override
    public void backToMain() {
        activity.onBackPressed();
    }
}
