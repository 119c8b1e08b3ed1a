/*
 * Reads and writes six S3 connection settings as strings in a private SharedPreferences file. Each
 * setter calls apply, so the new value is visible in memory at once and is written to disk
 * asynchronously. AwsUtils reads these values when it builds its clients, so they must be stored
 * before those clients are first created.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide singleton over the "com.torviro.troopim_SP" preferences file. Every getter returns
 * "" when its key is absent.
 */
public class AwsPreferences {
    private static AwsPreferences awsPreferences;
    private final SharedPreferences mPrefs;
    private static final String TAG = "AwsPreferences";

    private static final String aws_access_key = "aws_access_key";
    private static final String aws_security_key = "aws_security_key";
    private static final String aws_region = "aws_region";
    private static final String aws_buckt_name = "aws_buckt_name";
    private static final String aws_androidfile_path = "aws_androidfile_path";
    private static final String aws_end_point = "aws_end_point";

    /**
     * The method is synchronized so that two threads cannot both see null and create separate
     * instances; the first caller's Context is the one that opens the file.
     */
    public static synchronized AwsPreferences getInstance(Context context) {
        if (awsPreferences == null) {
            awsPreferences = new AwsPreferences(context);
        }
        return awsPreferences;
    }


    private AwsPreferences(Context context) {
        mPrefs = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
    }

    public String getSecretAccessKey() {
        return mPrefs.getString(aws_access_key, "");
    }

    public void setSecretAccessKey(String value) {
        mPrefs.edit().putString(aws_access_key, value).apply();
    }

    public String getAccessKeyID() {
        return mPrefs.getString(aws_security_key, "");
    }

    public void setAccessKeyID(String access_key_id) {
        mPrefs.edit().putString(aws_security_key, access_key_id).apply();
    }

    public String getRegion() {
        return mPrefs.getString(aws_region, "");
    }

    public void setRegion(String value) {
        mPrefs.edit().putString(aws_region, value).apply();
    }

    public String getBucket() {
        return mPrefs.getString(aws_buckt_name, "");
    }

    public void setBucket(String value) {
        mPrefs.edit().putString(aws_buckt_name, value).apply();
    }

    public String getImageUrl() {
        return mPrefs.getString(aws_androidfile_path, "");
    }

    public void setImageUrl(String value) {
        mPrefs.edit().putString(aws_androidfile_path, value).apply();
    }

    public String getEndPath() {
        return mPrefs.getString(aws_end_point, "");
    }

    public void setEndPath(String value) {
        mPrefs.edit().putString(aws_end_point, value).apply();
    }

    /**
     * Passing null to putString removes the key, so afterwards every getter here falls back to its
     * default; each setter applies its own edit, giving six separate commits.
     */
    public void resetAwsDetails() {
        setAccessKeyID(null);
        setSecretAccessKey(null);
        setRegion(null);
        setBucket(null);
        setImageUrl(null);
        setEndPath(null);

    }

    /**
     * Clears every key in this preferences file in one edit, not only the six listed here.
     */
    public void clear() {
        mPrefs.edit().clear().apply();
    }

}
