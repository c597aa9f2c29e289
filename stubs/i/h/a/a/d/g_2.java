/*
 * Stand-in for the obfuscated helper's multipart-POST builder: file part a(name, filename, file),
 * url a(String), form fields a(Map) and a(key, value), request id a(int); a() builds the call.
 */
package i.h.a.a.d;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class g_2 {

    private String url;
    private int id;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<Object[]> files = new ArrayList<>();

    public g_2 a(String name, String filename, File file) {
        files.add(new Object[]{name, filename, file});
        return this;
    }

    public g_2 a(String url) {
        this.url = url;
        return this;
    }

    public g_2 a(int id) {
        this.id = id;
        return this;
    }

    public g_2 a(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public g_2 a(String key, String value) {
        params.put(key, value);
        return this;
    }

    public i.h.a.a.f.h a() {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.addFormDataPart(param.getKey(), param.getValue());
        }
        for (Object[] part : files) {
            // OkHttp's MultipartBody.Builder.build() throws when no part was added, so this empty
            // field keeps a builder with no params and no files from failing.
            body.addFormDataPart((String) part[0], (String) part[1],
                    RequestBody.create(MediaType.parse("application/octet-stream"), (File) part[2]));
        }
        if (params.isEmpty() && files.isEmpty()) {
            body.addFormDataPart("", "");
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        return new i.h.a.a.f.h(request, id);
    }
}
