/*
 * Shows one document in a full-screen bottom-sheet dialog inside a WebView, with an action bar for
 * going back and sharing. setupDialog inflates the layout and calls initViews, which reads the
 * "docPath" and "id" arguments, wires the click listeners and calls loadDoc. loadDoc configures
 * the WebView and either loads the path directly or wraps it in an embedded online viewer URL,
 * chosen by the id and a file-type code. The inner AppWebViewClients keeps navigation inside the
 * view, hides the loading indicator when a page finishes, and closes the dialog on a main-frame
 * 401 or 403. The same id decides whether sharing is offered, and sharing looks the stored path up
 * by that id.
 */
package com.torviro.troopim.attachmentViewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torviro.troopim.CustomView.NestedWebView;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.apiHelper.MultipartUtility;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

public class DocumentViewerFragment extends BottomSheetDialogFragment implements View.OnClickListener, View.OnTouchListener {

    View contentView;
    /**
     * Taken from the sheet container in setupDialog; onTouch later casts it to BottomSheetBehavior
     * to change the sheet state.
     */
    CoordinatorLayout.Behavior behavior;
    ImageButton actionBack, actionShare;
    RelativeLayout actionBar;
    NestedWebView docView;
    /**
     * True while the action bar is shown; it starts false, so the first toggleActionBar call
     * slides the bar in.
     */
    boolean actionBarToggle;
    String docPath;
    MultipartUtility multipart;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);


        // The layout must be the dialog content before initViews looks up its children and before
        // the parent container's layout params are read below.
        contentView = View.inflate(getContext(), R.layout.dialog_doc_viewer, null);
        dialog.setContentView(contentView);
        initViews();
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        // A full-height container plus a peek height equal to the display height makes the
        // collapsed sheet already cover the screen, so the viewer opens full-screen without a
        // drag; on a 2400-pixel-tall display the sheet peeks 2400 pixels.
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;

        behavior = layoutParams.getBehavior();
        // Sets the shared static marker in AppSocket to 7 each time this dialog is set up.
        AppSocket.SOCKET_OPENED_ACTIVITY = 7;
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            DisplayMetrics varDisplayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(varDisplayMetrics);
            int height = varDisplayMetrics.heightPixels;
            ((BottomSheetBehavior) behavior).setPeekHeight(height);
            ((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_COLLAPSED);

        }
    }

    String id;
    ImageView loadingProgressBar;

    @SuppressLint("ClickableViewAccessibility")
    public void initViews() {
        try {
            Bundle bundle = getArguments();
            docPath = bundle.getString("docPath");
            // id drives two choices: whether the share button is shown, and whether loadDoc opens
            // the path directly. A null id, "0", "null" or a blank string all count as having no
            // id.
            id = bundle.getString("id");
            actionBack = contentView.findViewById(R.id.actionBack);
            actionBar = contentView.findViewById(R.id.actionBar);
            actionShare = contentView.findViewById(R.id.actionShare);
            docView = contentView.findViewById(R.id.docView);
            loadingProgressBar = contentView.findViewById(R.id.loadingProgressBar);
            // The animated loading drawable stays visible until AppWebViewClients.onPageFinished
            // hides it.
            Glide.with(getActivity()).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(loadingProgressBar);
            actionBack.setOnClickListener(this);
            actionShare.setOnClickListener(this);
            docView.setOnClickListener(this);
            loadingProgressBar.setVisibility(View.VISIBLE);

            if (id == null || id.equals("0") || id.trim().isEmpty() || id.equals("null")) {
                actionShare.setVisibility(View.GONE);
            } else {
                actionShare.setVisibility(View.VISIBLE);
            }

            // Force dark only exists from Android 10, and it is applied only when the app's
            // present theme is the dark one.
            if (Theme.PRESENT_THEME == Theme.DARK_THEME && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                docView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
            }

            // Any exception here, such as absent arguments, is printed, and the steps after it are
            // skipped.
            loadDoc();
            toggleActionBar();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void toggleActionBar() {
        // Hiding moves the bar up by its own height, so it sits fully above its top edge, and
        // showing returns it to offset 0. The interpolators speed the bar up as it leaves and slow
        // it down as it arrives.
        if (actionBarToggle) {
            //Close the actionBar
            actionBar.animate().translationY(0-actionBar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
            actionBarToggle = false;
        } else {
            actionBar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
            actionBarToggle = true;
        }
    }


    public void loadDoc() {
        try {
            // A null or empty path loads nothing, so the loading indicator stays visible.
            if (docPath != null && !docPath.isEmpty()) {
                // enable javascript
                docView.getSettings().setJavaScriptEnabled(true);
                // Pages loaded from file URLs may not read other files or other origins, while
                // content URIs remain loadable through content access.
                docView.getSettings().setAllowFileAccessFromFileURLs(false);
                docView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                docView.getSettings().setBuiltInZoomControls(true);
                docView.getSettings().setAllowContentAccess(true);
                // A wide viewport with overview mode starts the page zoomed out to its full width,
                // and the built-in zoom controls let the user zoom back in.
                docView.getSettings().setUseWideViewPort(true);
                docView.setVerticalScrollBarEnabled(true);
                docView.setHorizontalScrollBarEnabled(true);

                // Navigation goes through AppWebViewClients, so redirects stay in this view and
                // its progress and error handling apply.
                docView.setWebViewClient(new AppWebViewClients());

                docView.getSettings().setLoadWithOverviewMode(true);

                // The helper's code for the path picks the viewer: 5 uses one embedded online
                // viewer, 6 or 7 another, and any other code loads the path directly.
                int resId = FileFormatHelper.getInstance().getFileIconPath(docPath);

                // Without an id the path is loaded as it is, whatever its file type.
                if (id == null || id.equals("0") || id.equals("null") || id.trim().isEmpty()) {
                    docView.loadUrl(docPath);
                } else {
                    if (resId == 5) {
                        // The path is appended as-is as the viewer's url parameter, followed by a
                        // fragment asking for page-width zoom.
                        String pdfURL = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + docPath + "#zoom=page-width";
                        docView.loadUrl(pdfURL);
                    } else if (resId == 6 || resId == 7) {
                        String pdfURL = "https://view.officeapps.live.com/op/embed.aspx?src=" + docPath + "#zoom=page-width";
                        docView.loadUrl(pdfURL);
                    } else {
                        docView.loadUrl(docPath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // For a scroll action it passes -1 to the sheet's setState and consumes the event; every
        // other action returns false, so the view handles it.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            ((BottomSheetBehavior) behavior).setState(-1);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBack:
                dismiss();
                break;
            case R.id.actionShare:
                // With sharing enabled, the file path stored for this id is looked up and handed
                // to the share helper; otherwise a toast is posted to the main thread. In both
                // cases the dialog is dismissed afterwards.
                if (AppSocket.FILE_SHARING_IS_ENABLED) {

                    ConversationTable conversationTable = ConversationTable.getInstance(getActivity());

                    String filePath = conversationTable.getTheDocumentPath(id, true);

                    Helper.getInstance().shareFileToOtherApps(getContext(), filePath, true, 5);

                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.getInstance().showToast(requireActivity(), R.string.External_sharing_is_disable);
                        }
                    });
                }
                dismiss();
                break;
            // Tapping the document shows or hides the action bar.
            case R.id.docView:
                toggleActionBar();
                break;
        }
    }

    public class AppWebViewClients extends WebViewClient {
        /**
         * Every navigation is loaded in this same WebView and true is returned, so links and
         * viewer redirects never leave for another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            loadingProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse) {
            // Only a 401 or 403 on the main document closes the viewer; errors on sub-resources
            // just go on to the default handling.
            if (request.isForMainFrame() && (errorResponse.getStatusCode() == 403 || errorResponse.getStatusCode() == 401)) {
                dismiss();
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }
    }
}
