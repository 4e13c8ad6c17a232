/*
 * Base for artist fetchers that resolve an image URL and download it with ApiClient's shared
 * OkHttp client. A subclass supplies getUrl and may set artistCall along the way. fetchStream runs
 * a blocking request and wraps the body in a ContentLengthInputStream. The HTTP call and response
 * stay in fields so cleanup can close the response and cancel can abort both requests.
 */
package music.acsllc.musicplayer.glide.fetcher.artist;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.io.InputStream;

import music.acsllc.musicplayer.http.ApiClient;

abstract class HttpFetcher extends RemoteFetcher {
    retrofit2.Call artistCall;
    private Call httpCall;
    private Response response;

    HttpFetcher(ArtistSource source) {
        super(source);
    }

    abstract String getUrl() throws IOException;

    @Override
    protected InputStream fetchStream() throws IOException {
        try {
            // A null or empty URL skips the download and returns the stream field, which stays
            // null unless set earlier.
            if (!TextUtils.isEmpty(getUrl())) {
                Request request = new Request.Builder().url(getUrl()).build();
                httpCall = ApiClient.getInstance().client.newCall(request);
                response = httpCall.execute();
                // Non-successful responses are closed at once and leave the stream unset.
                if (response.isSuccessful()) {
                    long contentLength = response.body().contentLength();
                    stream = com.bumptech.glide.util.ContentLengthInputStream.obtain(response.body().byteStream(), contentLength);
                } else {
                    response.close();
                }
            }
        } catch (IOException e) {
            // IOExceptions from getUrl or the request are logged and swallowed, so callers see a
            // null stream rather than an exception.
            Log.e(getFetcherName(), "getStream() failed: " + e.toString());
        }
        return stream;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Closing the response also releases the body that the returned stream reads from.
        if (response != null) {
            response.close();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // artistCall is set by a subclass's getUrl, so cancelling reaches the metadata request as
        // well as the image download.
        if (artistCall != null) {
            artistCall.cancel();
        }
        if (httpCall != null) {
            httpCall.cancel();
        }
    }
}
