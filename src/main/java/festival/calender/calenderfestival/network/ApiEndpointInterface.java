/*
 * Retrofit declarations for the two server calls: one fetches all app data for a package id, and
 * one fetches raw bytes from any absolute URL.
 */
package festival.calender.calenderfestival.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

import festival.calender.calenderfestival.model.AppData;

import okhttp3.ResponseBody;

public interface ApiEndpointInterface {

    @GET("api/calenders/v1/get-all-data")
    public Call<AppData> getAppData(@Query("package_id") String package_id);


    @GET
    Call<ResponseBody> downloadImage(@Url String fileUrl);
}
