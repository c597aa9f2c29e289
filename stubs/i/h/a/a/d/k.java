/*
 * Stand-in for the obfuscated helper's string-POST builder: url a(String), request id a(int),
 * body b(String), media type a(MediaType); a() builds the call.
 */
package i.h.a.a.d;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class k {

    private String url;
    private int id;
    private String content;
    private MediaType mediaType = MediaType.parse("text/plain;charset=utf-8");

    public k a(String url) {
        this.url = url;
        return this;
    }

    public k a(int id) {
        this.id = id;
        return this;
    }

    public k b(String content) {
        this.content = content;
        return this;
    }

    public k a(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /** Builds the request; a malformed url throws here, before anything is sent. */
    public i.h.a.a.f.h a() {
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(mediaType, content == null ? "" : content)).build();
        return new i.h.a.a.f.h(request, id);
    }
}
