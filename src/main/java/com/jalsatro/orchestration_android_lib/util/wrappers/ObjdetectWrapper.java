package com.jalsatro.orchestration_android_lib.util.wrappers;

import cvtypes.MatOfInt;
import cvtypes.MatOfRect;

/**
 * Abstract seam over Objdetect rectangle grouping.
 */
public abstract class ObjdetectWrapper {
    public abstract void groupRectangles(MatOfRect rectList, MatOfInt weights, int groupThreshold);
}
