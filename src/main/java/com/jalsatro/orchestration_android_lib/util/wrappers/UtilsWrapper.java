/*
 * Abstract seam over copying an Android Bitmap's pixels into a Mat.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public abstract class UtilsWrapper {
    public abstract void bitmapToMat(Bitmap bmp, Mat mat);
}
