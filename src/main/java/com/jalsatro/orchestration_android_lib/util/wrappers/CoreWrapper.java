/*
 * Abstract seam over two OpenCV Core operations: element-wise matrix addition and perspective
 * transformation of points.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.core.Mat;

public abstract class CoreWrapper {
    public abstract void add(Mat src1, Mat src2, Mat dst);

    public abstract void perspectiveTransform(Mat src, Mat dst, Mat m);
}
