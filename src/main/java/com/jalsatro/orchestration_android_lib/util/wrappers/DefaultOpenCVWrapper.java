/*
 * Default OpenCVWrapper whose initDebug loads the bundled OpenCV native libraries and reports
 * success.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.android.OpenCVLoader;

public class DefaultOpenCVWrapper extends OpenCVWrapper {
    @Override
    public boolean initDebug() {
        return OpenCVLoader.initDebug();
    }
}
