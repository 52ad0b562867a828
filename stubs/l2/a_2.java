// Stand-in for the OkHttp-based HTTP service handed to the update library (neither can be had
// here): sends a check's parameters to its url as a form body (POST) and returns the answer's
// body; an HTTP error or no connection is an IOException.
package l2;

import java.io.IOException;
import java.util.Map;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class a_2 {
    private final OkHttpClient client = new OkHttpClient();

    public String post(String url, Map<String, String> params) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> p : params.entrySet()) form.add(p.getKey(), p.getValue());
        return send(new Request.Builder().url(url).post(form.build()).build());
    }

    private String send(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            return response.body().string();
        }
    }
}
