/*
 * Artist-image fetcher that executes the source's artist-info call, downloads the image URL it
 * returns, and shrinks images whose longest side is at least 2048 pixels. The size check decodes
 * only the bounds from a marked stream and then resets it. A power-of-two sample size then brings
 * the longest side toward 1024 pixels.
 */
package music.acsllc.musicplayer.glide.fetcher.artist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import music.acsllc.musicplayer.http.lastfmapi.models.ArtistInfo;

public class LastFmFetcher extends HttpFetcher {
    public LastFmFetcher(ArtistSource source) {
        super(source);
    }

    @Override
    String getUrl() throws IOException {
        // A null call means no lookup is possible, and HttpFetcher then skips the download.
        artistCall = source.getArtistInfo();
        if (artistCall == null)
            return null;
        // Runs the artist-info request synchronously; its image URL becomes the download target.
        return ((ArtistInfo)artistCall.execute().body()).getImageUrl();
    }

    /** Downsamples the image and re-encodes it as JPEG when it is larger than the maximum size. */
    @Override
    protected InputStream fetchStream() throws IOException {
        InputStream stream = super.fetchStream();
        if (stream == null) {
            return null;
        }
        int MAX_SIZE = 1024;
        // mark and reset need a stream that supports marking, so any other stream is wrapped in a
        // BufferedInputStream.
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        // Up to 102,400 bytes may be read before reset. If the bounds decode reads further, the
        // mark is invalidated and reset throws IOException.
        stream.mark(MAX_SIZE * 100);  // big buffer
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        stream.reset();
        int longest = Math.max(options.outWidth, options.outHeight);
        // Example: longest 3000 gives 3000/1024 = 2, so the sample size is 2 (about 1500 px).
        // Longest 5000 gives 4 (1250 px). Anything under 2048 gives 0 or 1, so the sample size is
        // 1. A failed bounds decode leaves outWidth at -1, and also yields 1.
        options.inSampleSize = Math.max(1, Integer.highestOneBit(longest / MAX_SIZE));
        if (options.inSampleSize == 1) {
            // Sample size 1 returns the buffered download unchanged, without re-encoding.
            return stream;
        }
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeStream(stream, null, options);
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        // Always re-encodes as JPEG at quality 80, whatever the source format. The bitmap is
        // recycled once its bytes are copied.
        image.compress(Bitmap.CompressFormat.JPEG, 80, byteOutStream);
        image.recycle();
        return new ByteArrayInputStream(byteOutStream.toByteArray());
    }

    @Override
    protected String getFetcherName() {
        return LastFmFetcher.class.getSimpleName();
    }
}
