// Stand-in for the phone's GPU as GPUImage uses it, which Robolectric (no OpenGL ES) does not have:
// a Robolectric shadow that the tests register.
package stubdevices;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

/**
 * The phone's GPU as GPUImage uses it, which Robolectric (no OpenGL ES) does not have: it runs the
 * fragment shader of the filter it was given on the CPU, pixel by pixel, and gives back a new
 * picture of the source's size. Lookup (the table sampled at the nearest texel) and grayscale as
 * GPUImage's shaders compute them; any other filter passes the picture through. Test classes that
 * use it run with @Config(shadows = GpuDevice.class, instrumentedPackages =
 * "jp.co.cyberagent.android.gpuimage").
 */
@Implements(GPUImage.class)
public class GpuDevice {

    private GPUImageFilter filter;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] px = new int[w * h];
        source.getPixels(px, 0, w, 0, 0, w, h);
        Bitmap table = filter instanceof GPUImageLookupFilter ? ((GPUImageLookupFilter) filter).getBitmap() : null;
        int[] lut = null;
        if (table != null) {
            lut = new int[table.getWidth() * table.getHeight()];
            table.getPixels(lut, 0, table.getWidth(), 0, 0, table.getWidth(), table.getHeight());
        }
        for (int i = 0; i < px.length; i++) {
            float[] c = {(px[i] >> 16 & 0xff) / 255f, (px[i] >> 8 & 0xff) / 255f, (px[i] & 0xff) / 255f};
            if (filter instanceof GPUImageGrayscaleFilter) {
                c[0] = c[1] = c[2] = c[0] * 0.2125f + c[1] * 0.7154f + c[2] * 0.0721f;
            } else if (lut != null) {
                float blue = c[2] * 63f;
                int t1 = texel(table, lut, (int) Math.floor(blue), c[0], c[1]);
                int t2 = texel(table, lut, (int) Math.ceil(blue), c[0], c[1]);
                float f = blue - (float) Math.floor(blue);
                for (int k = 0; k < 3; k++) {
                    int shift = 16 - 8 * k;
                    c[k] = ((t1 >> shift & 0xff) * (1 - f) + (t2 >> shift & 0xff) * f) / 255f;
                }
            }
            px[i] = px[i] & 0xff000000 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** The table's colour for blue cell (0-63, eight to a row) at red, green. */
    private static int texel(Bitmap table, int[] lut, int cell, float r, float g) {
        float x = cell % 8 * 0.125f + 0.5f / 512 + (0.125f - 1f / 512) * r;
        float y = cell / 8 * 0.125f + 0.5f / 512 + (0.125f - 1f / 512) * g;
        int tx = Math.min((int) (x * table.getWidth()), table.getWidth() - 1);
        int ty = Math.min((int) (y * table.getHeight()), table.getHeight() - 1);
        return lut[ty * table.getWidth() + tx];
    }
}
