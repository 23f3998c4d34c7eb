/*
 * Default ImgcodecsWrapper that forwards to Imgcodecs.imwrite, whose boolean reports whether the
 * image file was written.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class DefaultImgcodecsWrapper extends ImgcodecsWrapper {
    @Override
    public boolean imwrite(String filename, Mat img) {
        return Imgcodecs.imwrite(filename, img);
    }
}
