/*
 * Lets the user enter a server address, checks it answers a ping, saves it to a config file and
 * then opens the login screen. A submit tap checks the network and the input, then starts a worker
 * thread that runs callTheApi, which pings the entered address and, if that fails, a fixed API
 * URL. On success requsetApiIpAddressConfig either writes the address at once through
 * storeTheDataIntoFile or stores it in pendingIpAddress and asks for storage permission. The
 * permission result or the return from app settings then writes that pending address. uiHandler is
 * published through HandlerHolder so other components can post toasts here.
 */
package com.torviro.troopim.activity.login.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.PreferencesUtil;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.socket.AppSocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ServerConnect extends AppBaseCompactActivity implements View.OnClickListener, PermissionDialog.DialgActionsListener {

    private static float ALPHA_FACTOR = 0.3F;
    private static float DEFAULT_ALPHA = 1.0F;
    private static float DEFAULT_SCALE = 1.0F;
    private static float DEFAULT_TRANSLATION_FACTOR = 1.5F;
    private static float DEFAULT_TRANSLATION_X;
    private static float SCALE_FACTOR = 0.14F;

    EditText etIpAddress;
    ImageView submitImg;
    SharedPreferences sharedPreferences;

    List<ChatMessage> messages = new ArrayList<>();

    /**
     * Handler registered as HandlerHolder.serverConnect in onCreate. A message with what 0
     * carrying an int shows the connection type, and what 1 carrying a String shows it as a long
     * toast posted to the main looper. Other codes are ignored.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            switch (inputMessage.what) {
                case 0: {
                    if (inputMessage.obj != null) {
                        int type = (int) inputMessage.obj;
                        showToast(" your connection type is " + type);
                    }
                }
                break;
                case 1: {
                    final String message = (String) inputMessage.obj;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ServerConnect.this, message, Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        }
    };
    /**
     * Set by requestAppPermissions when a permission was already asked once and is still refused;
     * while true the system permission request is skipped and the settings dialog is shown
     * instead.
     */
    boolean ischeckTheNeverAskAgain = false;
    /**
     * Request code later passed to startActivityForResult in Accept. showPermissionDialog
     * overwrites it, so the return from settings carries the code of the request that opened the
     * dialog.
     */
    public int PERMISSION_REQUEST_CODE = 0;
    /**
     * Address that answered the ping, kept while storage permission is requested so the permission
     * callbacks write that value rather than re-reading the text field.
     */
    private String pendingIpAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // The theme must be set before setContentView so the layout inflates with dark or light
        // attributes. A stored "theme" of 1 picks dark, and any other value or a missing key picks
        // light.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            this.setTheme(R.style.DarkTheme);
        } else {
            this.setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.serverconnect_ip_layout);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Publishes this activity's handler so code elsewhere can send it toast messages.
        // onDestroy clears it.
        HandlerHolder.serverConnect = uiHandler;

        etIpAddress = findViewById(R.id.etIpAddress);
        submitImg = findViewById(R.id.submitImg);

        submitImg.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared reference only if it still points to this instance, so a newer
        // ServerConnect that has already registered its own handler keeps it.
        if (HandlerHolder.serverConnect == uiHandler) {
            HandlerHolder.serverConnect = null;
        }
        super.onDestroy();
    }

    /**
     * Shows a pager of 20 sample pages in a dialog sized from the screen. For example, on a 1080 x
     * 1920 display the window becomes 972 x 1440 pixels. The window type is an application overlay
     * on Android 8.0 and later, and the older system error type below that. The page listener has
     * empty callbacks.
     */
    public void openTheDialog() {
        Dialog mBottomSheetDialog = new Dialog(getApplicationContext());
        mBottomSheetDialog.setContentView(R.layout.trumpet_view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().getAttributes().width = (int) (getDeviceMetrics(getApplicationContext()).widthPixels * 0.9);
        mBottomSheetDialog.getWindow().getAttributes().height = (int) (getDeviceMetrics(getApplicationContext()).heightPixels * 0.75);
        mBottomSheetDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBottomSheetDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            mBottomSheetDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
        final ViewPager viewPager = mBottomSheetDialog.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TrumpetAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mBottomSheetDialog.show();
    }

    /**
     * Finds the child view of the current pager page. ViewPager.LayoutParams keeps each page's
     * position in a non-public field named "position", which is read by reflection. Decor views
     * are skipped. If the pager is null, no child matches, or the field cannot be read, the method
     * returns null, because any exception is swallowed.
     */
    public View getCurrentView(ViewPager viewPager) {
        if (viewPager == null) {
            return null;
        }

        try {
            final int current = viewPager.getCurrentItem();
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                final View child = viewPager.getChildAt(i);

                final ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams) child.getLayoutParams();

                Field f = layoutParams.getClass().getDeclaredField("position"); //NoSuchFieldException
                f.setAccessible(true);
                int position = (Integer) f.get(layoutParams); //IllegalAccessException

                if (!layoutParams.isDecor && current == position) {
                    return child;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Fills a DisplayMetrics from the default display of the given context's window service.
     * openTheDialog reads the width and height in pixels from it.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);
        return metrics;
    }

    /**
     * On API 29 and later, if the user has not picked a theme or picked the default one, the
     * activity is recreated when the system switches day or night mode, so the theme chosen in
     * onCreate is applied again. Only uiMode values exactly equal to night-no or night-yes
     * combined with the normal type match, so other uiMode type bits do not trigger a recreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        boolean isTheme_selected = false;
        boolean isTheme_default = false;
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            isTheme_selected = sharedPreferences.getBoolean("theme_selected", false);
            isTheme_default = sharedPreferences.getBoolean("theme_default", false);
            if (!isTheme_selected || isTheme_default) {
                if (newConfig.uiMode == (Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL)) {
                    this.recreate();
                } else if (newConfig.uiMode == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)) {
                    this.recreate();
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adapter with a fixed 20 pages. Each page's inflated view is also its key object, which is
     * why isViewFromObject compares by identity.
     */
    public class TrumpetAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return 20;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager destroy and re-create every page whenever
            // the data set is reported as changed.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates without attaching and then adds the view by hand, as PagerAdapter requires
            // of instantiateItem. destroyItem removes that same view.
            View view = inflater.inflate(R.layout.row_item, container, false);

            TextView textViewPrice = view.findViewById(R.id.tvMessage);
            textViewPrice.setText("Message---> ( " + position + " )");

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitImg:
                // The network check comes first, so an empty field is only reported when a
                // connection exists. The ping runs on a new thread because requestServer returns
                // its JSON result directly and so waits for the server.
                if (Helper.getConnectivityStatus(this)) {
                    if (validateForm()) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Helper.getInstance().openProgressWithoutText(ServerConnect.this);
                                callTheApi(1);
                            }
                        });
                        thread.start();
                    }
                } else {
                    ToastUtil.getInstance().showToast(this, getString(R.string.Check_network_connection));
                }
                break;
        }
    }

    /**
     * Page transformer that replaces the horizontal slide with a vertical one. Pages more than one
     * page away are hidden.
     */
    private class ViewpagerStack implements ViewPager.PageTransformer {

        int offscreenPageLimit = 3;

        @Override
        public void transformPage(View page, float position) {

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);
            } else if (position <= 1) { // [-1,1]

                page.setAlpha(1f);

                // Cancels the pager's own horizontal movement. With width 1000, height 2000 and
                // position 0.5, translationX is -500 and translationY is 1000, so the page moves
                // down by half its height instead of sideways.
                page.setTranslationX(page.getWidth() * -position);

                page.setTranslationY(position * page.getHeight());

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }

        }
    }

    /**
     * Runs on the worker thread. loadType 1 pings the typed address with the ping path appended,
     * so an input of "srv" becomes "srv/tm-api/company/ping". Any other loadType uses the fixed
     * API URL. Newlines are stripped from the URL and the posted ip_address, but the raw field
     * text is what is passed on for storing. Exceptions are only printed, so the progress
     * indicator is not closed on this path.
     */
    private void callTheApi(int loadType) {
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("ip_address", etIpAddress.getText().toString().replace("\n", ""));

            String url = "";

            if (loadType == 1) {
                url = etIpAddress.getText().toString().replace("\n", "") + "/tm-api/company/ping";
            } else {
                url = Api.API_CHECK_COMPANY_PING_STATIC;
            }
            JSONObject jsonObject = ApiHelper.getInstance().requestServer(ServerConnect.this,
                    postDataParams, url);

            requsetApiIpAddressConfig(jsonObject, etIpAddress.getText().toString(), loadType);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the ping reply. A null reply or one whose "success" is not true makes loadType 1
     * retry once through callTheApi(0), while loadType 0 shows a retry toast. That retry nests a
     * second call of this method, so closeProgressWithoutText runs once for each level.
     */
    private void requsetApiIpAddressConfig(JSONObject jsonObject, String ipAddress, int loadType) {
        try {
            if (jsonObject != null && jsonObject.optBoolean("success")) {
                AppSocket.isServerChecked = true;
                if (Helper.getInstance().checkStoragePermissions(ServerConnect.this)) {
                    // On the fixed-URL path the default server address is written only when
                    // checkFileContent reports false. The typed-address path always overwrites the
                    // file.
                    if (loadType == 0) {
                        if (!Helper.getInstance().checkFileContent()) {
                            storeTheDataIntoFile("http://troopmessenger.server");
                        }
                    } else {
                        storeTheDataIntoFile(ipAddress);
                    }
                } else {
                    String[] permissionsList = Values.Permissions.STORAGE_PERMISSIONS_LIST;
                    pendingIpAddress = loadType == 0 ? "http://troopmessenger.server" : ipAddress;
                    // Code 123 must match onRequestPermissionsResult and onActivityResult. Both
                    // then store the address that answered the ping.
                    requestAppPermissions(permissionsList, Values.Permissions.STORAGE_PERMISSION);
                }
            } else {
                if (loadType == 1) {
                    callTheApi(0);
                } else {
                    showToast("Could not ping server. Please retry");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Helper.getInstance().closeProgressWithoutText(ServerConnect.this);
    }

    /**
     * Does nothing below Android 6.0. For each permission with no rationale to show that is still
     * not granted, a permission asked before stops the loop and opens the settings dialog instead
     * of the system prompt. A permission asked for the first time is only marked as asked. If no
     * such permission was found, the system request is made for the whole list.
     */
    public void requestAppPermissions(String[] requestedPermissions, final int requestCode) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ischeckTheNeverAskAgain = false;
                for (String permission : requestedPermissions) {
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permission);

                    if (!shouldShowRequestPermissionRationale) {
                        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                            boolean isFirstTimeAskingPermission = PreferencesUtil.isFirstTimeAskingPermission(this, permission);
                            if (!isFirstTimeAskingPermission) {
                                ischeckTheNeverAskAgain = true;
                                shouldShowRequestPermissionRationale(permission);
                                showPermissionDialog(permission, requestCode);
                                break;
                            } else {
                                PreferencesUtil.firstTimeAskingPermission(this, permission, false);
                            }
                        }
                    }

                }
                if (!ischeckTheNeverAskAgain) {
                    requestPermissions(requestedPermissions, requestCode);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the code so Accept can reuse it when it opens app settings, then opens the permission
     * dialog with this activity as its listener.
     */
    private void showPermissionDialog(String permission, int permissionCode) {
        try {
            PERMISSION_REQUEST_CODE = permissionCode;
            Navigation.getInstance().permissionDialog(this, permission, permissionCode, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Only the first result is checked. The address written is the pending pinged one, or the
        // current field text if none was recorded.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == Values.Permissions.STORAGE_PERMISSION) {
                try {
                    storeTheDataIntoFile(pendingIpAddress != null ? pendingIpAddress : etIpAddress.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void Accept() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void cancel() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for request code 123 once storage permission is granted.
        if (requestCode == Values.Permissions.STORAGE_PERMISSION && Helper.getInstance().checkStoragePermissions(ServerConnect.this)) {
            try {
                storeTheDataIntoFile(pendingIpAddress != null ? pendingIpAddress : etIpAddress.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the address as the whole content of server.conf in the server-connect directory, then
     * reads it back into AppSocket.LOCAL_CONFIG_PATH. Lines are joined without separators, so "a"
     * and "b" on two lines read back as "ab".
     */
    private void storeTheDataIntoFile(String ipAddress) {
        try {
            File confFile;
            File mediaStorageDir = FileFormatHelper.getInstance().getServerConnectDir();
            if (mediaStorageDir != null) {
                confFile = new File(mediaStorageDir, "server.conf");
                if (!confFile.exists())
                    confFile.createNewFile();
                if (confFile.exists()) {
                    // Truncates the file to empty before the append-mode writer below adds the
                    // address, so the file ends up holding only the new address.
                    PrintWriter writer = new PrintWriter(confFile);
                    writer.print("");
                    writer.close();
                    BufferedWriter bw = null;
                    FileWriter fw = null;
                    try {
                        fw = new FileWriter(confFile.getAbsoluteFile(), true);
                        bw = new BufferedWriter(fw);
                        bw.write(ipAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (bw != null)
                            bw.close();

                        if (fw != null)
                            fw.close();
                    }
                }
                StringBuilder sb = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(confFile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                } catch (IOException e) {
                }
                AppSocket.LOCAL_CONFIG_PATH = sb.toString();
                // Only when no login models are loaded does this ask the application handler, if
                // registered, to create the file via CREATE_FILE.
                if (AppSocket.loginModelArray == null || AppSocket.loginModelArray.length() == 0) {
                    if (HandlerHolder.applicationHandler != null) {
                        HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.CREATE_FILE).sendToTarget();
                    }
                }
            }
            // Login is opened and this screen finished even when no directory was returned. The
            // catch block does the same after any exception.
            Navigation.getInstance().login(ServerConnect.this);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Navigation.getInstance().login(ServerConnect.this);
            finish();
        }
    }

    /**
     * Input made only of whitespace fails as if empty and shows the enter-URL toast. An exception
     * also counts as invalid.
     */
    private boolean validateForm() {
        try {
            if (etIpAddress == null || etIpAddress.getText().toString().trim().length() <= 0) {
                showToast(getString(R.string.Please_enter_Server_URL));
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Routed through runOnUiThread because it is also called from the worker thread that runs the
     * ping.
     */
    private void showToast(final String message) {
        ServerConnect.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(ServerConnect.this, message);
            }
        });
    }

}
