/*
 * Default UtilsWrapper that forwards to Utils.bitmapToMat, which fills mat with the bitmap's
 * pixels as four-channel RGBA.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class DefaultUtilsWrapper extends UtilsWrapper {
    @Override
    public void bitmapToMat(Bitmap bmp, Mat mat) {
        Utils.bitmapToMat(bmp, mat);
    }
}
