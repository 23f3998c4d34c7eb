/*
 * Abstract seam over writing a Mat to an image file.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.core.Mat;

public abstract class ImgcodecsWrapper {
    public abstract boolean imwrite(String filename, Mat img);
}
