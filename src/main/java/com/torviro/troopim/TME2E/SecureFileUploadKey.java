/*
 * Screen where the user picks a file holding their encrypted private key and submits it to
 * complete login. A picked document is resolved to a local file by getTheFilePath and read into
 * fileData by readFile. On submit the text is decrypted and checked against the public key passed
 * in the launching intent. A valid key is stored in shared preferences and written to troop.priv,
 * and the flow then moves on to MFA, data restore or adding the user, depending on the login
 * response and the isRestore flag. A rejected or missing key sets isNotValid, which makes
 * onDestroy wipe preferences and the database when the screen finishes.
 */
package com.torviro.troopim.TME2E;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.database.BaseTable;
import com.torviro.troopim.socket.AppSocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONObject;

public class SecureFileUploadKey extends AppBaseCompactActivity {
/**
 * Public key taken from the "pbkey" extra in onCreate; isValid passes it to checkTheKeys together
 * with the decrypted file contents.
 */
String pbbase64 = "";
    boolean isRestore = false;
    ConstraintLayout clFileUploaded;
    /**
     * Login response parsed from the "loginResponce" extra. createSecurityKeyFile reads
     * mfa.user.applied_for.mobile from it to choose the next screen, and passes its text on to the
     * MFA screen.
     */
    JSONObject loginResponce = new JSONObject();
    TextView tvUploadFile,tvUploadedFileName,tvUploadFileText;
    /**
     * Text of the last picked file, with its lines joined without separators. deleteFile resets it
     * to empty, and submitFile treats empty, blank or "null" text as no key.
     */
    String fileData = "";
    /**
     * Set when a submitted key is missing or rejected, and cleared when one passes; onDestroy uses
     * it to decide whether to clear all stored state.
     */
    boolean isNotValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileupload_layout);
        pbbase64 = getIntent().getStringExtra("pbkey");
        isRestore = getIntent().getBooleanExtra("isRestore",false);
        loginResponce = Helper.stringToJsonObject(getIntent().getStringExtra("loginResponce"));
        // Login is marked incomplete on entry; each successful path in createSecurityKeyFile sets
        // loginStatus back to true before navigating.
        AppSocket.sharedPreferences.edit().putBoolean("loginStatus",false).apply();
        AppSocket.sharedPreferences.edit().putBoolean("SHOW_EXPORT_KEY_DIALOG",true).apply();
        initView();
    }

    private void initView() {
        this.clFileUploaded = findViewById(R.id.clFileUploaded);
        this.tvUploadFile = findViewById(R.id.tvUploadFile);
        this.tvUploadedFileName = findViewById(R.id.tvUploadedFileName);
        this.tvUploadFileText = findViewById(R.id.tvUploadFileText);
    }

    /**
     * Click handler for picking the key file. Nothing happens if the storage permission check
     * fails, and the pick result arrives in onActivityResult with request code 5.
     */
    public void uploadFile(View view) {
        if (Helper.getInstance().checkStoragePermissions(this)) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/*,text/*");
            // On KitKat and later, EXTRA_MIME_TYPES lists the application and text groups as
            // separate types, so the picker can offer either one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String[] mimetypes = {"application/*", "text/*"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            }
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Documents"), 5);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result carrying a data intent is acted on; its Uri may still be null, and
        // validatepickedDocument ignores that case.
        if (data != null) {
            Uri uri = data.getData();
            validatepickedDocument(uri);
        }
    }

    /**
     * Resolves the picked Uri to a local file and loads it. getTheFilePath returns null when the
     * file is too large, after it has already shown a message and left the screen, so nothing more
     * is done. Otherwise the path of the returned Uri is used directly as a file path, which fits
     * the file Uri built when a local copy was found.
     */
    public void validatepickedDocument(Uri uri) {
        if (uri != null) {
            try {
                Uri filePath = getTheFilePath(uri);
                if (filePath == null) {
                    return;
                }
                String filteredFilePath = filePath.getPath();
                if (filteredFilePath == null || filteredFilePath.trim().isEmpty() || filteredFilePath.equals("null")) {
                    showToast(getString(R.string.File_not_existed_in_device));
                } else {
                    File file = new File(filteredFilePath);
                    // A missing or non-regular file leaves fileData unchanged, so an earlier pick
                    // stays the one that is submitted.
                    if (file.isFile() && file.exists()) {
                        readFile(file);

                    } else {
                        showToast("file have no data");
                    }
                }
            } catch (Exception exception) {
                // Failures are only logged, and the UI stays as it was.
                exception.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file line by line into fileData. Because readLine strips line breaks, a key
     * split over several lines becomes one continuous string; for example, lines "abc" and "def"
     * give "abcdef". The UI is then switched to the uploaded state on the main thread.
     */
    private void readFile(File file) {
        try {
            StringBuilder text = new StringBuilder();

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            } catch (IOException e) {
                // read errors keep whatever was read so far
            }
            // fileData is replaced even when the text is empty, so an empty file clears an earlier
            // pick while the uploaded state is still shown.
            fileData  = text.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clFileUploaded.setVisibility(View.VISIBLE);
                    tvUploadedFileName.setText(file.getName());
                    tvUploadFile.setVisibility(View.GONE);
                    tvUploadFileText.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * True when checkTheKeys accepts the decrypted private key together with pbbase64.
     */
    private boolean isValid(String pvkey) {
        return E2EConstant.instance.checkTheKeys(pvkey, pbbase64);
    }

    /**
     * Writes the still-encrypted key text to troop.priv in the server-connect directory, then
     * routes to the next screen. If that directory is null, nothing is written and the screen
     * stays open.
     */
    private void createSecurityKeyFile(String encKeyOne) {
        try {
            File serverConnectDir = FileFormatHelper.getInstance().getServerConnectDir();
            if (serverConnectDir != null) {
                File file = new File(serverConnectDir, "troop.priv");
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Emptying the file first with a PrintWriter makes the append-mode FileWriter
                // below replace any older key instead of adding to it.
                if (file.exists()) {
                    PrintWriter writer = new PrintWriter(file);
                    writer.print("");
                    writer.close();
                    BufferedWriter bw = null;
                    FileWriter fw = null;

                    try {
                        fw = new FileWriter(file.getAbsoluteFile(), true);
                        bw = new BufferedWriter(fw);
                        bw.write(encKeyOne);
                    } catch (Exception e) {
                        // A failed write is only logged, and the navigation below still runs with
                        // whatever the file holds.
                        e.printStackTrace();
                    } finally {
                        if (bw != null)
                            bw.close();
                        if (fw != null)
                            fw.close();
                    }
                    // The lookups use opt methods, so a missing mfa, user or applied_for object
                    // yields null and the chained call throws; the outer catch logs it and no
                    // navigation happens. A missing mobile value reads as 0 and takes the else
                    // branch.
                    if (loginResponce.optJSONObject("mfa").optJSONObject("user").optJSONObject("applied_for").optInt("mobile") == 1) {
                        AppSocket.sharedPreferences.edit().putBoolean("loginStatus", true).apply();
                        AppSocket.sharedPreferences.edit().putBoolean("SHOW_EXPORT_KEY_DIALOG",true).apply();
                        // MFA branch: the login response goes on to the MFA screen with the
                        // negated isRestore flag, and the key file path is not saved to
                        // preferences here.
                        Navigation.getInstance().openMFA(SecureFileUploadKey.this, loginResponce.toString(), !isRestore, false);
                        finish();
                    } else {
                        // Without MFA, the key path is saved and an UPDATE_PRIVATE_KEY message is
                        // sent to the application handler when one exists.
                        AppSocket.sharedPreferences.edit().putString("SAVE_PRIVATE_KEY_FILE_PATH", file.getPath()).apply();
                        if (HandlerHolder.applicationHandler != null) {
                            HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.UPDATE_PRIVATE_KEY).sendToTarget();
                        }
                        // A restore continues to data restore, and any other case opens
                        // addNewUser; both paths mark login complete before leaving.
                        if (isRestore) {
                            AppSocket.sharedPreferences.edit().putBoolean("loginStatus", true).apply();
                            AppSocket.sharedPreferences.edit().putBoolean("SHOW_EXPORT_KEY_DIALOG",true).apply();
                            Navigation.getInstance().restoreData(this);
                            finish();
                        } else {
                            AppSocket.sharedPreferences.edit().putBoolean("loginStatus", true).apply();
                            AppSocket.sharedPreferences.edit().putBoolean("SHOW_EXPORT_KEY_DIALOG",true).apply();
                            Navigation.getInstance().addNewUser(this, true, 0);
                            finish();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    private void showToast(String message) {
        // Posting to the main looper lets this be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(SecureFileUploadKey.this, message);
            }
        });

    }
    /**
     * Turns the picked Uri into a file Uri for a local copy of the document. If the Uri's own path
     * is not a non-empty regular file, the content is copied out through FilePathLocator behind a
     * progress dialog, whichever provider the Uri names. Returns null after leaving the screen
     * when the file is 50 MB or more, and returns the original Uri when no usable file is found or
     * an exception occurs.
     */
    private Uri getTheFilePath(Uri uri) {
        try {
            File file = new File(uri.getPath());
            String fileExtenton = FileFormatHelper.getInstance().getFileExtentonFromPath(uri.getPath());
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                if (uri.toString().contains("com.google.android.apps.photos.content") && FilePathLocator.isGooglePhotosUri(uri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(SecureFileUploadKey.this, uri, fileExtenton);
                } else if (uri.toString().contains("com.google.android.apps.photos.contentprovider") && FilePathLocator.isGooglePhotosUris(uri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(SecureFileUploadKey.this, uri, fileExtenton);
                } else if (uri.toString().contains("com.google.android.apps.docs.storage.legacy") && FilePathLocator.isGoogleDrive(uri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(SecureFileUploadKey.this, uri, fileExtenton);
                } else if (uri.toString().contains("com.google.android.apps.docs.storage") && FilePathLocator.isGoogleDocumentUri(uri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(SecureFileUploadKey.this, uri, fileExtenton);
                } else if (uri.toString().contains("com.google.android.inputmethod")) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(SecureFileUploadKey.this, uri, fileExtenton);
                } else if (uri.toString().contains("com.google.android")) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(SecureFileUploadKey.this, uri, fileExtenton);
                } else {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(SecureFileUploadKey.this, uri, fileExtenton);
                }
            }
            // Second fallback when the copy gave nothing usable: a path reported by
            // FilePathLocator.getPath, then a copy made by createFileFromUri into "TroopIMSent",
            // then a raw stream copy into the external cache through createNewFiles.
            if (file == null || !file.isFile() || (!file.exists() && file.length() <= 0)) {
                String pathFromContent = FilePathLocator.getPath(this, uri);
                // The stream is opened once here and is only read if createNewFiles is reached; it
                // is closed after the branches.
                InputStream inputStream = getContentResolver().openInputStream(uri);
                if (pathFromContent != null && !pathFromContent.trim().isEmpty() && !pathFromContent.trim().equals("null")) {
                    file = new File(pathFromContent);
                    if (!file.isFile() || !file.exists() || file.length() <= 0) {
                        String currentWorkingDocumentPath = getRealPathFromURI(uri);
                        if (file.isFile() && file.exists() && file.length() > 0) {
                            file = createTemporalFile(currentWorkingDocumentPath);
                        } else {
                            String createdFilePath = FileFormatHelper.getInstance().createFileFromUri(this, uri, "TroopIMSent");
                            if (createdFilePath != null && !createdFilePath.trim().isEmpty() && !createdFilePath.trim().equals("null")) {
                                file = new File(createdFilePath);
                            }
                            if (!file.isFile() || !file.exists() || file.length() <= 0) {
                                file = createNewFiles(inputStream, uri, currentWorkingDocumentPath);
                            }
                        }
                    }
                } else {
                    String currentWorkingDocumentPath = getRealPathFromURI(uri);
                    if (file != null && file.isFile() && file.exists() && file.length() > 0) {

                        file = createTemporalFile(currentWorkingDocumentPath);
                    } else {
                        String createdFilePath = FileFormatHelper.getInstance().createFileFromUri(this, uri, "TroopIMSent");
                        if (createdFilePath != null && !createdFilePath.trim().isEmpty() && !createdFilePath.trim().equals("null")) {
                            file = new File(createdFilePath);
                        }
                        if (file == null || !file.isFile() || !file.exists() || file.length() <= 0) {
                            file = createNewFiles(inputStream, uri, currentWorkingDocumentPath);
                        }
                    }
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            if (file.exists() && file.length() > 0 && file.isFile()) {
                hideDialog();
                String fileOriginalName = file.getAbsolutePath();
                // Size in whole megabytes by integer division: 52,428,800 bytes gives 50 and is
                // rejected, while 52,428,799 bytes gives 49 and passes.
                int filesize = (int) ((file.length() / 1024) / 1024);
                // The result points at the absolute path of the found file, so
                // validatepickedDocument reads that copy rather than the content Uri.
                uri = Uri.fromFile(new File(fileOriginalName));
                if (filesize >= 50) {
                    // show toast about large size
                    onBackPressed();
                    // onBackPressed has already opened login and finished this screen. The null
                    // return stops validatepickedDocument.
                    ToastUtil.getInstance().showToast(SecureFileUploadKey.this, getString(R.string.File_size_is_too_large));
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after success, failure or an exception, so a dialog shown for a copy is
        // dismissed on those paths too.
        hideDialog();
        return uri;
    }

    @Override
    public void onBackPressed() {
        // Back always opens the login screen before this screen finishes.
        Navigation.getInstance().login(this);
        super.onBackPressed();
    }

    /**
     * Dismisses on the UI thread, and does nothing when no dialog is showing.
     */
    public void hideDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Last loading dialog created by showProgressDialog. Each call replaces the reference, so
     * hideDialog dismisses only the most recent dialog.
     */
    Dialog dialog;

    /**
     * Full-screen, non-cancelable loading overlay with a transparent background; it is not shown
     * if the activity is already finishing.
     */
    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(SecureFileUploadKey.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_loading_layout_new);
                dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ImageView imageView = dialog.findViewById(R.id.custom_loading_imageView);
                new GlideDrawableImageViewTarget(imageView);
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Builds a path under the app's external cache directory. The name may include folders, which
     * createNewFiles creates with mkdirs; nothing is written here.
     */
    private File createTemporalFile(String realPathFromURI) {
        return new File(getExternalCacheDir(), realPathFromURI);
    }

    /**
     * For example, name "notes.txt" with extension "txt" becomes "notes", and "a.txt.bak" becomes
     * "a.bak".
     */
    public String replaceExtensions(String name, String extension) {
        try {
            // Every "." + extension in the name is removed, not just a trailing one.
            name = name.replace("." + extension, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return name;
    }

    /**
     * Copies the stream into the external cache under a name taken from the real path, the Uri or
     * its MIME type, and adds an extension when the name lacks one. Returns null if the stream is
     * null or an exception occurs.
     */
    private File createNewFiles(InputStream inputStream, Uri uri, String realFilePath) {
        File newFile = null;
        try {
            String fileExtentionFromUri = getContentResolver().getType(uri);
            boolean isPathContainsExtention = false;
            String[] pathSplit;
            if (realFilePath == null || realFilePath.trim().isEmpty() || realFilePath.trim().equals("null")) {
                // Without a real path, the Uri's last segment is used, with every character other
                // than letters, digits, spaces and dots replaced by an underscore; a null segment
                // becomes the text "null".
                realFilePath = String.valueOf(uri.getLastPathSegment()).replaceAll("[^A-Za-z0-9 .]", "_");
            }
            if (realFilePath != null && !realFilePath.trim().isEmpty() && !realFilePath.trim().equals("null")) {
                pathSplit = realFilePath.split("/");
                // Only the last path segment is checked for a dot.
                if (!pathSplit[pathSplit.length - 1].contains(".")) {
                    isPathContainsExtention = false;
                } else {
                    isPathContainsExtention = true;
                }
            }
            if (!isPathContainsExtention) {
                String extentionCompletePath = null;
                if (uri != null && !uri.toString().trim().isEmpty() && !uri.toString().trim().equals("null")) {
                    // The extension comes from these sources in order: a dotted last segment of
                    // the Uri, then the MIME subtype, then whatever follows the last dot in the
                    // Uri text.
                    String[] array = uri.toString().split("/");
                    if (array[array.length - 1].contains(".")) {
                        extentionCompletePath = array[array.length - 1];
                        extentionCompletePath = extentionCompletePath.replaceAll("[^A-Za-z0-9 .]", "_");
                    }
                }
                if (extentionCompletePath == null || extentionCompletePath.trim().isEmpty() || extentionCompletePath.trim().equals("null")) {
                    if (fileExtentionFromUri == null || fileExtentionFromUri.isEmpty() || fileExtentionFromUri.equals("null")) {
                        String uri1 = String.valueOf(uri);
                        fileExtentionFromUri = uri1.substring(uri1.lastIndexOf(".") + 1);
                        extentionCompletePath = fileExtentionFromUri;
                    } else {
                        // Example: MIME text/plain splits to "plain", which the check below turns
                        // into "txt". A Uri whose last segment is "123" then gets the name
                        // "123.txt".
                        String[] type = fileExtentionFromUri.split("/");
                        extentionCompletePath = type[type.length - 1];
                        extentionCompletePath = extentionCompletePath.replaceAll("[^A-Za-z0-9 .]", "_");
                    }
                }
                if (extentionCompletePath != null && !extentionCompletePath.isEmpty() && !extentionCompletePath.equals("null") && !fileExtentionFromUri.contains("audio/mpeg")) {
                    // Well-known MIME subtypes are mapped to extensions:
                    // application/vnd.android.package-archive gives "apk", and the
                    // spreadsheetml.sheet type gives "xlsx". audio/mpeg is kept out of this
                    // mapping.
                    if (extentionCompletePath.contains("android.package-archive")) {
                        extentionCompletePath = "apk";
                    } else if (extentionCompletePath.contains("spreadsheetml.sheet")) {
                        extentionCompletePath = "xlsx";
                    }
                }
                if (fileExtentionFromUri.contains("plain")) {
                    extentionCompletePath = "txt";
                }
                if (extentionCompletePath != null && !extentionCompletePath.isEmpty() && !extentionCompletePath.equals("null")) {
                    realFilePath = replaceExtensions(realFilePath, extentionCompletePath);
                    if (!new File(realFilePath).getName().contains(".")) {
                        // The part after the last dot is appended as the extension, with its own
                        // dot, when the file name has none.
                        realFilePath = realFilePath + "." + extentionCompletePath.substring(extentionCompletePath.lastIndexOf(".") + 1);
                    }
                }
            }
            if (inputStream != null) {
                newFile = createTemporalFile(realFilePath);
                // The parent folders of the derived name are created first, so a name that
                // contains folders can be written.
                newFile.getParentFile().mkdirs();
                Helper.copyToFile(inputStream, newFile);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return newFile;
    }

    /**
     * Reads the DATA column of the first row the content resolver returns for the Uri. Returns
     * null when there are no rows or no such column, and returns the Uri's own path when the query
     * gives no cursor.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            int keyIx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String data = cursor.moveToFirst() && keyIx >= 0 ? cursor.getString(keyIx) : null;
            cursor.close();
            return data;
        }
    }

    /**
     * Clears the picked key and restores the pick-file UI; a submit made after this is treated as
     * an invalid key.
     */
    public void deleteFile(View view) {
        fileData = "";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clFileUploaded.setVisibility(View.GONE);
                tvUploadFile.setVisibility(View.VISIBLE);
                tvUploadFileText.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checks the picked file on submit. The text is decrypted with AES256 and checked against the
     * public key. On success, the encrypted text, not the decrypted key, is stored under
     * TMLOGIN_USERPRKEY and written to troop.priv. Any failure, including having no file, marks
     * the key invalid and shows a toast.
     */
    public void submitFile(View view) {
        // The static preferences reference can be null here, so it is reopened under the same name
        // that onDestroy uses.
        if (AppSocket.sharedPreferences == null) {
            AppSocket.sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
        }
        if (fileData != null && !fileData.trim().isEmpty() && !fileData.trim().equals("null")) {
            String fileDataDecryped = AES256.decrypt(fileData);
                boolean isvalid = isValid(fileDataDecryped);
                if (isvalid) {
                    isNotValid = false;
                    AppSocket.sharedPreferences.edit().putBoolean("NOT_VALID_KEY", false).apply();
                    AppSocket.sharedPreferences.edit().putString("TMLOGIN_USERPRKEY", fileData).apply();
                    createSecurityKeyFile(fileData);
                } else {
                    AppSocket.sharedPreferences.edit().putBoolean("NOT_VALID_KEY", true).apply();
                    isNotValid = true;
                    showToast("Invalid key");
                }
        }
        else {
            isNotValid = true;
            AppSocket.sharedPreferences.edit().putBoolean("NOT_VALID_KEY", true).apply();
            showToast("Invalid key");
        }
    }

    @Override
    protected void onDestroy() {
        // Only when the last submit failed and the screen is finishing for good are all
        // preferences cleared and the database truncated. A configuration change, or a key that
        // passed, leaves them intact.
        if(isNotValid && isFinishing()){
            if (AppSocket.sharedPreferences == null) {
                AppSocket.sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
            }
            AppSocket.sharedPreferences.edit().clear().apply();
            BaseTable.getInstance(this).truncateDataBase();
        }
        super.onDestroy();
    }
}
