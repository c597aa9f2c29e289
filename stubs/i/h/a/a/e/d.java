/*
 * Stand-in for the obfuscated helper's string callback. Called on the main thread:
 * a(Request, id) before the request, a(progress, total, id) while the body is sent,
 * a(String, id) with the response body or a(Call, Exception, id) on failure, then a(id) after.
 */
package i.h.a.a.e;

import okhttp3.Call;
import okhttp3.Request;

public abstract class d {

    public void a(Request request, int id) {
    }

    public void a(int id) {
    }

    public void a(float progress, long total, int id) {
    }

    public abstract void a(String response, int id);

    public abstract void a(Call call, Exception e, int id);
}
