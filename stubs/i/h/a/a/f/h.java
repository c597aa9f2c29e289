/*
 * Stand-in for the obfuscated helper's built call: b(callback) runs the request on OkHttp's
 * threads and reports to the callback on the main thread (before, progress, response or error,
 * after), as the app's callbacks expect: they touch views.
 */
package i.h.a.a.f;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import i.h.a.a.b;
import i.h.a.a.e.d;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class h {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Request request;
    private final int id;

    public h(Request request, int id) {
        this.request = request;
        this.id = id;
    }

    public void b(final d callback) {
        callback.a(request, id);
        Request sent = request.newBuilder().post(counting(request.body(), callback)).build();
        b.client().newCall(sent).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.a(call, e, id);
                        callback.a(id);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                String text = null;
                IOException failure = null;
                try {
                    // A non-2xx response is still read in full, then reported through the error
                    // method with its code instead of the string method.
                    text = response.body().string();
                    if (!response.isSuccessful()) {
                        failure = new IOException("request failed, response's code is : " + response.code());
                    }
                } catch (IOException e) {
                    failure = e;
                } finally {
                    response.close();
                }
                final String body = text;
                final IOException error = failure;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            callback.a(call, error, id);
                        } else {
                            callback.a(body, id);
                        }
                        // The after method a(id) runs once per request, following either the
                        // string method or the error method.
                        callback.a(id);
                    }
                });
            }
        });
    }

    /** The same body, reporting the bytes written so far to the callback's progress method. */
    private RequestBody counting(final RequestBody body, final d callback) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        // An unknown length gives contentLength -1, so progress reads 1; with a
                        // known total of 2048, a first 512-byte write gives 0.25.
                        final float progress = total > 0 ? written * 1f / total : 1f;
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.a(progress, total, id);
                            }
                        });
                    }
                });
                body.writeTo(counted);
                counted.flush();
            }
        };
    }
}
