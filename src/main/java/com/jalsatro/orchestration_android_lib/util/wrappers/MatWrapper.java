/*
 * Abstract factory for OpenCV Mat and its typed subclasses, letting a subclass control how
 * matrices are created. matThreeParams sizes a new matrix and matTwoParams takes a sub-region of
 * an existing one. The remaining methods build empty containers or ones filled from given points
 * or a Mat.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.core.Mat;

import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public abstract class MatWrapper {
    public abstract Mat matThreeParams(int rows, int cols, int type);

    public abstract Mat matTwoParams(Mat m, Rect region);

    public abstract Mat createInstance();

    public abstract MatOfPoint createInstanceMatOfPoint();

    public abstract MatOfInt createInstanceMatOfInt();

    public abstract MatOfPoint createInstanceMatOfPointFromPoints(Point... points);

    public abstract MatOfPoint createInstanceMatOfPointFromMat(Mat mat);

    public abstract MatOfPoint2f createInstanceMatOfPoint2f();

    public abstract MatOfRect createInstanceMatOfRect();

    public abstract MatOfPoint2f createMatOfPoint2f(Point p1, Point p2, Point p3, Point p4);
}
