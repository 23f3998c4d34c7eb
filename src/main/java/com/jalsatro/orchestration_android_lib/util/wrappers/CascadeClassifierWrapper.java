/*
 * Abstract factory whose subclasses decide how OpenCV cascade classifiers get built.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.objdetect.CascadeClassifier;

public abstract class CascadeClassifierWrapper {
    public abstract CascadeClassifier createInstance();
}
