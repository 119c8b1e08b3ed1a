package com.torviro.troopim.apiHelper;

import com.torviro.troopim.socket.AppSocket;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit base of the upload and search services. The client points at the configured server
 * (AppSocket.LOCAL_CONFIG_PATH), and is rebuilt when that setting changes.
 */
public class ApiClient {

    private static Retrofit retrofit;

    public static synchronized Retrofit getClient() {
        String baseUrl = AppSocket.LOCAL_CONFIG_PATH.endsWith("/") ? AppSocket.LOCAL_CONFIG_PATH : AppSocket.LOCAL_CONFIG_PATH + "/";
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
