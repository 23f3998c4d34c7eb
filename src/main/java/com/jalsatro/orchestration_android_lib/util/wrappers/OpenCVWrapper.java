/*
 * Abstract seam over initialising OpenCV's native libraries and reporting success.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

public abstract class OpenCVWrapper {
    public abstract boolean initDebug();
}
