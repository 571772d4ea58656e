/*
 * Builds one shared Retrofit instance that converts JSON responses with Gson. Its OkHttp client
 * adds an Authorization header to every request. The instance is created on the first getClient
 * call and reused afterwards.
 */
package festival.calender.calenderfestival.network;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import festival.calender.calenderfestival.AppApplication;
import festival.calender.calenderfestival.util.SupportUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class RetrofitServiceGenerator {


    /**
     * The API address: the system property api.base.url where it is set, else the API server.
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://calendar-api.example/");
    private static Retrofit retrofit;

    private static HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);

    /**
     * Copies each outgoing request with the value from SupportUtil.getSecurityCode, keeping the
     * method and body; header() replaces any existing Authorization value rather than adding a
     * second one.
     */
    private static Interceptor interceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            Request request = original.newBuilder()
                    .header("Authorization", SupportUtil.getSecurityCode(AppApplication.getInstance()))
                    .method(original.method(), original.body())
                    .build();
            return chain.proceed(request);
        }
    };

    public static Retrofit getClient(Context context) {
        // Relative paths such as api/calenders/v1/get-all-data resolve under BASE_URL, which
        // Retrofit requires to end with a slash; later calls return the first instance unchanged.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder().baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getHttpClient().build())
                    .build();
        }
        return retrofit;
    }

    private static OkHttpClient.Builder getHttpClient() {

       return new OkHttpClient.Builder()
                .addInterceptor(interceptor);
    }

}
