/*
 * Abstract seam over OpenCV's grouping of overlapping detection rectangles into merged clusters.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;

public abstract class ObjdetectWrapper {
    public abstract void groupRectangles(MatOfRect rectList, MatOfInt weights, int groupThreshold);
}
