/*
 * Uploads one file as a multipart form POST, streaming its bytes from a content Uri instead of
 * sending a payload string. It reuses the base command's URL building, headers and response
 * handling, and replaces only the request body and the client timeouts. The file is opened only
 * when OkHttp writes the body, so the Uri must still be readable when the request actually runs.
 */
package fi.solrato.mobiili.android.network;

import android.net.Uri;

import api.HttpMethod;

import fi.solrato.mobiili.android.main.PoTeApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

public abstract class UploadCommand extends BaseNetworkCommand {
    private Uri fileUri;
    private Long fileSize;
    private String fileName;
    private String mimeType;

    protected UploadCommand(ResponseParserInterface parser, String fileName, String mimeType, Uri fileUri, Long fileSize) {
        super(HttpMethod.POST, parser);
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.fileUri = fileUri;
        this.fileSize = fileSize;
        // With responseType null, applyHeaders sends no Accept header unless an explicit
        // acceptType has been set.
        this.responseType = null;
    }

    /**
     * Create a request body of streaming upload
     *
     * @param mimeType File MIME type
     * @param fileUri  Source file
     * @param fileSize Length of the file or null if unknown
     */
    private RequestBody createUploadBody(final MediaType mimeType, final Uri fileUri, final Long fileSize) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mimeType;
            }

            @Override
            public long contentLength() {
                // A length of -1 tells OkHttp the size is unknown. For example, a fileSize of 2048
                // declares 2048 bytes, while null leaves the length unstated.
                return fileSize == null ? -1 : fileSize;
            }

            @Override
            public void writeTo(BufferedSink out) throws IOException {
                InputStream inputStream = null;
                try {
                    inputStream = PoTeApp.getAppContext().getContentResolver().openInputStream(fileUri);
                    if (inputStream != null) {
                        // A null stream uploads an empty part. Other exceptions fail the upload as
                        // IO errors.
                        out.writeAll(Okio.buffer(Okio.source(inputStream)));
                        out.flush();
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                } finally {
                    // The stream is closed whether or not the copy succeeded, and any error from
                    // closing is ignored.
                    if (inputStream != null) {
                        okhttp3.internal.Util.closeQuietly(inputStream);
                    }
                }
            }
        };
    }

    @Override
    public void setClient(OkHttpClient httpClient) {
        // This ignores timeoutSeconds from the base class. Every upload gets a 3-minute write
        // timeout and a 210-second read timeout on a copy of the shared client.
        this.client = httpClient.newBuilder()
                .writeTimeout(3, TimeUnit.MINUTES)
                .readTimeout(210, TimeUnit.SECONDS)
                .build();
    }

    @Override
    protected void applyMethod(Request.Builder builder) {
        // The base class's contentType and body are not used here. The single part is named
        // "image", and its content type comes from parsing mimeType.
        builder.post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addPart(Headers.of(
                        "Content-Disposition",
                        "form-data; name=\"image\"; filename=\"" + fileName + "\"",
                        "Content-Transfer-Encoding",
                        "binary"
                ), createUploadBody(MediaType.parse(mimeType), fileUri, fileSize))
                .build()
        );
    }

    @Override
    public String toString() {
        return "UPLOAD [" + url + "|" + fileName + "]";
    }
}
