/*
 * Sorts file paths, content URIs and MIME types into Values.Gallery type codes, checks file size
 * limits, and places files in per-type folders (images, videos, audio, files). Those folders sit
 * in a dot-prefixed TroopIM folder on shared storage, or, from API level R, under the app's
 * external files directory. The create methods classify their input, pick a folder from the type
 * code, confine the target path with resolveInside or copy the source in with copyFile, and then
 * announce the result through galleryAddPic. The image methods shrink pictures with a bounds-only
 * decode, calculateInSampleSize and a scaled canvas, undo EXIF rotation and re-encode the result.
 * The remaining helpers load images and thumbnails into views with Glide and turn byte counts into
 * text; every path field is fixed when the shared instance is built.
 */
package com.torviro.troopim.Helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.socket.AppSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileFormatHelper {
    /**
     * The instance is created eagerly when the class is initialised. The instance field
     * initialisers below therefore run at that moment, and four of them call
     * AppSocket.context.getExternalFilesDir(null), so that context must already be set when
     * FileFormatHelper is first touched.
     */
    private static FileFormatHelper ourInstance = new FileFormatHelper();

    /**
     * Returns the eagerly built instance. The null branch only matters if ourInstance were
     * cleared, because nothing else in the class assigns it.
     */
    public static FileFormatHelper getInstance() {
        if (ourInstance == null)
            ourInstance = new FileFormatHelper();
        return ourInstance;
    }

    /**
     * Lowercase extensions kept as an array. The regex string below is a longer list that adds
     * audio formats such as wma, flac and ogg, so the two lists are not interchangeable.
     */
    public static final String[] FILE_FORMATS = {"jpg", "jpeg", "png", "gif", "bmp", "docx", "doc", "xls", "xlsx", "txt", "zip", "rar", "pdf", "json", "sql", "odt", "csv", "xml", "html", "css", "js", "mpeg", "mp3", "mp4", "3gpp"};
    /**
     * Used with String.matches, which needs the whole input to equal one alternative. "pdf"
     * passes, while "pdfx" and "PDF" fail, because the test is case-sensitive.
     */
    public static final String FILE_FORMATS_FOR_STRING_MATCH = "jpg|jpeg|png|gif|bmp|docx|doc|xls|xlsx|txt|zip|rar|pdf|json|sql|odt|csv|xml|html|css|js|mpeg|mp3|wma|voc|ra|mp4|3gpp|opus|aac|ac3|aiff|amr|au|flac|m4a|mid|mka|ogg|vox|m4r";
    /**
     * Limit in whole megabytes for isValidFileDocument. Integer division there means any file
     * under 6 MiB passes.
     */
    public static final int MAX_FILE_LENGTH = 5;
    String DIR_PARENT = "TroopIM";
    String DIR_PARENT_GRIT = "TroopGrit";
    String DIR_MYDECK_PARENT = "MyDeck";
    String SERVER_ROOT = "TroopGrit" + "/" + "SERVER";

    /**
     * Dot-prefixed TroopIM folder on shared storage, used below API level R. The trailing "/" lets
     * both new File(root, child) and plain string joining produce a valid path.
     */
    public String root = Environment.getExternalStorageDirectory().toString() + "/." + DIR_PARENT + "/";
    /**
     * Same per-type layout as root, but under the app-specific external files directory; every
     * folder getter switches to it when SDK_INT >= R.
     */
    public String android11root = AppSocket.context.getExternalFilesDir(null).getPath() + "/." + DIR_PARENT + "/";
    /**
     * Folder without a leading dot, which getServerConnectDir uses below API level R. The
     * android11 field on the next line is its counterpart from R onward and points at
     * ".TroopGrit/SERVER/".
     */
    public String rootDirectory = Environment.getExternalStorageDirectory().toString() + "/" + DIR_PARENT + "/";
    public String android11 = AppSocket.context.getExternalFilesDir(null).getPath() + "/." + SERVER_ROOT + "/";
    public String android11audio = AppSocket.context.getExternalFilesDir(null).getPath() + "/" + DIR_PARENT + "/";
    public String android11BelowAudio = Environment.getExternalStorageDirectory().toString() + "/" + DIR_PARENT + "/" + "Audios";
    /**
     * MyDeck roots for the two storage modes. getMyDeckDirectory and getMyDeckRoot choose between
     * this pair with the same SDK test, which keeps the containment check in createFile aimed at
     * the same tree that gets created.
     */
    public String myDeckroot = Environment.getExternalStorageDirectory().toString() + "/." + DIR_PARENT_GRIT + "/" + DIR_MYDECK_PARENT + "/";
    public String android11myDeckroot = AppSocket.context.getExternalFilesDir(null).getPath() + "/." + DIR_PARENT_GRIT + "/" + DIR_MYDECK_PARENT + "/";
    /**
     * Subfolder names joined onto root or android11root. The methods that take a myself argument
     * add one more level beneath these.
     */
    String DIR_IMAGE = "images", DIR_VIDEOS = "videos", DIR_AUDIO = "audio", DIR_Files = "files";
    String DIR_SECURITY = "security";
    String DIR_SERVER = "server";
    /**
     * Projections for the MediaStore queries in getThumbnailPathForLocalFile and getFileId, which
     * read only the thumbnail DATA path and the video _ID.
     */
    public static String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA};
    public static String[] mediaColumns = {MediaStore.Video.Media._ID};

    /**
     * Classifies a path by the text after its last dot, using the coarse getFileTypeOpen table.
     * Null, empty and the literal text "null" all give GALLERY_NON.
     */
    public int getFileIconPathOpen(String filePath) {
        try {
            if (filePath != null && !filePath.isEmpty() && !filePath.equals("null")) {
                // "Photo.JPG" splits into ["Photo", "JPG"], so "jpg" is tested. "/dir.v2/readme"
                // gives "v2/readme", which matches nothing and yields GALLERY_OTHER. "." splits
                // into an empty array, so the index -1 throws and the catch returns GALLERY_NON.
                String arr[] = filePath.split("\\.");
                return getFileTypeOpen(arr[arr.length - 1].toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Values.Gallery.GALLERY_NON;
    }

    /**
     * Coarse four-way split into image, audio, video and other. Unlike getFileType, it knows ico
     * and icns, has no document codes, and tests audio first, so "mpeg" becomes GALLERY_AUDIO here
     * even though the video list also holds it.
     */
    public int getFileTypeOpen(String type) {
        try {
            if (type == null)
                return Values.Gallery.GALLERY_NON;
            else if (type.matches("jpg|jpeg|png|gif|bmp|ico|icns")) {
                return Values.Gallery.GALLERY_IMAGE;
            } else if (type.matches("mpeg|mp3|wma|voc|ra|wav|ogg|opus|aac|ac3|aiff|amr|au|flac|m4a|mid|mka|m4r|vox")) {
                return Values.Gallery.GALLERY_AUDIO;
            } else if (type.matches("mp4|mpeg|3gpp|mkv|flv|3gp|mov|avi|webm|wmv")) {
                return Values.Gallery.GALLERY_VIDEO;
            } else
                return Values.Gallery.GALLERY_OTHER;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Values.Gallery.GALLERY_NON;
    }

    /**
     * Encodes the bitmap and writes it to images/<chatId>/<millis>/<imageFileName>, returning the
     * written File.
     */
    public File createImageFile(String imageFileName, Bitmap bm, String chatId, boolean isMediaUri) throws IOException {
        long timeStamp = System.currentTimeMillis();
        String timestamp = String.valueOf(timeStamp);
        try {
            // A fresh millisecond folder for each call lets two saves with the same file name in
            // one chat sit side by side. They only collide if both land in the same millisecond.
            File image = getImageStorageDir(chatId + "/" + timestamp);

            if (image != null) {
                File f = new File(image, imageFileName);
                // createNewFile makes an empty file first. The FileOutputStream opened below
                // truncates and fills it either way.
                f.createNewFile();
                int size = AppSocket.IMAGE_COMPRESSION_SIZE;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The suffix test is case-sensitive, so "shot.PNG" is encoded as JPEG at
                // AppSocket.IMAGE_COMPRESSION_SIZE quality.
                if (!imageFileName.endsWith(".png"))
                    bm.compress(Bitmap.CompressFormat.JPEG, AppSocket.IMAGE_COMPRESSION_SIZE, bos);
                else
                    bm.compress(Bitmap.CompressFormat.PNG, AppSocket.IMAGE_COMPRESSION_SIZE /*ignored for PNG*/, bos);
                // The whole encoded image is held in memory before one write to disk.
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
                return f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts a picked file whose size, after integer division down to whole megabytes, is at most
     * 20. For example, 21,915,000 bytes becomes 21,401 KB and then 20 MB, so it passes; any file
     * of 21 MiB or more fails.
     */
    public boolean isValidFileSize(Context context, Uri uri) {
        try {
            // If FilePathLocator yields null, the File constructor throws and the catch turns that
            // into false.
            File file = new File(FilePathLocator.getPath(context, uri));
            long length = file.length();
            // A length of zero, which File.length also reports for a missing file, is rejected
            // before the size test.
            if (length > 0) {
                length = length / 1024; // Size in KB
                length = length / 1024; // Size in MB
                if (length <= 20) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same whole-megabyte test as isValidFileSize(Context, Uri), but against MAX_FILE_LENGTH. For
     * example, 6,000,000 bytes gives 5,859 KB and then 5 MB, so it passes.
     */
    public boolean isValidFileDocument(Context context, Uri uri) {
        try {
            File file = new File(FilePathLocator.getPath(context, uri));
            long length = file.length();
            if (length > 0) {
                length = length / 1024; // Size in KB
                length = length / 1024; // Size in MB
                if (length <= MAX_FILE_LENGTH) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Path-based check with a 50 MB ceiling. This variant has no length > 0 test, so an empty or
     * missing file (length 0) passes, and only a null path, which throws inside the try, returns
     * false.
     */
    public boolean isValidFileSize(String filePath) {
        try {
            File file = new File(filePath);
            long length = file.length();
            length = length / 1024; // Size in KB
            length = length / 1024; // Size in MB
            if (length <= 50) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only mpeg, 3gpp and mp4 count here, after lowercasing, which is narrower than the video list
     * in getFileType (mkv, mov and others are not videos to this method).
     */
    public boolean isVideo(String filePath) {
        try {
            if (filePath != null) {
                String arr[] = filePath.split("\\.");
                return arr[arr.length - 1].toLowerCase().matches("mpeg|3gpp|mp4");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Extension test after lowercasing. mpeg and webm are in this list, so a file can be both
     * audio here and video in getFileType or isVideo.
     */
    public boolean isAudio(String filePath) {
        try {
            if (filePath != null) {
                String arr[] = filePath.split("\\.");
                return arr[arr.length - 1].toLowerCase().matches("mpeg|mp3|wma|voc|ra|wav|ogg|webm|opus|aac|ac3|aiff|amr|au|flac|m4a|mid|mka|m4r|vox");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares the raw extension with no lowercasing, so "report.pdf" passes and "REPORT.PDF" does
     * not. A path without a dot is tested whole.
     */
    public boolean isValidFileFromServerPath(String filePath) {
        try {
            if (filePath != null) {
                String arr[] = filePath.split("\\.");
                return arr[arr.length - 1].matches(FILE_FORMATS_FOR_STRING_MATCH) ? true : false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Validates a picked item by the MIME type the ContentResolver reports instead of by its name.
     * A null Uri or an unknown type gives false.
     */
    public boolean isValidFileFromMobilePath(Context context, Uri uri) {
        try {
            if (uri != null) {
                ContentResolver cR = context.getContentResolver();
                String mime_type = cR.getType(uri);
                if (mime_type != null) {
                    if (mime_type.matches("audio/mpeg"))
                        return true;
                    // The part after the first "/" is tested. "image/jpeg" gives "jpeg"
                    // (accepted), and "application/pdf" gives "pdf" (accepted). A long subtype
                    // such as "vnd.ms-excel" matches no alternative. A type with no "/" has
                    // indexOf -1, so the whole string is used.
                    String mimeSubtype = mime_type.substring(mime_type.indexOf("/") + 1, mime_type.length());
                    return mimeSubtype.matches(FILE_FORMATS_FOR_STRING_MATCH) ? true : false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a getFileType code for a content or file Uri, preferring the resolver's MIME type
     * and falling back to the file name's extension when the resolver has none.
     */
    public int getFileIconUri(Context context, Uri uri) {
        try {
            if (uri != null) {
                ContentResolver cR = context.getContentResolver();
                String mime_type = cR.getType(uri);
                File file = null;
                // With no MIME type, the extension becomes the type. For example, ".../notes.TXT"
                // gives "txt". It has no "/", so the substring below keeps it whole and
                // getFileType returns GALLERY_TXT.
                if (mime_type == null) {
                    if (FilePathLocator.getPath(context, uri) != null && !FilePathLocator.getPath(context, uri).equals("null")) {
                        file = new File(FilePathLocator.getPath(context, uri));
                    } else {
                        file = new File(String.valueOf(uri));
                    }
                    String uriName[] = file.getName().split("\\.");
                    mime_type = uriName[uriName.length - 1].toLowerCase();
                }

                if (mime_type != null) {
                    // "audio/mpeg" is routed to getIcon, which returns GALLERY_AUDIO for it.
                    // Without this, the subtype "mpeg" would reach getFileType and be classed as
                    // video.
                    if (mime_type.matches("audio/mpeg"))
                        return getIcon("audio/mpeg");
                    // "video/mp4" gives "mp4", which is GALLERY_VIDEO; "text/vcard" gives "vcard",
                    // which is CONTACT_TYPE; "text/plain" gives "plain", which falls to
                    // GALLERY_OTHER.
                    String mimeSubtype = mime_type.substring(mime_type.indexOf("/") + 1, mime_type.length());
                    return getFileType(mimeSubtype);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Values.Gallery.GALLERY_NON;
    }

    /**
     * Full-table classifier for a path, and the one every create method here uses to pick a
     * folder. Null, empty and "null" give GALLERY_NON, which makes those methods choose no folder.
     */
    public int getFileIconPath(String filePath) {
        try {
            if (filePath != null && !filePath.isEmpty() && !filePath.equals("null")) {
                String arr[] = filePath.split("\\.");
                return getFileType(arr[arr.length - 1].toLowerCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Values.Gallery.GALLERY_NON;
    }
    /**
     * Like getFileIconPath but with no guard. A null path throws inside the try and still ends as
     * GALLERY_NON, while "" and "null" go on to be classed as GALLERY_OTHER.
     */
    public int getFileTypeCodeFromPath(String filePath) {
        try {
                String arr[] = filePath.split("\\.");
                return getFileType(arr[arr.length - 1].toLowerCase());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Values.Gallery.GALLERY_NON;
    }

    /**
     * Maps a lowercase extension, or a MIME subtype, to a detailed type code. The branches are
     * tested in order and the first match wins. Callers lowercase first, because matches is
     * case-sensitive.
     */
    public int getFileType(String type) {
        try {
            if (type == null)
                return Values.Gallery.GALLERY_NON;
            else if (type.matches("jpg|jpeg|png|gif|bmp")) {                //image
                return Values.Gallery.GALLERY_IMAGE;
            } else if (type.matches("docx|doc")) {                           //ms word
                return Values.Gallery.GALLERY_DOC;
            } else if (type.matches("xls|xlsx")) {                                    //spread sheet
                return Values.Gallery.GALLERY_XLS;
            } else if (type.matches("txt")) {                                  //txt file
                return Values.Gallery.GALLERY_TXT;
            } else if (type.matches("zip|rar")) {                              //zip or rar
                return Values.Gallery.GALLERY_ZIP;
            } else if (type.matches("pdf")) {                                  //pdf
                return Values.Gallery.GALLERY_PDF;
            } else if (type.matches("json")) {                                //json
                return Values.Gallery.GALLERY_JSON;
            } else if (type.matches("sql")) {                                 //sql
                return Values.Gallery.GALLERY_SQL;
            } else if (type.matches("odt")) {                                 //odt
                return Values.Gallery.GALLERY_ODT;
            } else if (type.matches("csv")) {                                //csv
                return Values.Gallery.GALLERY_CSV;
            } else if (type.matches("xml")) {                                //xml
                return Values.Gallery.GALLERY_XML;
            } else if (type.matches("html")) {                              //html
                return Values.Gallery.GALLERY_HTML;
            } else if (type.matches("js")) {                               //js
                return Values.Gallery.GALLERY_JS;
            } else if (type.matches("mp3|wma|voc|ra|audio/mpeg|wav|ogg|opus|aac|ac3|aiff|amr|au|flac|m4a|mid|mka|m4r|vox")) {                           //audio
                return Values.Gallery.GALLERY_AUDIO;
            } else if (type.matches("mp4|mpeg|3gpp|3gp|mkv|flv|mov|avi|webm")) {                                   //video
                return Values.Gallery.GALLERY_VIDEO;
            } else if (type.matches("ppt|pptx")) {                                   //ppt or ppts
                return Values.Gallery.GALLERY_PPT;
            }else if (type.matches("v-card|octet_stream|vcard|vcf|x_vcard")) {    //vcard
                return Values.Gallery.CONTACT_TYPE;
            }else if (type.matches("db")) {    //db
                return Values.Gallery.DATABASE;
            }else if (type.matches("log")) {    //log
                return Values.Gallery.LOGS;
            } else
                return Values.Gallery.GALLERY_OTHER;                           //other
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Values.Gallery.GALLERY_NON;
    }

    /**
     * Returns the lowercased text after the last dot, for example "gz" for "a.tar.gz", or the
     * whole lowercased path when there is no dot. A null path throws inside the try and gives
     * null.
     */
    public String getFileExtentonFromPath(String filePath) {
        try {
            String arr[] = filePath.split("\\.");
            return arr[arr.length - 1].toLowerCase();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Older twin of getFileType with a different order and coverage. There is no ppt branch, so
     * "pptx" gives GALLERY_OTHER. Here, audio is tested before video. Within this class it is only
     * called with "audio/mpeg".
     */
    public int getIcon(String type) {
        try {
            if (type == null)
                return Values.Gallery.GALLERY_NON;
            else if (type.matches("jpg|jpeg|png|gif|bmp")) {                //image
                return Values.Gallery.GALLERY_IMAGE;
            } else if (type.matches("docx|doc")) {                           //ms word
                return Values.Gallery.GALLERY_DOC;
            } else if (type.matches("xls|xlsx")) {                                    //spread sheet
                return Values.Gallery.GALLERY_XLS;
            } else if (type.matches("txt")) {                                  //txt file
                return Values.Gallery.GALLERY_TXT;
            } else if (type.matches("zip|rar")) {                              //zip or rar
                return Values.Gallery.GALLERY_ZIP;
            } else if (type.matches("pdf")) {                                  //pdf
                return Values.Gallery.GALLERY_PDF;
            } else if (type.matches("mp3|wma|voc|ra|audio/mpeg|wav|ogg|opus|aac|ac3|aiff|amr|au|flac|m4a|mid|mka|vox|m4r")) {                           //audio
                return Values.Gallery.GALLERY_AUDIO;
            } else if (type.matches("mp4|mpeg|3gpp|mkv|flv|3gp|mov|avi|webm")) {                                   //video
                return Values.Gallery.GALLERY_VIDEO;
            } else if (type.matches("json")) {                                //json
                return Values.Gallery.GALLERY_JSON;
            } else if (type.matches("sql")) {                                 //sql
                return Values.Gallery.GALLERY_SQL;
            } else if (type.matches("odt")) {                                 //odt
                // odt has no code here and falls through to 0
            } else if (type.matches("csv")) {                                //csv
                return Values.Gallery.GALLERY_CSV;
            } else if (type.matches("xml")) {                                //xml
                return Values.Gallery.GALLERY_XML;
            } else if (type.matches("html")) {                              //html
                return Values.Gallery.GALLERY_HTML;
            } else if (type.matches("js")) {                               //js
                return Values.Gallery.GALLERY_JS;
            }else if (type.matches("v-card|octet_stream|vcard|vcf|x_vcard")) {                               //vcard
                return Values.Gallery.CONTACT_TYPE;
            }else if (type.matches("db")) {                               //db
                return Values.Gallery.DATABASE;
            }else if (type.matches("log")) {                               //log
                return Values.Gallery.LOGS;
            }else
                return Values.Gallery.GALLERY_OTHER;                           //other
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Values.Gallery.GALLERY_NON;
    }

    /**
     * Builds a File for fileName inside the shared per-type folder its extension selects, without
     * creating the file on disk. For example, "clip.mp4" gives videos/clip.mp4. A name classed as
     * GALLERY_NON gets no folder and returns null.
     */
    public File createImageFile(String fileName) {
        try {
            int imagetype = getFileIconPath(fileName);
            File image = null;
            if (imagetype == Values.Gallery.GALLERY_VIDEO) {
                image = getVideosStorageDir();
            } else if (imagetype == Values.Gallery.GALLERY_IMAGE) {
                image = getImageStorageDir();
            } else if (imagetype == Values.Gallery.GALLERY_AUDIO) {
                image = getAudioStorageDir();
            } else if (imagetype != Values.Gallery.GALLERY_NON) {
                image = getFilesStorageDir();
            }

            // resolveInside rejects a name such as "../x.jpg" that would leave the folder; the
            // catch then turns that rejection into null.
            if (image != null)
                return resolveInside(image, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a MyDeck folder, creating any missing parents. folderName may hold several segments,
     * such as "a/b/".
     */
    public File getMyDeckDirectory(String folderName) {
        File directoryPath;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            directoryPath = new File(android11myDeckroot, folderName);
        } else {
            directoryPath = new File(myDeckroot, folderName);
        }

        // mkdirs returns false both when the folder already exists and when creation fails, so the
        // second call is a single retry. The path is returned either way.
        if (!directoryPath.mkdirs())
            directoryPath.mkdirs();
        return directoryPath;
    }

    /**
     * Returns the File for fileName inside the MyDeck folder named by id, creating that folder but
     * not the file.
     */
    public File createFile(String fileName, String url, String id) throws IOException {
        try {
            // The id is checked against the MyDeck root before getMyDeckDirectory runs, so an id
            // like "../other" throws before any folder is made and the method returns null.
            resolveInside(getMyDeckRoot(), id);
            File mFolder = getMyDeckDirectory(id);
            File file = resolveInside(mFolder, fileName);
            return file;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Turns a list of folder names into a nested MyDeck path and returns the File for fileName
     * inside it, creating the folders but not the file.
     */
    public File createFolderFiles(String fileName, String url, List<String> folderName) throws IOException {
        try {
            String name = "";

            if (folderName != null && folderName.size() > 0) {
                for (int i = 0; i < folderName.size(); i++) {
                    // Each name is trimmed and given a trailing "/", so [" Docs", "Work "] becomes
                    // "Docs/Work/". A null or empty list leaves the name empty, which points at
                    // the MyDeck root itself.
                    name += folderName.get(i).trim() + "/";
                }
            }

            // Confinement is checked before getMyDeckDirectory creates anything. A segment such as
            // ".." that climbs out of the root throws here, and the catch returns null.
            resolveInside(getMyDeckRoot(), name);
            File mFolder = getMyDeckDirectory(name);
            File file = resolveInside(mFolder, fileName);
            return file;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the MyDeck root with the same SDK test as getMyDeckDirectory, so the two always agree
     * on which tree is in use.
     */
    private File getMyDeckRoot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new File(android11myDeckroot);
        }
        return new File(myDeckroot);
    }

    /**
     * Joins child onto base and throws IOException unless the result stays at or below base.
     * Callers rely on this before handing out paths built from outside names.
     */
    private File resolveInside(File base, String child) throws IOException {
        File target = new File(base, child);
        // Canonical paths resolve "..", "." and symbolic links, so the comparison is between real
        // locations and not raw text.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is appended before the prefix test so that a sibling folder is not
        // mistaken for a child. With base "/s/MyDeck", the target "/s/MyDeck2/a" does not start
        // with "/s/MyDeck/" and is rejected. The equality test lets a child that resolves to base
        // itself pass.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Path is outside of " + basePath);
        }
        return target;
    }



    /**
     * Like createImageFile(String), but the folder is <type>/<chatId>/<millis>. Each call gets its
     * own timestamp folder, which is created even though the returned file is not.
     */
    public File createImageFile(String fileName, String chatId) throws IOException {
        long timeStamp = System.currentTimeMillis();
        String timestamp = String.valueOf(timeStamp);
        try {
            int imagetype = getFileIconPath(fileName);

            File image = null;
            if (imagetype == Values.Gallery.GALLERY_VIDEO) {
                image = getVideosStorageDir(chatId + "/" + timestamp);
            } else if (imagetype == Values.Gallery.GALLERY_IMAGE) {
                image = getImageStorageDir(chatId + "/" + timestamp);
            } else if (imagetype == Values.Gallery.GALLERY_AUDIO) {
                image = getAudioStorageDir(chatId + "/" + timestamp);
            } else if (imagetype != Values.Gallery.GALLERY_NON) {
                image = getFilesStorageDir(chatId + "/" + timestamp);
            }
            if (image != null) {
                // Only the final name is checked against the timestamp folder. The chatId segment
                // has already shaped that folder path.
                File f = resolveInside(image, fileName);
                return f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Copies a picked item into the shared per-type folder that matches its type, with spaces
     * stripped from its name, and returns the new path after asking the media scanner to index it.
     */
    public String createFileFromUri(Context context, Uri uri) throws IOException {
        try {
            int imagetype = getFileIconUri(context, uri);
            // The source is read from the path FilePathLocator resolves. A null path throws here
            // and the method returns null.
            File tempFile = new File(FilePathLocator.getPath(context, uri));
            String name = tempFile.getName();
            // "My Photo.jpg" becomes "MyPhoto.jpg". Two sources that differ only in spaces
            // therefore map to the same target.
            name = name.replace(" ", "");

            File image = null;
            if (imagetype == Values.Gallery.GALLERY_VIDEO) {
                image = getVideosStorageDir();
            } else if (imagetype == Values.Gallery.GALLERY_IMAGE) {
                image = getImageStorageDir();
            } else if (imagetype == Values.Gallery.GALLERY_AUDIO) {
                image = getAudioStorageDir();
            } else if (imagetype != Values.Gallery.GALLERY_NON) {
                image = getFilesStorageDir();
            }
            File file = null;
            if (image != null) {
                file = new File(image, name);
                // An existing file with that name is kept as the target. The copy below then
                // overwrites its contents, because FileOutputStream truncates on open.
                if (!file.exists()) {
                    file.createNewFile();
                } else
                    //if the file exist already
                    file = new File(image, name);
                copyFile(tempFile, file);
            }
            galleryAddPic(file, context);
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies a local file into <type>/<myself>/ with spaces removed from both the folder and the
     * file name, and returns the target path.
     */
    public String createFileFromPath(Context context, String path, String myself) throws IOException {
        try {
            // A null myself throws here, and the method returns null before anything is copied.
            myself = myself.replaceAll(" ", "");
            int imagetype = getFileIconPath(path);
            File tempFile = new File(path);
            String name = tempFile.getName();
            name = name.replace(" ", "");

            File image = null;
            if (imagetype == Values.Gallery.GALLERY_VIDEO) {
                image = getVideosStorageDir(myself);
            } else if (imagetype == Values.Gallery.GALLERY_IMAGE) {
                image = getImageStorageDir(myself);
            } else if (imagetype == Values.Gallery.GALLERY_AUDIO) {
                image = getAudioStorageDir(myself);
            } else if (imagetype != Values.Gallery.GALLERY_NON) {
                image = getFilesStorageDir(myself);
            }
            File file = null;
            if (image != null) {
                file = new File(image, name);
                // Unlike createFileFromUri(Context, Uri), the copy happens only when the target is
                // new. An existing file with the same name is left as is, and its path is
                // returned.
                if (!file.exists()) {
                    file.createNewFile();


                    copyFile(tempFile, file);
                }

            }
            galleryAddPic(file, context);
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies a picked item into <type>/<myself>/ and returns the target path. Spaces in myself
     * become "_", so "Team A" becomes "Team_A". A null, empty or "null" value falls back to the
     * folder "TroopMe".
     */
    public String createFileFromUri(Context context, Uri uri, String myself) throws IOException {
        try {
            myself = myself == null ? null : myself.replaceAll(" ", "_");
            if (myself == null || myself.isEmpty() || myself.equals("null")) {
                myself = "TroopMe";
            }
            int imagetype = getFileIconUri(context, uri);
            File tempFile = null;
            // When no file path can be resolved, the Uri text itself is treated as the source
            // path, and getName then takes its last segment.
            if (FilePathLocator.getPath(context, uri) != null && !FilePathLocator.getPath(context, uri).equals("null")) {
                tempFile = new File(FilePathLocator.getPath(context, uri));
            }else {
                tempFile = new File(String.valueOf(uri));
            }

            String name = tempFile.getName();
            name = name.replace(" ", "");

            File image = null;
            if (imagetype == Values.Gallery.GALLERY_VIDEO) {
                image = getVideosStorageDir(myself);
            } else if (imagetype == Values.Gallery.GALLERY_IMAGE) {
                image = getImageStorageDir(myself);
            } else if (imagetype == Values.Gallery.GALLERY_AUDIO) {
                image = getAudioStorageDir(myself);
            } else if (imagetype != Values.Gallery.GALLERY_NON) {
                image = getFilesStorageDir(myself);
            }
            File file = null;
            if (image != null) {
                file = new File(image, name);
                // As in createFileFromPath, an existing target is kept without copying, so a
                // second item with the same name returns the first one's path.
                if (!file.exists()) {
                    file.createNewFile();
                    copyFile(tempFile, file);
                }
            }
            galleryAddPic(file, context);
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies a picked image into the security folder and returns the new path. Null is returned
     * when FilePathLocator cannot resolve the Uri or when the copy setup throws.
     */
    public String createSecurityImageFileFromUri(Context context, Uri uri) throws IOException {
        try {
            if (FilePathLocator.getPath(context, uri) == null) {
                return null;
            }
            File tempFile = new File(FilePathLocator.getPath(context, uri));
            String name = tempFile.getName();
            name = name.replace(" ", "");

            File image = null;

            // getSecurityFilesStorageDir builds the same images folder as getImageStorageDir(), so
            // these files sit beside ordinary images.
            image = getSecurityFilesStorageDir();
            File file = null;
            if (image != null) {
                file = new File(image, name);
                // Any existing file with the same name is deleted first, so each call leaves a
                // fresh copy of the current source.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                copyFile(tempFile, file);
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies src into dst and returns false if reading or writing throws. Both streams are closed
     * in finally blocks whatever happens.
     */
    public boolean copyFile(File src, File dst) throws IOException {
        // This open sits outside the try blocks, so a missing source throws FileNotFoundException
        // to the caller instead of returning false.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[(int) src.length()];
                int len = 0;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                return false;
            } finally {
                out.close();
            }
        } catch (Exception e) {
            return false;
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * Asks the media scanner, through the MEDIA_SCANNER_SCAN_FILE broadcast, to index the file,
     * then posts message 1 to HandlerHolder.gallaryService if one is registered.
     */
    public void galleryAddPic(File file, Context context) {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(new File(String.valueOf(file)));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
        if (HandlerHolder.gallaryService != null)
            HandlerHolder.gallaryService.obtainMessage(1).sendToTarget();
    }

    /**
     * Returns, and creates if needed, ".TroopGrit/SERVER/" under app-specific storage from API
     * level R, or the TroopIM folder on shared storage below it.
     */
    public File getServerConnectDir() {
        File mFolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mFolder = new File(android11);
        } else {
            mFolder = new File(rootDirectory);
        }

        // mkdirs returns false for an existing folder as well as on failure. The second call is
        // one retry, and the File is returned whatever the outcome.
        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Shared images folder, android11root/images from API level R or root/images below it. It is
     * created on demand.
     */
    public File getImageStorageDir() {
        File mFolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mFolder = new File(android11root, DIR_IMAGE);
        } else {
            mFolder = new File(root, DIR_IMAGE);
        }

        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Shared videos folder, chosen and created in the same way as the images folder.
     */
    public File getVideosStorageDir() {
        File mFolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mFolder = new File(android11root, DIR_VIDEOS);
        } else {
            mFolder = new File(root, DIR_VIDEOS);
        }

        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Shared audio folder, chosen and created in the same way as the images folder.
     */
    public File getAudioStorageDir() {
        File mFolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mFolder = new File(android11root, DIR_AUDIO);
        } else {
            mFolder = new File(root, DIR_AUDIO);
        }
        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Shared folder for every type that is not image, video or audio, chosen and created in the
     * same way.
     */
    public File getFilesStorageDir() {
        File mFolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mFolder = new File(android11root, DIR_Files);
        } else {
            mFolder = new File(root, DIR_Files);
        }
        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Resolves to the images folder, identical to getImageStorageDir(), and creates it if needed.
     */
    public File getSecurityFilesStorageDir() {
        File mFolder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mFolder = new File(android11root, DIR_IMAGE);
        } else {
            mFolder = new File(root, DIR_IMAGE);
        }
        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Per-person images folder, images/<myself>. A null, blank or "null" value maps to
     * images/Myself.
     */
    public File getImageStorageDir(String myself) {
        File mFolder = null;
        if (myself == null || myself.trim().isEmpty() || myself.equals("null")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mFolder = new File(android11root, DIR_IMAGE + "/" + "Myself");
            } else {
                mFolder = new File(root, DIR_IMAGE + "/" + "Myself");
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // myself is inserted as given, so "a/b" creates the nested folders images/a/b.
                mFolder = new File(android11root, DIR_IMAGE + "/" + myself);
            } else {
                mFolder = new File(root, DIR_IMAGE + "/" + myself);
            }
        }
        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Per-person videos folder with the same fallback to "Myself" as the images variant.
     */
    public File getVideosStorageDir(String myself) {
        File mFolder = null;
        if (myself == null || myself.trim().isEmpty() || myself.equals("null")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mFolder = new File(android11root, DIR_VIDEOS + "/" + "Myself");
            } else {
                mFolder = new File(root, DIR_VIDEOS + "/" + "Myself");
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mFolder = new File(android11root, DIR_VIDEOS + "/" + myself);
            } else {
                mFolder = new File(root, DIR_VIDEOS + "/" + myself);
            }
        }
        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Per-person audio folder with the same fallback to "Myself".
     */
    public File getAudioStorageDir(String myself) {
        File mFolder = null;
        if (myself == null || myself.trim().isEmpty() || myself.equals("null")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mFolder = new File(android11root, DIR_AUDIO + "/" + "Myself");
            } else {
                mFolder = new File(root, DIR_AUDIO + "/" + "Myself");
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mFolder = new File(android11root, DIR_AUDIO + "/" + myself);
            } else {
                mFolder = new File(root, DIR_AUDIO + "/" + myself);
            }
        }
        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Per-person folder for other files with the same fallback to "Myself".
     */
    public File getFilesStorageDir(String myself) {
        File mFolder = null;
        if (myself == null || myself.trim().isEmpty() || myself.equals("null")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mFolder = new File(android11root, DIR_Files + "/" + "Myself");
            } else {
                mFolder = new File(root, DIR_Files + "/" + "Myself");
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mFolder = new File(android11root, DIR_Files + "/" + myself);
            } else {
                mFolder = new File(root, DIR_Files + "/" + myself);
            }
        }
        if (!mFolder.mkdirs())
            mFolder.mkdirs();
        return mFolder;
    }

    /**
     * Shrinks an image file to fit 612x816, applies its EXIF rotation, and writes a JPEG at
     * quality 80 into images/<myself or Myself>/ under the source's own name. It returns that
     * path, or "" if a failure comes before the path is set.
     */
    public String compressImage(String imageUri, String myself) {
        String filename = "";
        try {
            Bitmap scaledBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode returns no pixels and leaves bmp null, but fills outWidth and
            // outHeight cheaply.
            options.inJustDecodeBounds = true;

            Bitmap bmp = BitmapFactory.decodeFile(imageUri, options);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;

            // Worked example for a 4000x3000 source: imgRatio 1.333 is above maxRatio 0.75, so the
            // scale factor is 612/4000 = 0.153, giving a height of 459 and a width of 612. A
            // 3000x4000 source has exactly the maxRatio and is set straight to 612x816.
            float maxHeight = 816.0f;
            float maxWidth = 612.0f;
            float imgRatio = (float) actualWidth / actualHeight;
            float maxRatio = maxWidth / maxHeight;

            // Images already within both limits keep their size; they are still decoded, redrawn
            // and re-encoded.
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxRatio) {
                    imgRatio = maxHeight / actualHeight;
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                } else if (imgRatio > maxRatio) {
                    imgRatio = maxWidth / actualWidth;
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                } else {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;

                }
            }

            // Must run while outWidth and outHeight still hold the full source size from the
            // bounds pass. For 4000x3000 to 612x459 it returns 7.
            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // A 16 KB scratch buffer for the decoder.
            options.inTempStorage = new byte[16 * 1024];

            try {
                // If this decode or the bitmap allocation below runs out of memory, the null
                // bitmap makes a later step throw, and the outer catch returns the method's
                // current filename value.
                bmp = BitmapFactory.decodeFile(imageUri, options);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();

            }
            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }

            // After the real decode, outWidth and outHeight describe the sampled bitmap. These
            // ratios therefore stretch that bitmap to exactly actualWidth by actualHeight.
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            // The bitmap is drawn centred on the canvas, and the matrix scales about that centre,
            // so the result covers the whole target. Bitmap filtering smooths the resampling.
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


            ExifInterface exif;
            try {
                exif = new ExifInterface(imageUri);

                // EXIF values 6, 3 and 8 become rotations of 90, 180 and 270 degrees. Any other
                // value leaves an identity matrix, and the copy below keeps its orientation.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                Matrix matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                }
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                        true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            FileOutputStream out = null;

            // The output keeps the source's file name, whatever its extension, even though the
            // bytes written are always JPEG.
            if (myself == null || myself.trim().isEmpty() || myself.equals("null")) {
                filename = getImageStorageDir("Myself") + "/" + new File(imageUri).getName();
            } else {
                filename = getImageStorageDir(myself) + "/" + new File(imageUri).getName();
            }

            try {
                out = new FileOutputStream(filename);
                int qualityfactor = 80;

                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, qualityfactor, out);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (out != null)
                    out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filename;

    }

    /**
     * Resolves the Uri to a file and shrinks it to fit 1062x1266, then writes the result into
     * images/<myself or Myself>/ under the same name and returns that path. When it skips the
     * work, it returns the resolved path unchanged, which may be null.
     */
    public String compressImage(Context context, String imageUri, String myself) {
        String fileName = FilePathLocator.getPath(context, Uri.parse(imageUri));
        // A path containing ".gif" anywhere, in lower case, is left untouched; re-encoding would
        // keep only one frame.
        if (fileName != null && !fileName.isEmpty() && !fileName.toLowerCase().contains(".gif")) {
            Bitmap scaledBitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeFile(fileName, options);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;
            // A file that cannot be decoded as an image reports no positive size and is returned
            // unchanged.
            if (actualHeight <= 0 || actualWidth <= 0)
                return fileName;
            // Worked example for a 1080x1920 photo: imgRatio 0.5625 is below maxRatio 0.839, so
            // the scale is 1266/1920 = 0.659. That gives a width of 712 and a height of 1266.
            // calculateInSampleSize then returns 2, decoding at 540x960, and ratioX becomes
            // 712/540 = 1.32.
            float maxHeight = 1266.0f;
            float maxWidth = 1062.0f;

            float imgRatio = (float) actualWidth / actualHeight;
            float maxRatio = maxWidth / maxHeight;

            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < maxRatio) {
                    imgRatio = maxHeight / actualHeight;
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                } else if (imgRatio > maxRatio) {
                    imgRatio = maxWidth / actualWidth;
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                } else {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;

                }
            }

            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            try {
                bmp = BitmapFactory.decodeFile(fileName, options);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();

            }
            try {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
           // EXIF rotation is read only for names that do not end in ".png".
           if(!fileName.endsWith(".png")){
               ExifInterface exif;
               try {
                   exif = new ExifInterface(fileName);

                   int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                  Matrix matrix = new Matrix();
                   if (orientation == 6) {
                       matrix.postRotate(90);
                   } else if (orientation == 3) {
                       matrix.postRotate(180);
                   } else if (orientation == 8) {
                       matrix.postRotate(270);
                   }
                   scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                           true);
               } catch (IOException e) {
                   e.printStackTrace();
               }

           }

            if (myself == null || myself.trim().isEmpty() || myself.equals("null")) {
                myself = "Myself";
            }
            // The target has the same name as the source. If the source already lives in that
            // folder, it is overwritten by its compressed copy.
            String fileNme = getImageStorageDir(myself) + "/" + new File(fileName).getName();

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fileNme);
                // The suffix decides the encoder. PNG output is lossless, while JPEG uses
                // AppSocket.IMAGE_COMPRESSION_SIZE as its quality.
                if(!fileNme.endsWith(".png"))
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, AppSocket.IMAGE_COMPRESSION_SIZE, out);
                else
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, AppSocket.IMAGE_COMPRESSION_SIZE, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return fileNme;
        }
        return fileName;
    }

    /**
     * Returns a new bitmap turned by angle degrees about its origin, with filtering. For 90 or 270
     * the width and height swap.
     */
    public static Bitmap rotate(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * A scale of -1 on an axis mirrors the image along it. Passing false for both gives a
     * same-size copy.
     */
    public static Bitmap flip(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical == true ? -1 : 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                matrix, true);
    }

    /**
     * Looks up the DATA column of the first row for a content Uri given as text. When the resolver
     * returns no cursor, the Uri's own path part is returned.
     */
    private String getRealPathFromURI(Context context, String contentURI) {
        Uri contentUri = Uri.parse(contentURI);
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            return cursor.getString(index);
        }
    }

    /**
     * Picks a decode divisor from outWidth and outHeight, so it must be called after a bounds-only
     * decode. It rounds the smaller of the height and width ratios, then raises the divisor until
     * the decoded pixel count is at most twice the requested count.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // Despite their names, these hold the rounded size ratios. For a 4000x3000 source and
            // a 612x459 target, both are round(6.54) = 7.
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(halfHeight, halfWidth);
        }
        // Cap check for that example: 12,000,000 / 49 is 244,898, below 612 × 459 × 2 = 561,816,
        // so 7 stands. A source smaller than the target skips the ratio step and keeps 1.
        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Saves the bitmap to the MediaStore images collection with the title "Title", then returns a
     * Uri built from the saved file's DATA path instead of its content Uri.
     */
    public Uri getImageUriFromBitMap(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        // The Uri comes from a plain file path, so it carries no scheme.
        return Uri.parse(getRealPathFromURI(inContext, Uri.parse(path)));
    }

    /**
     * Reads the DATA file path from the first row for a content Uri and closes the cursor
     * afterwards.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }

    /**
     * Fills in the model's file name and a short size text from the file at model.getPath(). The
     * model is returned even if reading fails.
     */
    public GalleryModel getFileData(GalleryModel model) {
        try {
            File file = new File(model.getPath());
            model.setFileName(file.getName());
            long length = file.length();
            int sizeMb = (int) ((length / 1024) / 1024);
            String sizeKb = String.valueOf((length / 1024) % 1024);
            if (sizeKb.length() > 2) {
                sizeKb = sizeKb.substring(0, 2);
            }
            // For 1,572,864 bytes, 1536 KB gives sizeMb 1, and the remaining 512 KB × 10 / 1024 =
            // 5, so the text is "1.5 mb". Under 1 MB, 350,000 bytes is 341 KB, cut to two digits,
            // "34 kb".
            model.setFileSize(sizeMb > 0 ? sizeMb + "." + (((length / 1024) % 1024) * 10 / 1024) + " mb" : sizeKb + " kb");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Size text for a path. It returns "0kb" only when reading throws; a missing file has length 0
     * and gives "0 kb".
     */
    public String getFileSize(String path) {
        String fileSize = "0kb";
        try {
            File file = new File(path);
            long length = file.length();
            int sizeMb = (int) ((length / 1024) / 1024);
            String sizeKb = String.valueOf((length / 1024) % 1024);
            if (sizeKb.length() > 2) {
                sizeKb = sizeKb.substring(0, 3);
            }
            // The megabyte form appends the leftover kilobytes as digits. 5,240,000 bytes is 5,117
            // KB, so it gives 4 MB and 1,021 KB left over, cut to "102": "4.102 mb".
            fileSize = sizeMb > 0 ? sizeMb + "." + sizeKb + " mb" : sizeKb + " kb";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * Loads an image into imageView with Glide, sized to minSize square and cached on disk with
     * DiskCacheStrategy.ALL. A local path is first passed through
     * Helper.getInstance().getAttachmentPath unless fromServer is set.
     */
    public void loadNormalImage(final Context context, final int minSize, String path, final ImageView imageView, boolean isGif, boolean fromServer) {
        try {
            if (!fromServer)
                path = Helper.getInstance().getAttachmentPath(context, path);

            // Non-GIF paths load as drawables. For a .gif path, isGif chooses between animated
            // playback and a static bitmap of the first frame.
            if (!isGif(path)) {
                try {
                    Glide.with(context)
                            .load(path)
                            .override(minSize, minSize)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                // Failure switches to FIT_CENTER and success to CENTER_CROP.
                                // Returning false lets Glide go on to show the error or the result
                                // itself.
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    return false;
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_attachment_imgs))
                            .animate(android.R.anim.fade_in)
                            .into(imageView);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (isGif) {
                    try {
                        // Wrapping the view in GlideDrawableImageViewTarget lets an animated GIF
                        // play in it.
                        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
                        Glide.with(context).load(path).override(minSize, minSize).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_attachment_imgs)).crossFade().into(imageViewTarget);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Glide.with(context)
                                .load(path)
                                .asBitmap()
                                .override(minSize, minSize)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        return false;
                                    }
                                })
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_attachment_imgs))
                                .animate(android.R.anim.fade_in)
                                .into(imageView);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same loading logic as the six-argument version, but the disk cache keeps only the source
     * data (DiskCacheStrategy.SOURCE). A MyDeck file's path comes from
     * getTheMyDeckFilePath(context, mediaId), replacing the path argument.
     */
    public void loadNormalImage(final Context context, final int minSize, String path, final ImageView imageView, boolean isGif, boolean fromProfile, boolean fromRoundedImage, boolean isMyDeckFile, int mediaId) {
        try {
            // Profile images use path as given. Otherwise isMyDeckFile chooses which Helper lookup
            // replaces it.
            if (!fromProfile) {
                if (isMyDeckFile) {
                    path = Helper.getInstance().getTheMyDeckFilePath(context, mediaId);
                } else {
                    path = Helper.getInstance().getAttachmentPath(context, path);
                }
            }

            if (!isGif(path)) {
                try {
                    Glide.with(context)
                            .load(path)
                            .override(minSize, minSize)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    return false;
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_attachment_imgs))
                            .animate(android.R.anim.fade_in)
                            .into(imageView);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (isGif) {
                    try {
                        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
                        Glide.with(context).load(path).override(minSize, minSize).diskCacheStrategy(DiskCacheStrategy.SOURCE).placeholder(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_attachment_imgs)).crossFade().into(imageViewTarget);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Glide.with(context)
                                .load(path)
                                .asBitmap()
                                .override(minSize, minSize)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        return false;
                                    }
                                })
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .placeholder(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_attachment_imgs))
                                .animate(android.R.anim.fade_in)
                                .into(imageView);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the text after the last dot, lowercased, contains "gif". This also covers names
     * like "x.gifv". Null, blank and "null" give false.
     */
    public boolean isGif(String path) {

        try {
            if (path != null && !path.trim().isEmpty() && !path.trim().equals("null")) {
                String arr[] = path.split("\\.");
                return arr[arr.length - 1].toLowerCase().contains("gif");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the MediaStore video id for fileUri, looks up that video's stored thumbnail, and loads
     * its file into view with Glide. When no thumbnail row exists, the view is left as it was.
     */
    public void getThumbnailPathForLocalFile(Activity activity, Uri fileUri, ImageView view) {
        long fileId = getFileId(activity, fileUri);

        /**
         * Get Thumbnail
         */
        MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), fileId, MediaStore.Video.Thumbnails.MICRO_KIND, null);

        // The id is placed into the selection text. When getFileId finds no row, it is 0, and the
        // query then matches no thumbnail.
        Cursor thumbCursor = activity.managedQuery(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + fileId, null, null);

        if (thumbCursor.moveToFirst()) {
            String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            Glide.with(view.getContext())
                    .load(thumbPath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_attachment_img))
                    .animate(android.R.anim.fade_in)
                    .into(view);
        }
    }

    /**
     * Returns the _ID of the first row the Uri's query yields, read as an int, or 0 when there are
     * no rows.
     */
    public static long getFileId(Activity activity, Uri file) {
        long id = 0;

        Cursor cursor = activity.managedQuery(file, mediaColumns, null, null, null);
        if (cursor.moveToFirst()) {
            final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            id = cursor.getInt(columnIndex);
        }
        return id;
    }

    /**
     * Makes a small (MICRO_KIND) video thumbnail, or returns null when creation fails or throws.
     * For server media, the Uri's text is passed as the source path.
     */
    public Bitmap getTheBitmapTHumbnail(Context context, Uri uri, boolean fromServer) {
        Bitmap bitmap = null;
        try {

            if (fromServer) {
                bitmap = ThumbnailUtils.createVideoThumbnail(String.valueOf(uri), MediaStore.Video.Thumbnails.MICRO_KIND);
            } else {
                // the local file path is resolved from the Uri before the thumbnail is made
                String imagepath = FilePathLocator.getPath(context, uri);
                bitmap = ThumbnailUtils.createVideoThumbnail(imagepath, MediaStore.Video.Thumbnails.MICRO_KIND);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the last path segment without its final extension and without double quotes. For
     * example, "/a/b/report.final.pdf" gives "report.final". A null input throws inside the try
     * and is returned as given, that is, null.
     */
    public String getFileName(String fullFilePath) {
        try {
            String arr[] = fullFilePath.split("/");

            String array[] = arr[arr.length - 1].replaceAll("\"", "").split("/");
            String filename = array[array.length - 1];
            if (filename != null && filename.length() > 0 && filename.contains(".")) {
                filename = filename.substring(0, filename.lastIndexOf("."));
            }
            return filename;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullFilePath;

    }

    /**
     * Returns the last path segment with every character other than ASCII letters, digits, spaces
     * and dots replaced by "_". For example, "my-file(1).pdf" becomes "my_file_1_.pdf", and
     * "café.txt" becomes "caf_.txt".
     */
    public String getFileNameWithExt(String fullFilePath) {
        try {
            String arr[] = fullFilePath.split("/");
            String newFileName = arr[arr.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
            String array[] = newFileName.replaceAll("\"", "").split("/");
            String filename = array[array.length - 1];
            return filename;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullFilePath;

    }

    /**
     * Drops everything from the last "/" onward, so "a/b/c.txt" gives "a/b" and "a/b/" gives
     * "a/b". Text without a "/" comes back unchanged, and null comes back null.
     */
    public String getTheFolderName(String filename) {
        try {
            if (filename.contains("/"))
                filename = filename.substring(0, filename.lastIndexOf("/"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filename;
    }

    public boolean checkFileAcceptOrNot(String fileSize) {
        long fileSizeInLong = 0;
        if (AppSocket.FILE_SIZE_UNIT.equals("kb")) {
            fileSizeInLong = AppSocket.UPLOAD_FILE_SIZE / 1024;
            int level = 0;

            if (AppSocket.UPLOAD_FILE_SIZE > 1024) {
                fileSizeInLong = AppSocket.UPLOAD_FILE_SIZE / 1024;
                level = 1;
                if (fileSizeInLong > 1024) {
                    fileSizeInLong = AppSocket.UPLOAD_FILE_SIZE / 1024;
                    level = 2;
                }
            }

            if (fileSize.contains("kb") && level != 0)
                return false;
            else
                return false;
        }
        return false;
    }

    /**
     * Formats AppSocket.UPLOAD_FILE_SIZE, read as bytes, in the largest unit that is at least 1.
     * For example, 26,214,400 gives 25,600 KB, then 25 MB, then 0 GB, so the text is "25 mb".
     * Anything under 1,024 bytes gives "0kb".
     */
    public String getTheFileSize() {
        long kb = AppSocket.UPLOAD_FILE_SIZE / 1024;
        long fileSizeInLong = (kb / 1024);
        long gb = (fileSizeInLong / 1024);

        return gb > 0 ? String.valueOf(gb) + " gb" : fileSizeInLong > 0 ? String.valueOf(fileSizeInLong) + " mb" : kb > 0 ? String.valueOf(kb) + " kb" : "0kb";
    }

    /**
     * Converts a size in AppSocket.FILE_SIZE_UNIT to bytes by multiplying by 1024 once per step
     * above bytes. The unit is trimmed and lowercased first, so " MB" works, and 25 mb gives
     * 26,214,400. Any other unit text returns the value unchanged.
     */
    public long convertFilesizeToBytes(long FileSize) {
        if (AppSocket.FILE_SIZE_UNIT.trim().toLowerCase().equals("kb")) {
            FileSize = FileSize * 1024;
        } else if (AppSocket.FILE_SIZE_UNIT.trim().toLowerCase().equals("mb")) {
            FileSize = FileSize * 1024;
            FileSize = FileSize * 1024;
        } else if (AppSocket.FILE_SIZE_UNIT.trim().toLowerCase().equals("gb")) {
            FileSize = FileSize * 1024;
            FileSize = FileSize * 1024;
            FileSize = FileSize * 1024;
        }

        return FileSize;
    }
}
