// Stand-in for the live-class SDK's HTTP call: posts form fields with HttpURLConnection on a
// background thread.
package com.bokecc.sskt.base.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class EasyCall {
    private final String url;
    private final Map<String, String> fields;

    public EasyCall(String url, Map<String, String> fields) {
        this.url = url;
        this.fields = fields;
    }

    /**
     * Sends the request; a null callback drops the answer.
     */
    public void enqueue(final EasyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EasyResponse response;
                try {
                    response = new EasyResponse(post());
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(EasyCall.this, e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onResponse(EasyCall.this, response);
                }
            }
        }).start();
    }

    private String post() throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
