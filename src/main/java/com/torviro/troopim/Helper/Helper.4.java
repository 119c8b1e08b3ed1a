package com.torviro.troopim.Helper;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.socket.AppSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers plus process-wide call and screen flags. The flags are plain static fields with
 * no synchronization, so they are read and written directly from any thread. clearStatic() resets
 * all of them to false.
 */
public class Helper {

    public static boolean isInCall = false;

    public static boolean isInVideoPreview = false,isInAudioPreview = false;

    public static boolean isScreen = true;

    public static boolean isScreenShare = false;

    public static boolean isInAudioCall = false;

    public static boolean isInScreenPreview = false;

    public static boolean isFullScreen = false;

    /**
     * These two start as true, but clearStatic() sets them to false, so after a reset they are not
     * back at their initial values.
     */
    public static boolean isAlive = true,isAudioAlive = true;

    public static boolean isUnLocked = false;

    /**
     * Orders the two ids numerically so both sides build the same key whatever the argument order.
     * For example, (12, 7, 3) and (7, 12, 3) both give "7123". If either id is not an integer, the
     * result is "".
     */
    private String getTheId(String owner_id,String user_id,int sequenceNumber){
        String key = "";
        try{
            if(Integer.parseInt(owner_id) < Integer.parseInt(user_id)){
                key = owner_id+user_id+sequenceNumber;
            }else{
                key = user_id+owner_id+sequenceNumber;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Removes only the first entry whose user_id matches, then always writes the array back, even
     * when nothing matched. A stored empty string or "null" counts as an empty list. A non-object
     * entry makes optJSONObject return null, which throws; the exception is caught and nothing is
     * written.
     */
    public void removeTheObjectFromBurnoutUserArray(Context context, String userId){
        try{
            JSONArray userlistArray = new JSONArray();
            SharedPreferences appSettings = context.getSharedPreferences("com.torviro.troopim_SP",0);
            String bourout_users_array=appSettings.getString("burnout_users_array","");
            if(bourout_users_array!=null&&!bourout_users_array.trim().isEmpty()&&!bourout_users_array.trim().equals("null")){
                userlistArray = new JSONArray(bourout_users_array);
            }
            if(userlistArray.length()>0){
                for(int i=0;i<userlistArray.length();i++){
                    JSONObject userobj = userlistArray.optJSONObject(i);
                    if(userobj.optString("user_id").equals(userId)){
                        userlistArray.remove(i);
                        break;
                    }
                }
            }
            appSettings.edit().putString("burnout_users_array",userlistArray.toString()).apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same removal rule as the burnout list. Message 0 goes to the location UI handler whenever
     * the list is empty. If it was already empty on entry, the message is sent twice: once in the
     * else branch and once after the write.
     */
    public void removeTheObjectFromLocationTrackingUserArray(Context context, String userId){
        try{
            JSONArray userlistArray = new JSONArray(), locationTrackingArray = new JSONArray();
            SharedPreferences appSettings = context.getSharedPreferences("com.torviro.troopim_SP",0);
            String users_array=appSettings.getString("location_tracking_users_array","");
            if(users_array!=null&&!users_array.trim().isEmpty()&&!users_array.trim().equals("null")){
                userlistArray = new JSONArray(users_array);
            }
            if(userlistArray.length()>0){
                for(int i=0;i<userlistArray.length();i++){
                    JSONObject userobj = userlistArray.optJSONObject(i);
                    if(userobj.optString("user_id").equals(userId)){
                        userlistArray.remove(i);
                        break;
                    }
                }
            }else{
                if(HandlerHolder.locationServiceUiHandler!=null){
                    HandlerHolder.locationServiceUiHandler.obtainMessage(0).sendToTarget();
                }
            }
            appSettings.edit().putString("location_tracking_users_array",userlistArray.toString()).apply();

            String users_array1=appSettings.getString("location_tracking_users_array","");
            if(users_array1!=null&&!users_array1.trim().isEmpty()&&!users_array1.trim().equals("null")){
                locationTrackingArray = new JSONArray(users_array1);
            }

            if(userlistArray.length()==0){
                if(HandlerHolder.locationServiceUiHandler!=null){
                    HandlerHolder.locationServiceUiHandler.obtainMessage(0).sendToTarget();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * sequenceNumber starts at 1 and owner_id is added to it. For example, owner_id "1" gives 2,
     * and the key becomes convType + "2". Without an owner_id, user_id or user_role replaces it
     * outright. Any parse failure returns "".
     */
    public String getTheKey(Context context,String owner_id,String user_id,
            String user_role,String conv_id,String convType){
        String key="";
        try{
            SharedPreferences appSettings = context.getSharedPreferences("com.torviro.troopim_SP",0);
            String number_uuid=appSettings.getString("uuid_number","");
            int sequenceNumber=1;

            String userUUID = number_uuid;
            String remoteUserId =conv_id;

        if(owner_id!=null&&!owner_id.trim().isEmpty()&&!owner_id.trim().equals("null")){
                sequenceNumber = sequenceNumber + Integer.parseInt(owner_id);
            }else if(user_id!=null&&!user_id.trim().isEmpty()&&!user_id.trim().equals("null")){
                sequenceNumber = Integer.parseInt(user_id);
            }else if(user_role!=null&&!user_role.trim().isEmpty()&&!user_role.trim().equals("null")){
                sequenceNumber = Integer.parseInt(user_role);
            }

            if(sequenceNumber == 2){
                key = convType+sequenceNumber;
            }else{
                // Above 2, the stored uuid is replaced by the fixed value before ordering.
                if(sequenceNumber > 2){
                    userUUID = "123456789";
                }

                // When the conversation id equals the stored uuid, convType takes the remote id's
                // place in the key.
                if(number_uuid.equals(remoteUserId)){
                    remoteUserId = convType;
                }

                key = getTheId(userUUID,remoteUserId,sequenceNumber);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return key;
    }

    public String getCallKey(Context context,int sequenceNumber,String user_id, String conv_id){
        String key="";
        try{
            key = conv_id+user_id+sequenceNumber;
        }catch (Exception e){
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Any failure while reading active notifications is reported as 0.
     */
    public int getTheNotificationListSizes(Context context){
        int number_of_notfications_showing;
        try{
            number_of_notfications_showing = Notifcationmanager.getNotifcationManager(context).getActiveNotifications().length;
        }catch (Exception e){
            e.printStackTrace();
            number_of_notfications_showing = 0;
        }
        return number_of_notfications_showing;
    }

    /**
     * Splits at the last "@". Text without "@" makes lastIndexOf return -1, substring(0, -1)
     * throws, and the result is null.
     */
    public String getStarttext(String text){
        String outputText = "";
        try{
            String origianlText = text;
            int start = text.lastIndexOf("@");
            int end = text.lastIndexOf("@")+1;
            String domainText =text.substring(end);
            text = text.substring(0,start);
            int length = text.length();
            if(length>=3){
                outputText = origianlText;
            }else{
                if(length>=5){
                    StringBuilder newText = new StringBuilder();
                    for(int i=0;i<text.length();i++){
                        if(i==text.length()-1||i==text.length()-2||i==text.length()-3){
                            newText.append("*");
                        }else{
                            newText.append(text.charAt(i));
                        }
                    }
                    outputText = newText.toString();
                    outputText = outputText+domainText;
                }else{
                    outputText = origianlText;
                }
            }
        }catch (Exception e){
            outputText = null;
            e.printStackTrace();
        }
        return outputText;
 }

    /**
     * This returns only the seconds part of the difference, not the total. For example, 125000 ms
     * gives 5, and negative spans give negative values.
     */
    public long getTheSecondsBetwwenTheTimes(Date starDate,Date endDate){
       long seconds = 0;
        try{
            long diff = endDate.getTime() - starDate.getTime();

            seconds = diff / 1000 % 60;

        }catch (Exception e){
            e.printStackTrace();
        }
        return seconds;
    }

    public long getTheSeconds(String value){
       long seconds = 0 ;
            try{
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1 =null;
                // Formatting and re-parsing "now" drops the milliseconds, so both dates are
                // compared at whole-second precision.
                String currentTime=sdf.format(cal.getTime());
                Date d2 = null;
                d1 = sdf.parse(value);
                d2 = sdf.parse(currentTime);

                long diff = d2.getTime() - d1.getTime();
                seconds = diff / 1000 % 60;

            }catch (Exception e){
                e.printStackTrace();
            }
        return seconds;
    }

    /**
     * Whole hours are truncated, so the result is true only from 2 full hours on. For example, 1 h
     * 59 min gives 1, which is false. Unparseable input gives false.
     */
    public boolean checkTheTimeForDifferenceOneHour(String value){
       boolean b = false;
            try{
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date d1 =null;
                String currentTime=sdf.format(cal.getTime());
                Date d2 = null;
                d1 = sdf.parse(value);
                d2 = sdf.parse(currentTime);

                long diff = d2.getTime() - d1.getTime();
                long hours = diff / (60 * 60 * 1000);
                if(hours>1){
                    b = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        return b;
    }

    /**
     * True once the span reaches 24 whole hours in either direction. Truncation toward zero means
     * 23 h 59 min gives 23, which is false.
     */
    public boolean checkTheTimeForDifference5mins(Date starDate,Date endDate){
        boolean b = false;
            try{
                long diff = endDate.getTime() - starDate.getTime();
                long hours = diff / (60 * 60 * 1000);
                if(hours<-23||hours>23){
                    b = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        return b;
    }

    /**
     * Only the minutes-of-the-hour part is tested. For example, 1 h 0 min 30 s gives 0, which is
     * true, and a time in the future gives a negative value, which is also true.
     */
    public boolean checkTheTimeForDifferenceOneMinute(String value){
        boolean b=false;
        try{
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1 =null;
                String currentTime=sdf.format(cal.getTime());
                Date d2 = null;

                d1= sdf.parse(value);
                d2 = sdf.parse(currentTime);

                long diff = d2.getTime() - d1.getTime();
                long seconds = diff / 1000 % 60;
                long minutes = diff / (60 * 1000) % 60;
                long hours = diff / (60 * 60 * 1000);
                long days = (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24);


                if(minutes<1){
                    b = true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        return b;
    }

    /**
     * Defaults to 6 when the user is not in the availability object or the value is not an int.
     */
    public int getTheUserStatusOption(String user_id){
        int option = 6;
        try{
            if(AppSocket.useravailableObject!=null&&AppSocket.useravailableObject.has(user_id)){
                option = AppSocket.useravailableObject.getInt(user_id);
            }else {
                option = 6;
            }
        }catch (Exception e){
            option = 6;
            e.printStackTrace();
        }
        return option;
    }

    /**
     * customStatusObj must not be null, because nothing here catches the exception. Custom texts
     * apply only when entry "16" has conditions_enable 1. Statuses 2, 3 and 4 map to
     * custom_status_1, _2 and _3 when that entry is enabled. Status 0 gives "DND", and every other
     * case gives "Online".
     */
    public String getTheUserStatusText(JSONObject customStatusObj,int status){
        String statusText = "Online";
        JSONObject statusObject = customStatusObj.optJSONObject("16");
        if(statusObject!=null&&statusObject.optInt("conditions_enable")==1){
            JSONObject customStatusesObj = statusObject.optJSONObject("status");
            if(status==2){
                if(customStatusesObj!=null){
                    if(customStatusesObj.optJSONObject("custom_status_1")!=null){
                        if(customStatusesObj.optJSONObject("custom_status_1").optInt("enable")==1){
                            statusText = customStatusesObj.optJSONObject("custom_status_1").optString("text");
                        }else{
                            statusText = "Online";
                        }
                    }else{
                        statusText = "Online";
                    }
                }else{
                    statusText = "Online";
                }
            }else if(status==3){
                if(customStatusesObj!=null){
                    if(customStatusesObj.optJSONObject("custom_status_2")!=null){
                        if(customStatusesObj.optJSONObject("custom_status_2").optInt("enable")==1){
                            statusText = customStatusesObj.optJSONObject("custom_status_2").optString("text");
                        }else{
                            statusText = "Online";
                        }
                    }else{
                        statusText = "Online";
                    }
                }else{
                    statusText = "Online";
                }
            }else if(status==4){
                if(customStatusesObj!=null){
                    if(customStatusesObj.optJSONObject("custom_status_3")!=null){
                        if(customStatusesObj.optJSONObject("custom_status_3").optInt("enable")==1){
                            statusText = customStatusesObj.optJSONObject("custom_status_3").optString("text");
                        }else{
                            statusText = "Online";
                        }
                    }else{
                        statusText = "Online";
                    }
                }else{
                    statusText = "Online";
                }
            }else if(status==1){
                statusText = "Online";
            }else if(status==0){
                statusText = "DND";
            }
        }

        return statusText;
    }

    /**
     * A null, empty or "null" date counts as not expired. An expiry equal to today is still valid.
     * SimpleDateFormat.parse reads only the leading yyyy-MM-dd, so any time part is ignored.
     */
    public boolean checkThePlanExpired(String expiry_date){
        boolean isExpired=false;
        try{
                if(expiry_date!=null&&!expiry_date.trim().isEmpty()&&!expiry_date.trim().equals("null")){
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String date = dateFormat.format(cal.getTime());
                    String currentTime = localToUTC("yyyy-MM-dd HH:mm:ss",date);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date d1 = sdf.parse(currentTime);
                    Date d2 = sdf.parse(expiry_date);

                    if(d1.equals(d2)||d1.before(d2)){
                        isExpired = false;
                    }else if(d1.after(d2)){
                        isExpired = true;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return isExpired;
    }

    public void clearStatic(){
        Helper.isUnLocked = false;
        Helper.isScreenShare = false;
        Helper.isScreen = false;
        Helper.isInScreenPreview = false;
        Helper.isInAudioCall=false;
        Helper.isInAudioPreview = false;
        Helper.isInVideoPreview = false;
        Helper.isInCall=false;
        Helper.isAlive=false;
        Helper.isAudioAlive = false;
        Helper.isFullScreen = false;
    }

    public boolean checkFileContent(){
        boolean isManipulated=false;
            try{
                // listFiles can return null. The resulting exception is caught and reported as not
                // manipulated.
                File rootFile = FileFormatHelper.getInstance().getServerConnectDir();
                if (rootFile != null) {
                    File[] list = rootFile.listFiles();
                    for (int i = 0; i < list.length; i++) {
                        if (list[i].getName().equals("server.conf")) {
                            File file=list[i];
                            StringBuilder text = new StringBuilder();

                            try {
                                BufferedReader br = new BufferedReader(new FileReader(file));
                                String line;

                                // Lines are joined without separators, so a trailing newline in
                                // the file does not affect the comparison.
                                while ((line = br.readLine()) != null) {
                                    text.append(line);
                                }
                                br.close();
                            }
                            catch (IOException e) {
                            }
                            // An empty or unreadable file leaves the flag unchanged. Only a
                            // non-empty file named server.conf that differs from the expected text
                            // sets it.
                            if(text!=null&&text.length()>0){
                                if(!text.toString().equals("http://troopmessenger.server")){
                                    isManipulated=true;
                                }else{
                                    isManipulated=false;
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return isManipulated;
    }

    /**
     * The first argument must contain at least one '.'. Otherwise array[1] throws, and nothing
     * here catches it. Only the first two dot-separated parts are searched, and then the
     * attachment text if it is non-blank.
     */
    public boolean checkContainsString(String stringToSearchIn, String stringToFind,String attachmentText) {
            boolean b=false;
            String[] array = stringToSearchIn.split("\\.");
            if(array[0].contains(stringToFind)||array[1].contains(stringToFind)){
                b=true;
            }else{
                if(attachmentText!=null&&!attachmentText.trim().isEmpty()){
                    if(attachmentText.contains(stringToFind)){
                        b=true;
                    }else{
                        b=false;
                    }
                }else{
                    b=false;
                }
            }
            return b;
    }

    private void updateAndroidSecurityProvider(Context context) {
        try {
            // The provider must be installed before the TLS context is created, so the engine uses
            // the updated provider. A repairable error is ignored and no context is created.
            ProviderInstaller.installIfNeeded(context);
            try {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;

        // Durations are cut to whole seconds first. For example, 1500 of 3000 ms gives 1/3, which
        // is 33. A total under 1000 ms gives a zero divisor, and intValue of the resulting
        // Infinity or NaN is Integer.MAX_VALUE or 0.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    public List<String> getTheMentionsString(String newtext){
        List<String> usersString = new ArrayList<>();
        try{
            // A mention is "@" or a full-width "＠", then letters, digits, spaces or zero-width
            // joiners, and it must end with a zero-width non-joiner. The returned string keeps
            // both the marker and the terminator.
            Pattern p = Pattern.compile("(?:@|＠)[a-zA-Z0-9 \\u200c-\\u200d]*(\\u200c)");
            Matcher m = p.matcher(newtext);
            while (m.find()) {
                usersString.add(m.group());
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return usersString;
    }

    /**
     * Own conversations and null ids are always allowed. With isForAll, the login user's own rules
     * decide. Otherwise only orange members are checked, against the remote user's rules. Any
     * exception leaves the result as allowed.
     */
    public boolean checkUserPermission(Contact conversation_item,boolean isForAll){
        boolean isAllowed = true;
        try{
            if (AppSocket.loginUserID != null && conversation_item.getUserId() != null && !AppSocket.loginUserID.equals(conversation_item.getUserId())) {
                if(isForAll){
                    isAllowed = checkUserPermissions(conversation_item.getUserId(),conversation_item.isOrangeMember());
                }else{
                    if(conversation_item.isOrangeMember()){
                        isAllowed = checkTheReciverandSenderPermission(conversation_item.getUserId());
                    }else{
                        isAllowed = true;
                    }
                }
            } else {
                isAllowed = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return isAllowed;
    }

    /**
     * Reads the remote user's rules under key "4" and allows the chat if the login user is listed
     * or all_users is 1. A missing record also allows it. A missing "users" array throws and is
     * caught, which leaves the result as denied.
     */
    private boolean checkTheReciverandSenderPermission(String remote_user_id){
        boolean is_Sender_review = false;
        try{
            JSONObject peerPermissionObj = PermissionTable.getInstance(AppSocket.context).getThePermissionInfo(remote_user_id,2);
            if(peerPermissionObj!=null&&remote_user_id!=null&&peerPermissionObj.has("4")&&peerPermissionObj.optJSONObject("4").optJSONObject("communication_with")!=null) {
                JSONObject senderCommunicationData = peerPermissionObj.optJSONObject("4").optJSONObject("communication_with");
                if (senderCommunicationData != null) {

                    if (senderCommunicationData.optInt("all_users") == 0 && senderCommunicationData.optJSONArray("users").length() > 0) {
                        for (int j = 0; j < senderCommunicationData.optJSONArray("users").length(); j++) {
                            // Surrounding quotes are stripped so that ids stored as strings or as
                            // numbers both compare equal.
                            if (senderCommunicationData.optJSONArray("users").get(j).toString().replaceAll("^\"|\"$", "").equals(AppSocket.loginUserID)) {
                                is_Sender_review = true;
                                break;
                            }
                        }
                    }

                    if (!is_Sender_review) {
                        if (senderCommunicationData.optInt("all_users") == 1) {
                            is_Sender_review = true;
                        }
                    }
                }
            }else{
                is_Sender_review = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return is_Sender_review;
    }

    /**
     * Uses the login user's own rules. The explicit orange list is checked first, then the users
     * list, then the blanket flag that matches isOrange. An orange user named in "users" also
     * passes. Unlike the missing-record case, any exception denies.
     */
    private boolean checkUserPermissions(String remote_user_id,boolean isOrange){
        boolean is_reviewer_exists = false;
        try{
            JSONObject peerPermissionObj = PermissionTable.getInstance(AppSocket.context).getThePermissionInfo(AppSocket.loginUserID,2);
            if(peerPermissionObj!=null&&remote_user_id!=null&&peerPermissionObj.has("4")) {
                JSONObject receiverCommunicationData = peerPermissionObj.optJSONObject("4").optJSONObject("communication_with");

                if (receiverCommunicationData != null) {
                    if (receiverCommunicationData.optInt("all_orange_users") == 0 && receiverCommunicationData.optJSONArray("orange_users").length() > 0) {
                        for (int j = 0; j < receiverCommunicationData.optJSONArray("orange_users").length(); j++) {
                            if (receiverCommunicationData.optJSONArray("orange_users").get(j).toString().replaceAll("^\"|\"$", "").equals(remote_user_id)) {
                                is_reviewer_exists = true;
                                break;
                            }
                        }
                    }

                    if (!is_reviewer_exists && receiverCommunicationData.optInt("all_users") == 0 && receiverCommunicationData.optJSONArray("users").length() > 0) {
                        for (int j = 0; j < receiverCommunicationData.optJSONArray("users").length(); j++) {
                            if (receiverCommunicationData.optJSONArray("users").get(j).toString().replaceAll("^\"|\"$", "").equals(remote_user_id)) {
                                is_reviewer_exists = true;
                                break;
                            }
                        }
                    }

                    if (!is_reviewer_exists) {
                        if (!isOrange && receiverCommunicationData.optInt("all_users") == 1) {
                            is_reviewer_exists = true;
                        }
                    }

                    if (!is_reviewer_exists) {
                        if (isOrange && receiverCommunicationData.optInt("all_orange_users") == 1) {
                            is_reviewer_exists = true;
                        }
                    }
                }else{
                    is_reviewer_exists = true;
                }
            }else{
                is_reviewer_exists = true;
            }
        }catch (Exception e){
            is_reviewer_exists = false;
            e.printStackTrace();
        }
        return is_reviewer_exists;
    }

    /**
     * The id is the text after one of the known path markers, up to '#', '&', '?' or a newline.
     * Returns null when no marker matches.
     */
    public String getVideoId(String videoUrl){
        String videoId = null;
        if(videoUrl!=null&&videoUrl.trim().length()>0){
            String expression = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";
            CharSequence input = videoUrl;
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(input);
            try{
                if (matcher.find()) {
                    videoId = matcher.group();
                }
            }catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
        return videoId;
    }

    /**
     * burntimeApi is in minutes. For example, "5" gives 300 s, and 120 s already elapsed leaves
     * 180. A non-numeric value throws before the try block. A start time in the future keeps the
     * full amount. Results are clamped at 0, and failures return 0.
     */
    public long calcuateTheSeconds(String burnout_time,String burntimeApi){

        long secondsToBurn = Long.parseLong(burntimeApi)*60;

        Date dateToburn = null;
        try {
            String signupTime = Helper.getInstance().indiaTimeTolocalTime(burnout_time);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateToburn = sdf.parse(signupTime);

            String currentTimes =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d2 = sdff.parse(currentTimes);

            if(d2.getTime() >= dateToburn.getTime()){
                long difference = d2.getTime() - dateToburn.getTime(); // This will give the difference in milliseconds
                secondsToBurn = secondsToBurn - (int)TimeUnit.MILLISECONDS.toSeconds(difference);

            }

            if(secondsToBurn<0){
                secondsToBurn = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            secondsToBurn = 0;
        }
        return secondsToBurn;
    }

    /**
     * Same as calcuateTheSeconds, except that burntimeApi is already in seconds.
     */
    public long calcuateTheSecondsLocation(String burnout_time,String burntimeApi){

        long secondsToBurn = Long.parseLong(burntimeApi);

        Date dateToburn = null;
        try {
            String signupTime = Helper.getInstance().indiaTimeTolocalTime(burnout_time);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateToburn = sdf.parse(signupTime);

            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            String currentTime=sdff.format(cal.getTime());
            Date d2 = sdff.parse(currentTime);

            if(d2.getTime() >= dateToburn.getTime()){
                long difference = d2.getTime() - dateToburn.getTime(); // This will give the difference in milliseconds
                secondsToBurn = secondsToBurn - (int)TimeUnit.MILLISECONDS.toSeconds(difference);

            }

            if(secondsToBurn<0){
                secondsToBurn = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            secondsToBurn = 0;
        }
        return secondsToBurn;
    }


    public long returnThesocnds(String burnout_time,long burntimeApi){
        Date dateToburn = null;
        long secondsToBurn = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String chatstring = Helper.getInstance().indiaTimeTolocalTime(burnout_time);
            dateToburn = sdf.parse(chatstring);
            String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            currentTime = Helper.getInstance().localTimeToIndiaTime(currentTime);

            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currntDaate = sdff.parse(currentTime);

            // Elapsed time here is measured against new Date() at millisecond precision. A start
            // time in the future makes the difference negative, so the result can exceed
            // burntimeApi.
            Date d2 = new Date();

            long difference = d2.getTime() - dateToburn.getTime(); // This will give the difference in milliseconds
            secondsToBurn = burntimeApi - (int)TimeUnit.MILLISECONDS.toSeconds(difference);

            // Clamped at 0. Any parse failure also returns 0, because that is the initial value.
            if(secondsToBurn<0){
                secondsToBurn = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return secondsToBurn;
    }

}
