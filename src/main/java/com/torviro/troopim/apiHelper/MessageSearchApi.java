/*
 * Declares a form-encoded Retrofit POST for text search of messages and the Gson model of its
 * reply. getApiService builds the interface through the inherited getClient, and the reply maps a
 * success flag and a data list of SearchMessageData.
 */
package com.torviro.troopim.apiHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.torviro.troopim.model.SearchMessageData;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class MessageSearchApi extends ApiClient {
    public interface ApiInterface{
        /**
         * Sends the user id, token, search text and a date range as form fields; Retrofit omits
         * any field whose value is null.
         */
        @FormUrlEncoded
        @POST("api/search-text")
        Call<MessageApiResponce> getMessages(@Field("user_id") String user_id,
                                             @Field("token") String token,
                                             @Field("search_text") String search_text,
                                             @Field("custom_from_date") String custom_from_date,
                                             @Field("custom_to_date") String custom_to_date);
    }
    public static ApiInterface getApiService() {
        return getClient().create(ApiInterface.class);
    }

    /**
     * Gson fills success and data from the JSON keys named in the SerializedName annotations.
     */
    public class MessageApiResponce {
        @SerializedName("success")
        @Expose
        private Boolean success;
        @SerializedName("data")
        @Expose
        private List<SearchMessageData> data = new ArrayList<>();

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public List<SearchMessageData> getData() {
            return data;
        }

        public void setData(List<SearchMessageData> data) {
            this.data = data;
        }
    }
}
