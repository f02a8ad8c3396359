package github.ankushsachdeva.emojicon;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talvavia.fun.R;

public class ImageLoaderUtil {

    private static DisplayImageOptions.Builder thumbnailOptionBuilder;

    static {
        thumbnailOptionBuilder = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.transparent)
                .showImageOnLoading(R.drawable.transparent)
                .showImageForEmptyUri(R.drawable.transparent)
                .showImageOnFail(R.drawable.transparent)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory();
    }

    /**
     * ImageLoader needs to be configured before loadImage runs.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();

    public static void loadImage(int resId, ImageView imgEmoji) {
        String uri = "drawable://" + resId;
        // Each call builds fresh options from the shared builder.
        imageLoader.displayImage(uri, imgEmoji, thumbnailOptionBuilder.build());
    }

}
