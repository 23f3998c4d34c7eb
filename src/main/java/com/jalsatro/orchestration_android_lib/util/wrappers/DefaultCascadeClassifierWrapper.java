/*
 * Default factory that returns a fresh CascadeClassifier on each call, with no model loaded yet.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.objdetect.CascadeClassifier;

public class DefaultCascadeClassifierWrapper extends CascadeClassifierWrapper {
    @Override
    public CascadeClassifier createInstance() {
        return new CascadeClassifier();
    }
}
