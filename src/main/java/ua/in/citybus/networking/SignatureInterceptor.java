package ua.in.citybus.networking;

import java.io.IOException;

import p8.b0_2;
import p8.t_2;
import p8.z_2;

import app.core.CityBusUtils;

public class SignatureInterceptor implements t_2
{
    @Override
    public b0_2 a(t_2.a_2 chain) throws IOException
    {
        z_2 request = chain.e();

        String timestamp = String.valueOf(CityBusUtils.parseServerTime(request.h().z()));
        // Hash covers the request URL, "&", and the exact timestamp string sent in the Timestamp
        // header, so both must come from one value.
        z_2 newRequest = request.g()
                .c("App", "kharkiv")
                .c("Timestamp", timestamp)
                .c("Hash", CityBusUtils.sha512Hex(request.h().z() + "&" + timestamp))
                .e(request.f(), request.a())
                .b();

        return chain.c(newRequest);
    }
}
