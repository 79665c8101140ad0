/*
 * Reads profile_photo.jpg from the app's external pictures directory and resizes it to the
 * "preferred_size" parameter. It first decodes only the bounds to choose a power-of-two sample
 * size. Then it decodes a reduced bitmap and scales or crops it according to "mode". The result is
 * written as savedphoto.jpg in the same directory. Any exception along the way is logged and the
 * function returns.
 */
package com.prirero.android.functions;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class SavePhotoFunction extends PrireRoFunction {
    @Override
    public void execute(Fragment mFrg, Activity activity) {
        try {
            File photosDir = mFrg.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String filepath = new File(photosDir, "profile_photo.jpg").getAbsolutePath();

            Map<String, Object> paramMap = getParameters();
            // The size must look like "640x480"; a missing key, missing "x" or non-number throws
            // and ends up in the catch below.
            String[] prefSize = ((String) paramMap.get("preferred_size")).split("x");
            int width = Integer.parseInt(prefSize[0]);
            int height = Integer.parseInt(prefSize[1]);
            String mode = (String)paramMap.get("mode");

            // figure out how much to scale down by
            BitmapFactory.Options tmp_opts = new BitmapFactory.Options();
            // This first decode fills only outWidth and outHeight, so the full image isn't loaded
            // just to measure it.
            tmp_opts.inJustDecodeBounds = true;
            BitmapFactory.Options opts = new BitmapFactory.Options();

            BitmapFactory.decodeFile(filepath, tmp_opts);
            int scale = 1;
            int bmpSize = tmp_opts.outHeight * tmp_opts.outWidth;
            // For a 4000x3000 file and 640x480, both ratios are 6, so reqSize is 6 and
            // highestOneBit gives a scale of 4. The bitmap is then decoded at 1000x750.
            int reqSize = Math.min(tmp_opts.outWidth / width, tmp_opts.outHeight / height);
            if (reqSize > 1) {
                scale = Integer.highestOneBit(reqSize);
            }
            opts.inSampleSize = scale;

            // create the bmp
            opts.inPurgeable = true;
            opts.inTempStorage = new byte[16 * 1024];
            Bitmap thumbnail = BitmapFactory.decodeFile(filepath, opts);
            // compute scaling
            float sx = (float) width / thumbnail.getWidth();
            float sy = (float) height / thumbnail.getHeight();
            Matrix m = new Matrix();
            Bitmap tmp;
            // scale according to the requested mode
            if ("fill".equals(mode)) {
                m.preScale(sx, sy);
                tmp = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), m, false);
            } else if ("fit".equals(mode)) {
                // "fit" uses the smaller factor so the whole image fits and keeps its aspect
                // ratio. For 1000x750 into 640x640, sx 0.64 beats sy 0.853, giving 640x480.
                if (sx > sy) {
                    m.preScale(sy, sy);
                } else {
                    m.preScale(sx, sx);
                }
                tmp = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), m, false);
            } else {
                    // Any other mode crops from the top-left corner at the decoded scale, no
                    // larger than the requested size.
                    tmp = Bitmap.createBitmap(thumbnail, 0, 0, Math.min(width, thumbnail.getWidth()), Math.min(height, thumbnail.getHeight()), null, false);
            }

            // save to file
            File outfile = new File(photosDir, "savedphoto.jpg");
            FileOutputStream writer =  new FileOutputStream(outfile);
            // JPEG quality 100 is used, and any existing savedphoto.jpg is overwritten.
            tmp.compress(Bitmap.CompressFormat.JPEG, 100, writer);
            writer.close();

        } catch (Exception exc) {
            PrireRoLog.e(TAG, "Failed to save photo", exc);
        }
    }

}
