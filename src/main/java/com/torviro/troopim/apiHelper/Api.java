/*
 * Builds the endpoint URLs the app calls, in two styles. The static methods read
 * AppSocket.LOCAL_CONFIG_PATH on every call and join it with one of three mutable segments: TM_API
 * for the tm-api routes, and API or APP for the /api and /app routes. Because of that, they follow
 * any change to the configured server. The upper-case static fields are instead concatenated once,
 * during class initialization, from BASE_PATH, SOCKET_PATH, SOCKET_PATH_APP or SOCKET_PATH_NEW, so
 * reassigning those prefixes later leaves the fields untouched. getMqttUrlPath derives a broker
 * URI from the same configured path by swapping the http(s) scheme for ssl or tcp.
 */
package com.torviro.troopim.apiHelper;

import android.content.SharedPreferences;

import com.torviro.troopim.socket.AppSocket;

/**
 * Every member is static, so callers read fields or call methods on the class itself and never
 * need an instance.
 */
public class Api {
/**
 * Prefix for the BASE_PATH-derived fields below. They copy its value when the class initializes,
 * so assigning a new value afterwards does not reach them; API_JOINT_CODE, and through it
 * ApiJoinCodeUrl, depends on it the same way.
 */
public static String  BASE_PATH = "";
    /**
     * Prefix of the three SOCKET_PATH fields near the end (upload, reply, status update), read
     * only while those fields initialize.
     */
    public static String  SOCKET_PATH = "";
    /**
     * Prefix of the SOCKET_PATH_APP group-creation and group-update fields, likewise captured once
     * at initialization.
     */
    public static String  SOCKET_PATH_APP = "";

    /**
     * Absolute URL that ignores LOCAL_CONFIG_PATH and every prefix field, so it stays fixed when
     * the configured server changes.
     */
    public static String  SERVER_MAINTAIN_API = "https://vendor.example/webdemo/tm_maintenance/server.php";
    /**
     * Prefix for the socket-side fields further down (conversation, contacts, search,
     * permissions); like the other prefixes it is read only while those fields initialize.
     */
    public static String  SOCKET_PATH_NEW = "";


    // Turns the configured http(s) server path into an MQTT broker URI (ssl:/tcp:)
    public static String getMqttUrlPath() {
        String localPath;
        // Read on every call, so the result tracks the currently configured server rather than a
        // value cached at startup.
        localPath = AppSocket.LOCAL_CONFIG_PATH;
        if (localPath.contains("https://")) {
            // The host runs up to the port's colon, or to the end when the path names no port.
            int indexOfColon = localPath.indexOf(":");
            int lastIndexOfColon = localPath.lastIndexOf(":") > indexOfColon ? localPath.lastIndexOf(":") : localPath.length();
            localPath = "ssl:" + localPath.substring(indexOfColon + 1, lastIndexOfColon);
        } else if (localPath.contains("http://")) {
            int indexOfColon = localPath.indexOf(":");
            int lastIndexOfColon = localPath.lastIndexOf(":") > indexOfColon ? localPath.lastIndexOf(":") : localPath.length();
            localPath = "tcp:" + localPath.substring(indexOfColon + 1, lastIndexOfColon);
        }
        // A path with neither scheme falls through both branches and is returned unchanged, with
        // no ssl or tcp prefix.
        return localPath;
    }

    public static String getImagePath(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/file-path?file=";
    }

    public static String SocketPath(){
        // The bare configured path with no segment appended, the same string every other builder
        // starts from.
        return AppSocket.LOCAL_CONFIG_PATH;
    }

    public static String ApiSupportUrl(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/get-support-url";
    }

    public static String ApiLoginModel(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/get-login-model";
    }

    public static String ApiForgotPasswordEmail(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"user/forgot-password/email";
    }

    public static String ApiVerifyMailOtp(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/verify-mail-otp";
    }

    public static String ApiChangeMailPassword(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/change-mail-password";
    }

    public static String ApiForgotPasswordMobile(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/forgot-password/mobile";
    }

    public static String ApiVerifyMobileOtp(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/verify-mobile-otp";
    }

    public static String ApiChangeMobilePassword(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/change-mobile-password";
    }

    public static String ApiCompanyPing(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/ping";
    }

    public static String LoginApi(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/login";
    }

    public static String LogoutApi(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/logout";
    }

    public static String AppLinkApi(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/app-link-login";
    }

