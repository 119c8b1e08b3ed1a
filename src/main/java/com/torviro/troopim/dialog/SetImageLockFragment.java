/*
 * Shows a full-height bottom sheet where the user picks an image and then taps two cells of a
 * button grid over it, either to set a lock or, in checking mode, to unlock. Results go to the
 * activity's Handler, which setHandler supplies: code 5 asks for an image, 4 or 2 reports cancel,
 * and 3 or 1 carries the picked pair as "a,b". An image path can arrive in the arguments under
 * "path", and the activity can also supply one later through imagePicked. The chosen cell tags are
 * held in position1 and position2, where 0 means an empty slot, and resetAll clears them.
 */
package com.torviro.troopim.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;

import java.io.File;

public class SetImageLockFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    RelativeLayout imageContainer;
    TableLayout table;
    ImageView imageOfLock;
    LinearLayout uploadPic;
    ImageButton reset;
    Button confirm, cancel;
    View contentView;
    Uri imageUri;


    /**
     * Tag of the first picked cell; 0 marks this slot empty, and set() fills this slot before
     * position2.
     */
    int position1;
    int position2;


    Handler activityHandler;
    /**
     * True when the sheet checks an existing lock rather than creating one; it selects codes 1 and
     * 2 instead of 3 and 4, and stops resetAll from dropping the image.
     */
    boolean isChecking;

    public void setHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    /**
     * Also switches the sheet into checking mode, which changes the message codes onClick sends.
     */
    public void setHandler(Handler activityHandler, boolean isChecking) {
        this.activityHandler = activityHandler;
        this.isChecking = isChecking;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Passes R.style.common_dialog to the superclass in place of the style it was given.
        super.setupDialog(dialog, R.style.common_dialog);
        // Not cancelable, so back presses and outside taps do nothing; the sheet only reports a
        // cancel through the cancel button.
        setCancelable(false);
        contentView = View.inflate(getContext(), R.layout.dialog_set_image_lock, null);
        dialog.setContentView(contentView);
        Helper.isLockFragmentOpened = false;
        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        // Makes the sheet's container fill its parent's height, and the peek height below is set
        // to the full screen height, so the collapsed state already shows the whole sheet.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        // Without a "path" argument imageUri stays null and the upload prompt is shown instead of
        // the image.
        if (getArguments() != null && getArguments().getString("path") != null)
            imageUri = Uri.fromFile(new File(getArguments().getString("path")));

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            // set the height of Bottom sheet
            ((BottomSheetBehavior) behavior).setPeekHeight(height);
            ((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // initViews must run after contentView has been inflated, because every lookup goes
        // through it.
        initViews();

    }

    public void initViews() {
        try {
            //initilizing...
            imageContainer = (RelativeLayout) contentView.findViewById(R.id.imageContainer);
            table = (TableLayout) contentView.findViewById(R.id.table);
            imageOfLock = (ImageView) contentView.findViewById(R.id.imageOfLock);
            uploadPic = (LinearLayout) contentView.findViewById(R.id.uploadPic);
            reset = (ImageButton) contentView.findViewById(R.id.reset);
            confirm = (Button) contentView.findViewById(R.id.confirm);
            cancel = (Button) contentView.findViewById(R.id.cancel);
            //OnclickListners....
            reset.setOnClickListener(this);
            confirm.setOnClickListener(this);
            cancel.setOnClickListener(this);
            uploadPic.setOnClickListener(this);

            if (imageUri != null) {
                uploadPic.setVisibility(View.GONE);
                imageContainer.setVisibility(View.VISIBLE);
                reset.setVisibility(View.VISIBLE);
            } else {
                uploadPic.setVisibility(View.VISIBLE);
                imageContainer.setVisibility(View.GONE);
                reset.setVisibility(View.GONE);
            }
            // imagePicked is called with the current imageUri so it also loads the image into
            // imageOfLock, which the visibility toggle above does not do.
            imagePicked(imageUri);
            // Grid cells share this listener, and onClick sends any id it does not handle to
            // set().
            setClickListnersForCell();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    public void setClickListnersForCell() {
        try {
            // Each child of the table is cast to TableRow and each row child to Button; another
            // view type throws, is caught and printed, and the remaining cells get no listener.
            for (int i = 0; i < table.getChildCount(); i++) {
                TableRow row = (TableRow) table.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    Button btn = (Button) row.getChildAt(j);
                    btn.setOnClickListener(this);

                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    public void resetAll() {
        try {
            position1 = 0;
            position2 = 0;
            for (int i = 0; i < table.getChildCount(); i++) {
                TableRow row = (TableRow) table.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    Button btn = (Button) row.getChildAt(j);
                    btn.setBackgroundResource(android.R.color.transparent);
                }
            }
            // In checking mode the image stays so the user can retry positions on it; in setting
            // mode the image is dropped and the upload prompt returns.
            if (!isChecking) {
                imagePicked(null);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }



    }

    public void set(View v) {
        try {
            // The cell's tag must parse as an integer; a missing or non-numeric tag lands in the
            // catch and shows the error toast.
            int pos = Integer.parseInt(v.getTag().toString());
            Button btn = ((Button) v);
            // Tapping an already picked cell frees its slot. For example, with position1=3 and
            // position2=12, tapping 3 empties position1, and a later tap on 7 fills it, so confirm
            // sends "7,12".
            if (position1 == pos) {
                position1 = 0;
                btn.setBackgroundResource(android.R.color.transparent);
                btn.setSelected(false);
            } else if (position2 == pos) {
                position2 = 0;
                btn.setBackgroundResource(android.R.color.transparent);
                btn.setSelected(false);
            } else if (position1 == 0) {
                position1 = pos;
                btn.setBackgroundResource(R.drawable.ic_image_selected_postion);
                btn.setSelected(true);


            } else if (position2 == 0) {
                position2 = pos;
                btn.setBackgroundResource(R.drawable.ic_image_selected_postion);
                btn.setSelected(true);
            } else if (position1 > 0 && position2 > 0) {

                ToastUtil.getInstance().showToast(getContext(), "You can pic only two position");

            }
        } catch (Exception e) {
            ToastUtil.getInstance().showToast(getContext(), getString(R.string.Error));
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset:
                resetAll();
                break;
            case R.id.uploadPic:
                // Asks the activity to pick an image, which is expected to come back through
                // imagePicked.
                activityHandler.sendEmptyMessage(5);
                break;
            case R.id.cancel:
                // Cancel does not dismiss the sheet itself; it only reports 4 when setting or 2
                // when checking.
                if (activityHandler != null) {
                    if (!isChecking)
                        activityHandler.sendEmptyMessage(4);
                    else
                        activityHandler.sendEmptyMessage(2);
                }
                break;
            case R.id.confirm:
                if (imageUri != null) {

                    // Confirm needs an image and both slots filled; otherwise only a toast is
                    // shown.
                    if (position1 == 0 || position2 == 0) {

                        if (isChecking)
                            ToastUtil.getInstance().showToast(getContext(), "Please pick locked positions to unlock");
                        else
                            ToastUtil.getInstance().showToast(getContext(), "Please pick two positions to lock");

                    } else if (activityHandler != null) {
                        if (!isChecking) {
                            // The pair is sent as decimal numbers joined by a comma in tap order. For
                            // example, picking 3 then 12 gives "3,12", while picking 12 then 3 gives "12,3".
                            activityHandler.obtainMessage(3, position1 + "," + position2).sendToTarget();
                        } else {
                            activityHandler.obtainMessage(1, position1 + "," + position2).sendToTarget();
                        }
                        // After the pair is sent the selection is cleared, and in setting mode the
                        // image as well.
                        resetAll();
                    }
                } else {
                    ToastUtil.getInstance().showToast(getContext(), "Please select the image");
                }

                break;
            default:
                set(v);
                break;
        }

    }


    /**
     * Public entry for the activity to hand over the chosen image; null switches back to the
     * upload prompt.
     */
    public void imagePicked(Uri uri) {
        try {
            imageUri = uri;
            if (imageUri != null) {
                uploadPic.setVisibility(View.GONE);
                imageContainer.setVisibility(View.VISIBLE);
                reset.setVisibility(View.VISIBLE);
                imageOfLock.setImageURI(imageUri);
            } else {
                uploadPic.setVisibility(View.VISIBLE);
                imageContainer.setVisibility(View.GONE);
                reset.setVisibility(View.GONE);

            }
        }
        catch (Exception e){e.printStackTrace();}

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared flag is cleared in onDestroyView, onDestroy and onDetach, so it is reset
        // whichever of these callbacks runs.
        Helper.isLockFragmentOpened = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Helper.isLockFragmentOpened = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Helper.isLockFragmentOpened = false;
    }

}
