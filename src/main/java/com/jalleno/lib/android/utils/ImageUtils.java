/*
 * Sets up the Universal Image Loader singleton once and hands out the loader and two sets of
 * display options, one caching on disc and in memory, the other in memory only.
 * getDisplayImageOptions chooses the disc set only when the app images directory is writable.
 * Cache file names are MD5 hashes of the image URI, and removeImageFile rebuilds that name to
 * delete a cached image. Any getter that finds its field null runs setUniversalImageLoader, which
 * fills all three static fields together.
 */
package com.jalleno.lib.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;

public class ImageUtils {

    private static ImageLoader imageLoader;

    private static DisplayImageOptions displayImageOptionsInMemory;
    private static DisplayImageOptions displayImageOptionsOnDisc;

    private static final int IMAGE_FADE_MILLIS = 500;
    private static final int IMAGE_CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int IMAGE_READ_TIMEOUT_MILLIS = 20000;

    public static DisplayImageOptions getDisplayImageOptions(Context context) {
        // Checked on every call, so the options returned change if the directory becomes writable
        // or stops being writable.
        boolean isReadWriteExternalStorageAvailable = new File(Utils.getAppImagesDir(context)).canWrite();

        if (isReadWriteExternalStorageAvailable) {
                if (displayImageOptionsOnDisc == null) {
                    // Both branches run the same setup, which builds both option sets and the
                    // loader at once.
                    setUniversalImageLoader(context);
                }

                return displayImageOptionsOnDisc;
        } else {
            if(displayImageOptionsInMemory == null){
                setUniversalImageLoader(context);
            }

            return displayImageOptionsInMemory;
        }
    }

    private static void setUniversalImageLoader(Context context) {

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        File cacheDir = new File(Utils.getAppImagesDir(context));
        // The unlimited disc cache never evicts files, and hashing the URI with MD5 gives a
        // predictable file name for each image.
        builder.discCache(new UnlimitedDiscCache(cacheDir, new FileNameGenerator() {
            @Override
            public String generate(String imageUri) {
                return Utils.getMD5FromString(imageUri);
            }
        }));

        // Keeps only one decoded size of each image in the memory cache.
        builder.denyCacheImageMultipleSizesInMemory();

        builder.imageDownloader(new MyImageDownloader(context, IMAGE_CONNECT_TIMEOUT_MILLIS, IMAGE_READ_TIMEOUT_MILLIS));
        // FIFO runs load tasks in the order they were requested.
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);

        ImageLoaderConfiguration config = builder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // Display image options apply to all image loading-related tasks implemented by ImageLoader (loadImage(...), displayImage(...)).

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();

        // forces the view to be reset when loading other images
        optionsBuilder.resetViewBeforeLoading(true);

        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisc(true);

        // Decodes with subsampling by powers of two, for example 1/2 or 1/4, to come close to the
        // target view size.
        optionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);

        optionsBuilder.displayer(new FadeInBitmapDisplayer(IMAGE_FADE_MILLIS));

        displayImageOptionsOnDisc = optionsBuilder.build();

        // Cloning keeps every other option and turns off only disc caching.
        DisplayImageOptions.Builder optionsBuilderInMemory = new DisplayImageOptions.Builder().cloneFrom(displayImageOptionsOnDisc);
        optionsBuilderInMemory.cacheOnDisc(false);
        displayImageOptionsInMemory = optionsBuilderInMemory.build();
    }

    public static ImageLoader getImageLoader(Context context) {

        if (imageLoader == null) {
            setUniversalImageLoader(context);
        }

        return imageLoader;
    }


    public static void removeImageFile(Context context, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                // The path must match the naming used by the FileNameGenerator above; if no such
                // file exists, delete returns false and the result is ignored.
                File imageFile = new File(Utils.getAppImagesDir(context) + File.separator + Utils.getMD5FromString(imageUrl));
                imageFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
