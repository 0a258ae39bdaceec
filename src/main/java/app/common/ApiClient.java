package app.common;

import t.f0;
import t.h0;
import t.k0;

public class ApiClient {

    public static f0 httpClient = new f0(new f0.a());

    public static String get(final String url) {
        final h0 request = new h0.a().g(url).a();
        return ((t.q0.g.e_2) httpClient.a(request)).f().h.f();
    }

    public static String post(final k0 body, final String url) {
        final h0 request = new h0.a().g(url).d("POST", body).a();
        return ((t.q0.g.e_2) httpClient.a(request)).f().h.f();
    }
}
