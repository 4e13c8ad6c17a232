package music.acsllc.musicplayer.glide.fetcher.artist;

import android.text.TextUtils;
import android.util.Log;

import c.aa;
import c.ac;
import c.e_2;

import java.io.IOException;
import java.io.InputStream;

import music.acsllc.musicplayer.http.ApiClient;

/**
 * Downloads the image at getUrl(). Both calls are kept in fields so c() can reach them while a
 * fetch is in progress.
 */
abstract class HttpFetcher extends RemoteFetcher {
    e.b_2 artistCall;
    private e_2 httpCall;
    private ac response;

    HttpFetcher(ArtistSource source) {
        super(source);
    }

    abstract String getUrl() throws IOException;

    @Override
    protected InputStream fetchStream() throws IOException {
        try {
            // With an empty or null URL no request is made, and the stream field is returned as it
            // stands.
            if (!TextUtils.isEmpty(getUrl())) {
                aa request = new aa.a_2().a(getUrl()).a();
                httpCall = ApiClient.getInstance().client.a(request);
                response = httpCall.a();
                // On a non-success response, the response is closed and no stream is set.
                if (response.d()) {
                    long contentLength = response.h().b();
                    stream = com.b.a.j.b_2.a(response.h().d(), contentLength);
                } else {
                    response.close();
                }
            }
        } catch (IOException e) {
            // IOExceptions are logged and not rethrown, so callers see the current stream field
            // instead, possibly null.
            Log.e(getFetcherName(), "getStream() failed: " + e.toString());
        }
        return stream;
    }

    @Override
    public void a() {
        super.a();
        // Runs after super.a(), so the body stream is closed before its response.
        if (response != null) {
            response.close();
        }
    }

    @Override
    public void c() {
        super.c();
        if (artistCall != null) {
            artistCall.b();
        }
        if (httpCall != null) {
            httpCall.b();
        }
    }
}
