/*
 * Builds a multipart/form-data body by hand for Volley. getBody writes one text part per entry of
 * getParams(), then one file part per entry of getByteData(), each opened by a boundary line, and
 * ends with the boundary followed by two dashes. Subclasses override those two methods to supply
 * content, and either may return null to send no parts of that kind. The response is kept as the
 * raw NetworkResponse and handed to the listener unchanged.
 */
package ec.unomas.app.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data request: the fields of getParams() and the files of getByteData(). The
 * listener gets the raw response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    /**
     * Set once per request from the clock; the same value must appear in the content type and in
     * every part separator, and the multipart format requires that it not occur inside any value
     * or file.
     */
    private final String boundary = "unomas-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /** The files to send, by field name. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // With no override, the request sends only the fields from getParams.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // For key "name" and value "Ana" this writes: --boundary, CRLF, the
                    // Content-Disposition line, CRLF, a blank line, Ana, CRLF.
                    write(body, "--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                            + LINE_END + entry.getValue() + LINE_END);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    write(body, "--" + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.getFileName() + "\"" + LINE_END
                            + "Content-Type: " + part.getType() + LINE_END + LINE_END);
                    // File bytes go in raw, not encoded, right after the blank line that ends the
                    // part's headers.
                    body.write(part.getContent());
                    write(body, LINE_END);
                }
            }
            // The closing delimiter adds "--" after the boundary; a parser reads the body as
            // unfinished without it.
            write(body, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream declares IOException, and getBody may only throw
            // AuthFailureError, so the failure is rewrapped.
            throw new AuthFailureError("No se pudo armar el envío", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Cache entries are derived from the response's own headers, so Volley caches it only as
        // far as those headers allow.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /** A file to send: its name, its bytes and its MIME type (from the name). */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
            // Guessed from the extension, e.g. "foto.jpg" gives image/jpeg; a name with no known
            // extension falls back to application/octet-stream.
            String guessed = URLConnection.guessContentTypeFromName(fileName);
            this.type = guessed == null ? "application/octet-stream" : guessed;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
