/*
 * Declares a Retrofit multipart POST to the attachment upload endpoint and builds its
 * implementation from the client returned by the inherited getClient. Each call sends the two
 * lists of parts and yields a FileuploadResponce.
 */
package com.torviro.troopim.apiHelper;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class FileUploadService extends ApiClient {
    public interface ApiInterface{
        @Multipart
        @POST("tm-api/messenger/upload-attachments")
        Call<FileuploadResponce> getUploadFileListNames(@Part List<MultipartBody.Part> file_names,
                                                        @Part List<MultipartBody.Part> file_type);
    }
    public static ApiInterface getApiService() {
        return getClient().create(ApiInterface.class);
    }
}
