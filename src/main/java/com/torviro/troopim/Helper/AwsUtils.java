/*
 * Builds and caches the S3 credentials, client and TransferUtility, and provides helpers that
 * format byte counts, copy a content Uri into a private file and flatten a TransferObserver into a
 * map. getTransferUtility is the entry point: it loads AwsPreferences, then lazily builds
 * credentials, client and TransferUtility in that order. Each object is cached on this instance
 * and never rebuilt, so later changes in AwsPreferences do not reach objects already built.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AwsUtils {
    private  AmazonS3Client sS3Client;
    private  BasicSessionCredentials sCredProvider;
    private  TransferUtility sTransferUtility;
    /**
     * Assigned only in getTransferUtility, so getCredProvider and getS3Client depend on
     * getTransferUtility having run first on this instance.
     */
    private  AwsPreferences awsPreferences;

    public BasicSessionCredentials getCredProvider() {

        if (sCredProvider == null) {
            sCredProvider = new BasicSessionCredentials(awsPreferences.getAccessKeyID(),
                    awsPreferences.getSecretAccessKey(), "");
        }
        return sCredProvider;
    }
    public  AmazonS3Client getS3Client() {
        if (sS3Client == null) {
            ClientConfiguration conf = new ClientConfiguration();

            conf.setMaxErrorRetry(1);
            conf.setConnectionTimeout(60000);
            conf.setSocketTimeout(60000);

            // API 21 (Lollipop) and above connect over HTTPS; older versions use HTTP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                conf.setProtocol(Protocol.HTTPS);
            } else {
                conf.setProtocol(Protocol.HTTP);
            }
            Region region = Region.getRegion(awsPreferences.getRegion());
            sS3Client = new AmazonS3Client(getCredProvider(), region, conf);
            // The stored endpoint replaces the one derived from the region for requests this
            // client sends.
            sS3Client.setEndpoint(awsPreferences.getEndPath());
        }
        return sS3Client;

    }

    public  TransferUtility getTransferUtility(Context context) {
        awsPreferences=AwsPreferences.getInstance(context);
        if (sTransferUtility == null) {
            sTransferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(getS3Client())
                    .defaultBucket(awsPreferences.getBucket())
                    .build();
        }
        return sTransferUtility;

    }


    /**
     * Divides before the first check, so the smallest unit is KB, and stops at the first unit
     * whose value is under 512. For 300000 bytes the result is 292.97 KB; for 1048576 bytes, 1024
     * KB is not under 512, so the result is 1.00 MB. Values of 512 TB or more fall through to the
     * empty return.
     */
    public  String getBytesString(long bytes){
        String[] quantifiers = new String[] {
                "KB", "MB", "GB", "TB"
        };
        double speedNum = bytes;
        for (int i = 0; i < quantifiers.length; i++) {
            speedNum /= 1024;
            if (speedNum < 512) {
                return String.format(Locale.ENGLISH,"%.2f", speedNum) + " " + quantifiers[i];
            }
        }
        return "";
    }

    public  File copyContentUriToFile(Context context, Uri uri) throws IOException {
        InputStream contentInputStream = context.getContentResolver().openInputStream(uri);
        try {
            File file = new File(context.getDir("SampleImagesDir", Context.MODE_PRIVATE), UUID.randomUUID().toString());
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                byte[] buf = new byte[2046];
                int len;
                // If the resolver returned null, the loop is skipped and an empty file is still
                // returned.
                if (contentInputStream != null) {
                    while ((len = contentInputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            return file;
        } finally {
            if (contentInputStream != null) {
                contentInputStream.close();
            }
        }
    }

    public void fillMap(Map<String, Object> map, TransferObserver observer, boolean isChecked) {
        // Integer percentage: 512 of 2048 bytes gives 25. With a total of 0, the double division
        // yields NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        int progress = (int) ((double) observer.getBytesTransferred() * 100 / observer.getBytesTotal());
        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("progress", progress);
        map.put("bytes",
                getBytesString(observer.getBytesTransferred()) + "/" + getBytesString(observer.getBytesTotal()));
        map.put("state", observer.getState());
        map.put("percentage", progress + "%");
    }

}
