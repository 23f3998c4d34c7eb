/*
 * Default CoreWrapper in which each method passes its arguments unchanged to the matching static
 * OpenCV Core call and adds no logic of its own.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class DefaultCoreWrapper extends CoreWrapper {
    @Override
    public void add(Mat src1, Mat src2, Mat dst) {
        Core.add(src1, src2, dst);
    }

    @Override
    public void perspectiveTransform(Mat src, Mat dst, Mat m) {
        Core.perspectiveTransform(src, dst, m);
    }
}
