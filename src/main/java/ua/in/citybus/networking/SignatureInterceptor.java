/*
 * Adds signing headers to each outgoing request: the app name, a timestamp from the server-time
 * helper, and a SHA-512 hex hash of the URL joined to that timestamp with "&". DatabaseUpdater
 * extends it to report download progress.
 */
package ua.in.citybus.networking;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.Request;

import app.core.CityBusUtils;

public class SignatureInterceptor implements Interceptor
{
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException
    {
        Request request = chain.request();

        String timestamp = String.valueOf(CityBusUtils.signedServerTime(request.url().toString()));
        Request newRequest = request.newBuilder()
                .header("App", "kharkiv")
                .header("Timestamp", timestamp)
                .header("Hash", CityBusUtils.sha512Hex(request.url().toString() + "&" + timestamp))
                .method(request.method(), request.body())
                .build();

        return chain.proceed(newRequest);
    }
}
