// Stand-in for GifDrawable of android-gif-drawable (pl.droidsonroids.gif), whose native library
// can't load on a JVM, so it isn't available here. It shows the GIF resource's image (its first
// frame, as decoded by android.graphics.BitmapFactory) without animating it.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    /** Decodes the drawable resource resId; throws IOException when it can't be decoded. */
    public GifDrawable(Resources res, int resId) throws IOException {
        super(res, decode(res, resId));
    }

    private static Bitmap decode(Resources res, int resId) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(res, resId);
        } catch (Resources.NotFoundException e) {
            throw new IOException("No drawable resource " + resId, e);
        }
        if (bitmap == null) {
            throw new IOException("Can't decode drawable resource " + resId);
        }
        return bitmap;
    }
}