    public static String ApiRemoveDeviceId(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/remove-device-id";
    }

    public static String ApigetOfflienMessages(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/get-offline-messages";
    }

    public static String ApiStoreFcm(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/store-device-id";
    }

    public static String ApiFileUpload(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/upload-attachments";
    }

    public static String ApiSaveFeedBack(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/save-feedback";
    }

    public static String ApiGlobalConstants(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/get-global-constants";
    }

    public static String ApiUserUploadProfilePic(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/update-user-profile-pic";
    }

    public static String ApiDeleteUserProfilePic(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/delete-user-profile-pic";
    }

    public static String ApiChangePassword(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/change-password";
    }

    public static String ApiSelfUserProfile(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/get-self-user-profile";
    }

    public static String ApiNewRegisterCompany(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/new-register-company";
    }

    public static String ApiComapnyAddNewUser(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/add-new-users";
    }

    public static String ApiComapnyAddSuggestedUser(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/save-suggested-users";
    }

    public static String ApiApproveRejectUser(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/approve-suggested-user";
    }

    public static String ApiResendVerificationEmail(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/resend-verification-mail";
    }

    public static String ApiGetSuggestedUsers(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/get-suggested-users";
    }

    public static String ApiGetSuggestedUsersCount(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/get-suggested-users-count";
    }

    public static String ApiSaveSuggestedSignupUser(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/save-suggested-signup-user";
    }

    public static String ApiGetDomains(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API +"company/get-domains";
    }

    public static String ApiGetMoreConversation(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-conversation";
    }

    public static String ApiGetMessageInfo(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-message-info";
    }

    public static String ApiGetGroupData(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-group-data";
    }

    public static String ApiGetMultipleGroupData(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-multiple-group-details";
    }

    public static String ApiGetSocketContacts(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-messenger-contacts";
    }

    public static String ApiGetSocketUpdateContacts(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-updated-messenger-contacts";
    }

    public static String ApiGetMessages(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-messages";
    }

    public static String ApiSearchText(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/search-text";
    }

    public static String ApiSingleConversationSearchText(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-single-search-conversation";
    }

    public static String ApiSearchTextCount(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/search-text-count";
    }

    public static String ApiSingleSearchTextCount(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/single-search-text-count";
    }

    public static String ApiGetPermission(){
        return AppSocket.LOCAL_CONFIG_PATH + API +"/get-permissions";
    }

    public static String ApiNewSocketCreateGroup(){
        return AppSocket.LOCAL_CONFIG_PATH + APP +"/create-group-new";
    }

    public static String ApiSocketUpdateGroup(){
        return AppSocket.LOCAL_CONFIG_PATH + APP +"/update-group-data";
    }

    public static String ApiAddGroupMembers(){
        return AppSocket.LOCAL_CONFIG_PATH + APP +"/add-group-members";
    }

    // filedeck

    public static String ApiFileDeckMetaInfo(){
        // FileDeck metadata and sync routes sit under /api, while the file, upload, archive and
        // zip routes below use /tm-api/filedeck.
        return AppSocket.LOCAL_CONFIG_PATH + API + "/get-filedeck-meta-info";
    }

    public static String ApiGetMydeckSyncData(){
        return AppSocket.LOCAL_CONFIG_PATH + API + "/get-mydeck-sync-data";
    }

    public static String ApiJoinCodeUrl(){
        // TM_API followed by API_JOINT_CODE, which already ends in "?", so the caller appends the
        // query string; the BASE_PATH part inside it is the value BASE_PATH held at class
        // initialization.
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + API_JOINT_CODE;
    }


    public static String ApiMyDeckFilePath(){
        // Left open with a trailing slash so the caller appends the remaining path segment.
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "filedeck/file/";
    }

    public static String ApiMyDeckUploadFile(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "filedeck/upload-file";
    }

    public static String ApiMyDeckFileInIt(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "filedeck/upload-file-init";
    }

    public static String ApiMyDeckArchive(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "filedeck/archive";
    }

    public static String ApiMyDeckZipDownload(){
        // Also ends in a slash, so a caller completes the path before requesting it.
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "filedeck/download/zip/";
    }

    // e2eeprocess

    public static String ApiSavePublickey(){
        // The e2ee key routes mix user/ and messenger/ paths under the same TM_API segment; group
        // keys go to messenger/.
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/e2ee/store-public-key";
    }

    public static String ApiGetPublickey () {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/e2ee/get-public-key";
    }

