/*
 * Default ObjdetectWrapper that forwards to Objdetect.groupRectangles, which replaces rectList's
 * contents with merged clusters and fills weights with each cluster's size.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.objdetect.Objdetect;

import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;

public class DefaultObjdetectWrapper extends ObjdetectWrapper {
    @Override
    public void groupRectangles(MatOfRect rectList, MatOfInt weights, int groupThreshold) {
        Objdetect.groupRectangles(rectList, weights, groupThreshold);
    }
}
