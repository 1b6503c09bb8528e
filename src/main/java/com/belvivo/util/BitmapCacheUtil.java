/*
 * Turns an image file into a bitmap of a requested width and height, and keeps the results in a
 * static cache capped by entry count. getResizeBitmapCache looks up the cache first. On a miss it
 * calls getResizeBitmap, which checks that the file decodes and then picks a square, landscape or
 * portrait routine. The landscape and portrait routines decode a subsampled copy and draw its
 * centred part onto a transparent canvas, cropping the side that overflows or padding the side
 * that falls short. The map and the key list are shared state, and the key list's order decides
 * eviction.
 */
package com.belvivo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BitmapCacheUtil {

    /**
     * Eviction starts only when the map holds more than this many bitmaps.
     */
    private static int mBitmapCacheSize = 50;
    /**
     * Keys ordered oldest first. Eviction takes from the front, so this list must hold the same
     * keys as the map.
     */
    private static ArrayList<String> mBitmapCacheKeyList = new ArrayList<String>();
    private static HashMap<String, Bitmap> mBitmapCacheMap = new HashMap<String, Bitmap>();

    public static Bitmap getResizeBitmapCache(String photoPath, int width, int height) {
        if (photoPath == null || photoPath.equals("") || !new File(photoPath).isFile()) return null;

        Bitmap result = null;

        // For example, "/a.jpg" at 100 by 50 gives "/a.jpg_100_50", so each size of one file is
        // cached separately.
        String key = photoPath + "_" + width + "_" + height;
        if (mBitmapCacheMap.containsKey(key)) result = mBitmapCacheMap.get(key);

        if (result == null) {
            result = getResizeBitmap(photoPath, width, height);
            if (result != null) {
                mBitmapCacheMap.put(key, result);
                // Removing before adding moves the key to the end. A cache hit skips this, so the
                // order reflects when bitmaps were stored, not when they were last used.
                mBitmapCacheKeyList.remove(key);
                mBitmapCacheKeyList.add(key);
            }
        }
        // A failed decode leaves no key behind for this size.
        if (result == null) {
            mBitmapCacheKeyList.remove(key);
            if (mBitmapCacheMap.containsKey(key)) mBitmapCacheMap.remove(key);
        }
        // Evict the oldest entries, rebuilding the key order if it got out of sync with the map
        while (mBitmapCacheMap.size() > mBitmapCacheSize) {
            // The rebuild copies keys in HashMap order, then moves the current key to the end so
            // it is not evicted first.
            if (mBitmapCacheMap.size() != mBitmapCacheKeyList.size()) {
                mBitmapCacheKeyList.clear();
                mBitmapCacheKeyList.addAll(mBitmapCacheMap.keySet());
                if (mBitmapCacheKeyList.remove(key)) mBitmapCacheKeyList.add(key);
            }
            // The front entry is the oldest stored, or the first in map order after a rebuild.
            String k = mBitmapCacheKeyList.remove(0);
            if (mBitmapCacheMap.containsKey(k)) mBitmapCacheMap.remove(k);
        }

        return result;
    }

    private static Bitmap getResizeBitmap(String photoPath, int width, int height) {
        if (photoPath == null || photoPath.equals("") || !new File(photoPath).isFile()) return null;

        Bitmap result = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        // A bounds-only decode reports -1 when the file is not a decodable image.
        if (options.outWidth == -1 || options.outHeight == -1) return null;

        // For example, 200 by 100 goes to the width routine and 100 by 200 to the height routine.
        if (width == height) result = getResizeSquareCenterCropBitmap(photoPath, width, height);
        else if (width > height) result = getResizeWidthCenterCropBitmap(photoPath, width, height);
        else result = getResizeHeightCenterCropBitmap(photoPath, width, height);

        return result;
    }

    public static Bitmap getResizeSquareCenterCropBitmap(String photoPath, int width, int height) {
        Bitmap result = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);
            if (options.outWidth == -1 || options.outHeight == -1) return null;

            int photoSize = options.outWidth;
            int dstSize = width;
            // Uses the side that exceeds its target by less. A 4000x3000 photo at 200x200 compares
            // 3800 with 2800, so it samples by height: 3000 / 200 = 15.
            if (options.outWidth - width > options.outHeight - height) {
                photoSize = options.outHeight;
                dstSize = height;
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = photoSize / dstSize;
            // Integer division gives 0 when the photo is smaller than the target, and 1 means no
            // subsampling.
            if (options2.inSampleSize == 0) options2.inSampleSize = 1;

            result = BitmapUtil.getSquareBitmap(BitmapFactory.decodeFile(photoPath, options2));
            // Stretches the result to exactly width by height.
            result = Bitmap.createScaledBitmap(result, width, height, true);
        } catch (Throwable e) {
            result = null;
        }

        return result;
    }

    public static Bitmap getResizeWidthCenterCropBitmap(String photoPath, int width, int height) {
        Bitmap result = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);
            if (options.outWidth == -1 || options.outHeight == -1) return null;

            int photoSize = options.outWidth;

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // For example, a 4000-pixel-wide photo at width 300 samples by 13, so the decoded copy
            // stays at least as wide as the target.
            options2.inSampleSize = photoSize / width;
            if (options2.inSampleSize == 0) options2.inSampleSize = 1;

            Bitmap srcImage = BitmapFactory.decodeFile(photoPath, options2);
            // Subsampling changed the size, so the crop below uses the decoded bitmap's real
            // dimensions.
            options.outWidth = srcImage.getWidth();
            options.outHeight = srcImage.getHeight();

            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.TRANSPARENT);

            Rect srcRect = new Rect();
            Rect dstRect = new Rect();

            srcRect.left = 0;
            srcRect.right = options.outWidth;
            dstRect.left = 0;
            dstRect.right = width;

            // A decoded 500x375 image at 300x100 scales to 225 high. That exceeds 100, so 62.5 is
            // trimmed from each side, giving source rows 104 to 270.
            float dstImageHeight = (float) options.outHeight * ((float) width / (float) options.outWidth);

            if (dstImageHeight > (float) height) {
                float remainHeight = (dstImageHeight - (float) height) / 2.0f;
                srcRect.top = (int) ((float) options.outHeight * (remainHeight / dstImageHeight));
                srcRect.bottom = (int) ((float) options.outHeight * ((remainHeight + (float) height) / dstImageHeight));

                dstRect.top = 0;
                dstRect.bottom = height;
            } else {
                srcRect.top = 0;
                srcRect.bottom = options.outHeight;

                // When the scaled height falls short, for example 80 in a height of 100, the image
                // is centred with top 10 and bottom 90, and the rest stays transparent.
                dstRect.top = (int) (((float) height - dstImageHeight) / 2.0f);
                dstRect.bottom = (int) ((float) dstRect.top + dstImageHeight);
            }

            // Scales the source rectangle into the destination rectangle.
            canvas.drawBitmap(srcImage, srcRect, dstRect, null);

        } catch (Throwable e) {
            result = null;
        }

        return result;
    }

    public static Bitmap getResizeHeightCenterCropBitmap(String photoPath, int width, int height) {
        Bitmap result = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);
            if (options.outWidth == -1 || options.outHeight == -1) return null;

            // The portrait case mirrors the landscape one, sampling by height and cropping or
            // padding horizontally.
            int photoSize = options.outHeight;

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = photoSize / height;
            if (options2.inSampleSize == 0) options2.inSampleSize = 1;

            Bitmap srcImage = BitmapFactory.decodeFile(photoPath, options2);
            options.outWidth = srcImage.getWidth();
            options.outHeight = srcImage.getHeight();

            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.TRANSPARENT);

            Rect srcRect = new Rect();
            Rect dstRect = new Rect();

            srcRect.top = 0;
            srcRect.bottom = options.outHeight;
            dstRect.top = 0;
            dstRect.bottom = height;

            // A decoded 400x600 image at 100x200 scales to 133.3 wide. That exceeds 100, so about
            // 16.7 is trimmed from each side, giving source columns 50 to 350.
            float dstImageWidth = (float) options.outWidth * ((float) height / (float) options.outHeight);

            if (dstImageWidth > (float) width) {
                float remainWidth = (dstImageWidth - (float) width) / 2.0f;
                srcRect.left = (int) ((float) options.outWidth * (remainWidth / dstImageWidth));
                srcRect.right = (int) ((float) options.outWidth * ((remainWidth + (float) width) / dstImageWidth));

                dstRect.left = 0;
                dstRect.right = width;
            } else {
                srcRect.left = 0;
                srcRect.right = options.outWidth;

                // A narrower scaled image is centred horizontally, with transparent bars on both
                // sides.
                dstRect.left = (int) (((float) width - dstImageWidth) / 2.0f);
                dstRect.right = (int) ((float) dstRect.left + dstImageWidth);
            }

            canvas.drawBitmap(srcImage, srcRect, dstRect, null);

        } catch (Throwable e) {
            result = null;
        }

        return result;
    }

}
