/*
 * Base class for image-editing screens hosted by AttachmentPreviewActivity. It caches the host as
 * `activity` once the host is created. It also keeps one static flag for all subclasses that is
 * true from onActivityCreated until onDestroyView.
 */
package com.torviro.troopim.imageEditing.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torviro.troopim.activity.gallery.AttachmentPreviewActivity;

public abstract class BaseEditFragment extends Fragment {

    protected AttachmentPreviewActivity activity;
    /**
     * Static, so one value is shared by every edit fragment, and the most recent create or destroy
     * call sets it.
     */
    public static boolean isActvie = false;

    /**
     * Stays null until the fragment is attached, and the cast throws ClassCastException if the
     * fragment is hosted by any other activity type.
     */
    protected AttachmentPreviewActivity ensureEditActivity() {
        if (activity == null) {
            activity = (AttachmentPreviewActivity) getActivity();
        }

        return activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isActvie = true;
        ensureEditActivity();
    }

    public abstract void onShow();

    public abstract void backToMain();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isActvie = false;
    }


    public static boolean getActvieStatus() {
        return isActvie;
    }

}
