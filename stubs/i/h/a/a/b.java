/*
 * Stand-in for the obfuscated OkHttp helper library the app was built with (not served by any
 * registry). Only the members the app calls, handed on to OkHttp: j() starts a POST of a string
 * body, h() a multipart POST; a() builds the call and b(callback) runs it asynchronously, with the
 * callback's methods called on the main thread.
 */
package i.h.a.a;

import i.h.a.a.d.g_2;
import i.h.a.a.d.k;

import okhttp3.OkHttpClient;

public class b {

    private static OkHttpClient client;

    /** The one client, created on first use (so it reads the proxy and trust settings then). */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** POST of a string body with a media type. */
    public static k j() {
        return new k();
    }

    /** Multipart POST with file parts and form fields. */
    public static g_2 h() {
        return new g_2();
    }
}
