/*
 * Default MatWrapper that builds OpenCV matrices and point or rect containers with plain
 * constructors, making one new object per call. Only matThreeParams allocates pixel storage up
 * front. The createInstance variants start empty, and matTwoParams returns a view onto existing
 * data.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import org.opencv.core.Mat;

import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class DefaultMatWrapper extends MatWrapper {
    @Override
    public Mat matThreeParams(int rows, int cols, int type) {
        return new Mat(rows, cols, type);
    }

    /**
     * The result shares pixel data with m, so writes through it change that region of m, and
     * region must lie inside m.
     */
    @Override
    public Mat matTwoParams(Mat m, Rect region) {
        return new Mat(m, region);
    }

    @Override
    public Mat createInstance() {
        return new Mat();
    }

    @Override
    public MatOfPoint createInstanceMatOfPoint() {
        return new MatOfPoint();
    }

    @Override
    public MatOfInt createInstanceMatOfInt() {
        return new MatOfInt();
    }

    /**
     * The varargs points become an N x 1 two-channel integer matrix, and zero points give an empty
     * one.
     */
    @Override
    public MatOfPoint createInstanceMatOfPointFromPoints(Point... points) {
        return new MatOfPoint(points);
    }

    @Override
    public MatOfPoint createInstanceMatOfPointFromMat(Mat mat) {
        return new MatOfPoint(mat);
    }

    @Override
    public MatOfPoint2f createInstanceMatOfPoint2f() {
        return new MatOfPoint2f();
    }

    @Override
    public MatOfRect createInstanceMatOfRect() {
        return new MatOfRect();
    }

    @Override
    public MatOfPoint2f createMatOfPoint2f(Point p1, Point p2, Point p3, Point p4) {
        return new MatOfPoint2f(p1, p2, p3, p4);
    }
}