    public static String ApiGetAllPublicKeys (){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/e2ee/get-public-keys";
    }

    public static String ApiStoreGroupKeys(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/e2ee/set-group-keys";
    }

    public static String ApiAuthenticate(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/authenticate";
    }

    //mfa authentication

    public static String ApiSendEmailPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/mfa-send-email-pin";
    }

    public static String ApiSendSMSPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/mfa-send-sms-pin";
    }

    public static String ApiSaveMFAPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/save-mfa-pin";
    }

    public static String ApiVerifyMFAPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/verify-mfa-pin";
    }

    public static String ApiIsMFASet(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/is-mfa-pin-set";
    }

    public static String ApiGETMFAPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/get-mfa-pin";
    }

    public static String ApiMFARESENDEMAILPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/mfa-resend-email-pin";
    }

    public static String ApiMFARESENDSMSPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/mfa-resend-sms-pin";
    }

    public static String ApiResetMFAPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/reset-mfa-pin";
    }

    public static String ApiChageMFAPin(){
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "user/change-mfa-pin";
    }





    // Limitation Authorization
    public static String ApiGetAuthrozationUnitUsers() {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/get-authorization-unit-users";
    }

    public static String ApiGetRequestUserAuthorization () {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/request-user-authorisation";
    }

    public static String ApiGetReceivedUserRequestAuthorization () {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/get-received-user-request-authorization";
    }

    public static String ApiGetSentUserRequestAutorization () {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/get-sent-user-request-authorization";
    }

    public static String ApiGetUpadateUserRequestAutorization () {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/update-user-request-authorization";
    }

    public static String ApiGetRevokeUserRequestAutorization () {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/revoke-user-request-authorization";
    }

    public static String ApiGetAllUnits () {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/get-all-units";
    }

    public static String ApiIsGlobalUser () {
        return AppSocket.LOCAL_CONFIG_PATH + TM_API + "messenger/is-global-user";
    }

    public static String getGroupChatHistoryDelete() {
        // Group history deletion goes through APP, as does getUserChatHistoryDelete, while
        // getGroupLogs uses API.
        return AppSocket.LOCAL_CONFIG_PATH + APP + "/group-chat-history-delete";
    }

    public static String getGroupLogs() {
        return AppSocket.LOCAL_CONFIG_PATH + API + "/get-group-logs";
    }

    public static String getUserChatHistoryDelete() {
        return AppSocket.LOCAL_CONFIG_PATH + APP + "/clear-chat-history";
    }

    /**
     * Final, yet not a compile-time constant because BASE_PATH is a mutable field. BASE_PATH is
     * declared earlier in the class, so static initialization has already assigned it when this
     * line runs.
     */
    public static final String API_JOINT_CODE = BASE_PATH + "mobile/jointly-code?";
  /**
   * Absolute base for media, independent of the configured server.
   */
  public static String  BASE_IMG_PATH = "https://media-bucket.example/";
  /**
   * Same route as getImagePath but without the server or TM_API part, fixed at initialization.
   */
  public static String  IMAGE_STATIC_PATH = BASE_PATH + "messenger/file-path?file=";
    /**
     * Absolute fixed URL, unlike ApiCompanyPing, which follows LOCAL_CONFIG_PATH.
     */
    public static String API_CHECK_COMPANY_PING_STATIC = "http://chatapp.example/tm-api/company/ping";

    /**
     * The segment placed between LOCAL_CONFIG_PATH and tm-api routes, carrying both slashes. These
     * three segments are read at each method call rather than at initialization, so reassigning
     * one changes every later result built on it.
     */
    public static String  TM_API= "/tm-api/";
    /**
     * No trailing slash, unlike TM_API, so routes appended to API and APP start with "/".
     */
    public static String  API= "/api";
    public static String  APP= "/app";


    public static String  API_LEGAL_POLICY = "https://www.chatapp.example/legal-policy";
    /**
     * Like the other BASE_PATH fields, concatenated once during class initialization.
     */
    public static String  API_FORGOT_PASSWORD = BASE_PATH + "user/forgot-password";

    public static String  API_CHECK_COMPANY_PING = BASE_PATH + "company/ping";
    public static String  API_LOGIN = BASE_PATH + "user/login";
    public static String API_LOGOUT = BASE_PATH + "user/logout";
    public static String APP_LINK = BASE_PATH + "user/app-link-login";
    public static String  API_STORE_FCM = BASE_PATH + "messenger/store-device-id";
    /**
     * Relative route with no prefix at all, not even BASE_PATH.
     */
    public static String  API_FILE_UPLOAD = "messenger/upload-attachments";
    /**
     * Carries the tm-api segment itself, with no leading slash, unlike TM_API.
     */
    public static String  API_FILE_UPLOAD_RETROFILT = "tm-api/messenger/upload-attachments";
    public static String  API_SAVE_FEEDBUCK = BASE_PATH + "messenger/save-feedback";
    public static String  API_GLOBAL_CONSTANT = BASE_PATH + "messenger/get-global-constants";
    public static String  APIPROFILEPICUPDATE = BASE_PATH + "user/update-user-profile-pic";
    public static String  APIPROFILEPICDELETE = BASE_PATH + "user/delete-user-profile-pic";
    public static String  APIPASSWORDCHANGE = BASE_PATH + "user/change-password";
    public static String  API_SELF_USERPROFILE = BASE_PATH + "user/get-self-user-profile";
    public static String  API_NEW_REGISTER_COMPANY = BASE_PATH + "company/new-register-company";
    public static String  API_COMPANY_ADD_NEWUSER = BASE_PATH + "company/add-new-users";
    public static String  API_COMPANY_ADD_SUGGESTEDUSER = BASE_PATH + "company/save-suggested-users";
    public static String  API_APPROVE_REJECT_USER = BASE_PATH + "company/approve-suggested-user";
    public static String  API_RESEND_VERIFICATION_MAIL = BASE_PATH + "company/resend-verification-mail";
    public static String  API_GET_SUGGESTED_USERSLIST = BASE_PATH + "company/get-suggested-users";
    public static String  API_GET_SUGGESTED_USERSLIST_COUNT = BASE_PATH + "company/get-suggested-users-count";
    public static String  API_SAVE_SUGGESTED_SIGNUP_USER = BASE_PATH + "company/save-suggested-signup-user";
    public static String  API_GET_DOMAINS = BASE_PATH + "company/get-domains";
    /**
     * The SOCKET_PATH_NEW fields mirror the API-segment methods, such as ApiGetMoreConversation,
     * but keep the prefix value captured at initialization.
     */
    public static String  API_GET_MORE_CONVERSATION = SOCKET_PATH_NEW + "/get-conversation";
    public static String  API_GET_MESSAGE_INFO = SOCKET_PATH_NEW + "/get-message-info";
    public static String  API_GET_GROUP_DATA = SOCKET_PATH_NEW + "/get-group-data";
    public static String  API_GET_MULTIPLE_GROUP_DATA = SOCKET_PATH_NEW + "/get-multiple-group-details";
    public static String  API_GET_SOCKET_CONTACTS = SOCKET_PATH_NEW + "/get-messenger-contacts";
    public static String  API_GET_SOCKET_UPDATE_CONTACTS = SOCKET_PATH_NEW + "/get-updated-messenger-contacts";
    public static String  API_TM_SUPPORT  ="https://www.chatapp.example/support";
    /**
     * The route matches ApiGetMessages, not a separate sync endpoint.
     */
    public static String  API_SYNC_MESSAGES = SOCKET_PATH_NEW + "/get-messages";
    public static String  API_SEARCH_TEXT = SOCKET_PATH_NEW + "/search-text";
    public static String  API_SINGLE_CONVERSATION_SEARCH_TEXT = SOCKET_PATH_NEW + "/get-single-search-conversation";
    public static String  API_SEARCH_TEXT_COUNT = SOCKET_PATH_NEW + "/search-text-count";
    public static String  API_SINGLE_SEARCH_TEXT_COUNT = SOCKET_PATH_NEW + "/single-search-text-count";
    public static String  API_GET_PERMISSION = SOCKET_PATH_NEW + "/get-permissions";
    public static String  API_ADD_EMPLOYEE = BASE_PATH + "company/add-employee";
    /**
     * Same path as API_GET_DOMAINS above.
     */
    public static String  API_GET_DOMAIN = BASE_PATH + "company/get-domains";
    public static String  API_LOGIN_MODEL = BASE_PATH + "messenger/get-login-model";
    public static String  API_FORGOT_PASSWORD_EMAIL = BASE_PATH + "user/forgot-password/email";
    public static String  API_VERIFY_MAIL_OTP = BASE_PATH + "user/verify-mail-otp";
    public static String  API_CHANGE_MAIL_PASSWORD = BASE_PATH + "user/change-mail-password";
    public static String  API_FORGOT_PASSWORD_MOBILE = BASE_PATH + "user/forgot-password/mobile";
    public static String  API_VERIFY_MOBILE_OTP = BASE_PATH + "user/verify-mobile-otp";
    public static String  API_CHANGE_MOBILE_PASSWORD = BASE_PATH + "user/change-mobile-password";
    //App

    public static String   API_NEW_SOCKET_CREATE_GROUP = SOCKET_PATH_APP + "/create-group-new";
    /**
     * The SOCKET_PATH_APP fields match the APP-segment methods ApiNewSocketCreateGroup and
     * ApiSocketUpdateGroup.
     */
    public static String   API_SOCKET_UPDATE_GROUP = SOCKET_PATH_APP + "/update-group-data";
    /**
     * The route is add-group-members, the same one ApiAddGroupMembers builds.
     */
    public static String   API_NEW_SOCKET_UPDATE_GROUP = SOCKET_PATH_APP + "/add-group-members";

    public static SharedPreferences sharedPreferences;
    public static String  API_GET_OFFLINE_MESSAGES  =BASE_PATH + "messenger/get-offline-messages";
    public static String  API_GET_LAST_MESSAGEID = BASE_PATH + "messenger/get-user-last-message-id";
    /**
     * SOCKET_PATH feeds only this field and the reply and status-update fields below.
     */
    public static String  API_SOCKET_UPLOAD_FILE = SOCKET_PATH + "/upload-messenger-attachment";
    /**
     * A bare route segment with no prefix; the base has to be prepended by whoever uses it.
     */
    public static String  APIGROUPUPDATE= "/update-group-data";
    public static String  API_REMOVE_DEVICE_ID = BASE_PATH + "messenger/remove-device-id";
    public static String  API_SOCKET_REPLY = SOCKET_PATH + "/reply-message";
    public static String  API_USER_STATUS_UPDATE = SOCKET_PATH + "/user_status_update";
    /**
     * A different route from API_NEW_SOCKET_CREATE_GROUP: create-new-group versus
     * create-group-new.
     */
    public static String  API_SOCKET_CREATE_GROUP = SOCKET_PATH_APP + "/create-new-group";
    public static String  API_GET_GROUP_DETAILS = SOCKET_PATH_NEW + "/get-group-details";
    public static String  API_GET_PLAN_DATA = SOCKET_PATH_NEW + "/get-plan-data";
    public static String  API_GET_WORKSPACE = SOCKET_PATH_NEW + "/get-workspaces";
    public static String  API_SEND_MSG = BASE_PATH + "messenger/send-message";
    public static String  API_GET_NEWCONVERSATION = BASE_PATH + "messenger/get-conversation-new";
    public static String  API_GET_CONVERSATION = BASE_PATH + "messenger/get-conversation";
    public static String  API_GET_MSG  =BASE_PATH + "messenger/get-message";
    public static String  API_UPLOAD_FILE_TO_AWS  =BASE_PATH + "messenger/push-files-to-aws";
    public static String  API_GET_CONTACTS  =BASE_PATH + "messenger/get-messenger-contacts";
    public static String  API_GET_HISTORY  =BASE_PATH + "messenger/get-messenger-recent-list";
    /**
     * The messenger sync route under BASE_PATH, distinct from API_SYNC_MESSAGES under
     * SOCKET_PATH_NEW.
     */
    public static String  API_SYNC_MESSAGES_OLD  =BASE_PATH + "messenger/sync-messenger-data";
    public static String  API_MESSAGE_DATA  =SOCKET_PATH_NEW + "/get-message-data";
    public static String  API_SEARCH_TEXT_MESSAGE   = SOCKET_PATH_NEW + "/search-text-messages";
    public static String  API_NEW_COMPANY_SIGNUP = BASE_PATH + "company/register-company";
    public static String  API_NEW_COMPANY_OTP_VERIFY  =BASE_PATH + "company/verify-otp";
    public static String  API_NEW_COMPANY_DATA = BASE_PATH + "company/get-company-data";
    public static String  API_GET_ACCOUNT_VERIFY = BASE_PATH + "company/is-account-verified";
    /**
     * Same route as ApiSupportUrl but fixed at initialization; API_TM_SUPPORT is a separate
     * absolute URL.
     */
    public static String  SUPPORT_URL = BASE_PATH + "messenger/get-support-url";
}
