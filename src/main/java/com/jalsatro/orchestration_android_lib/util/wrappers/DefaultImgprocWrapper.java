/*
 * Default ImgprocWrapper in which each override passes its arguments unchanged to the static
 * OpenCV Imgproc method of the same name and returns that method's result, if any. Outputs land in
 * the caller-supplied dst, edges, contours or img object, so callers allocate and own those. Both
 * line and findContours are overloaded to match Imgproc's own overloads.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class DefaultImgprocWrapper extends ImgprocWrapper {
    /**
     * Edges with a gradient above threshold2 are kept, and those between the two thresholds are
     * kept only if they connect to strong edges. L2gradient picks the exact gradient magnitude
     * over the L1 sum.
     */
    @Override
    public void Canny(Mat image, Mat edges, double threshold1, double threshold2, int apertureSize, boolean L2gradient) {
        Imgproc.Canny(image, edges, threshold1, threshold2, apertureSize, L2gradient);
    }

    /**
     * epsilon is the largest distance, in pixels, allowed between the original curve and the
     * simplified polygon.
     */
    @Override
    public void approxPolyDP(MatOfPoint2f curve, MatOfPoint2f approxCurve, double epsilon, boolean closed) {
        Imgproc.approxPolyDP(curve, approxCurve, epsilon, closed);
    }

    @Override
    public double arcLength(MatOfPoint2f curve, boolean closed) {
        return Imgproc.arcLength(curve, closed);
    }

    @Override
    public Rect boundingRect(Mat points) {
        return Imgproc.boundingRect(points);
    }

    @Override
    public double contourArea(Mat contour) {
        return Imgproc.contourArea(contour);
    }

    @Override
    public void cvtColor(Mat src, Mat dst, int code) {
        Imgproc.cvtColor(src, dst, code);
    }

    @Override
    public void dilate(Mat src, Mat dst, Mat kernel) {
        Imgproc.dilate(src, dst, kernel);
    }

    /**
     * Both overloads append the contours they find to the caller's list, and the offset overload
     * shifts every point by offset.
     */
    @Override
    public void findContours(Mat image, List<MatOfPoint> contours, Mat hierarchy, int mode, int method) {
        Imgproc.findContours(image, contours, hierarchy, mode, method);
    }

    @Override
    public void findContours(Mat image, List<MatOfPoint> contours, Mat hierarchy, int mode, int method, Point offset) {
        Imgproc.findContours(image, contours, hierarchy, mode, method, offset);
    }

    /**
     * src and dst each need exactly four corresponding points, and the result is the 3x3
     * homography that warpPerspective expects.
     */
    @Override
    public Mat getPerspectiveTransform(Mat src, Mat dst) {
        return Imgproc.getPerspectiveTransform(src, dst);
    }

    @Override
    public Mat getStructuringElement(int shape, Size ksize) {
        return Imgproc.getStructuringElement(shape, ksize);
    }

    @Override
    public boolean isContourConvex(MatOfPoint contour) {
        return Imgproc.isContourConvex(contour);
    }

    @Override
    public void line(Mat img, Point pt1, Point pt2, Scalar color, int thickness, int lineType, int shift) {
        Imgproc.line(img, pt1, pt2, color, thickness, lineType, shift);
    }

    /**
     * ksize must be odd and greater than 1.
     */
    @Override
    public void medianBlur(Mat src, Mat dst, int ksize) {
        Imgproc.medianBlur(src, dst, ksize);
    }

    @Override
    public void polylines(Mat img, List<MatOfPoint> pts, boolean isClosed, Scalar color) {
        Imgproc.polylines(img, pts, isClosed, color);
    }

    @Override
    public void putText(Mat img, String text, Point org, int fontFace, double fontScale, Scalar color) {
        Imgproc.putText(img, text, org, fontFace, fontScale, color);
    }

    /**
     * pyrDown blurs and then halves each dimension, and pyrUp doubles them. An empty dstsize lets
     * OpenCV compute the output size.
     */
    @Override
    public void pyrDown(Mat src, Mat dst, Size dstsize) {
        Imgproc.pyrDown(src, dst, dstsize);
    }

    @Override
    public void pyrUp(Mat src, Mat dst, Size dstsize) {
        Imgproc.pyrUp(src, dst, dstsize);
    }

    @Override
    public void rectangle(Mat img, Point pt1, Point pt2, Scalar color, int thickness) {
        Imgproc.rectangle(img, pt1, pt2, color, thickness);
    }

    /**
     * When dsize is zero-sized, the output size comes from fx and fy, so 640x480 with fx=fy=0.5
     * gives 320x240.
     */
    @Override
    public void resize(Mat src, Mat dst, Size dsize, double fx, double fy, int interpolation) {
        Imgproc.resize(src, dst, dsize, fx, fy, interpolation);
    }

    @Override
    public void threshold(Mat src, Mat dst, double thresh, double maxval, int type) {
        Imgproc.threshold(src, dst, thresh, maxval, type);
    }

    @Override
    public void warpPerspective(Mat src, Mat dst, Mat M, Size dsize) {
        Imgproc.warpPerspective(src, dst, M, dsize);
    }

    @Override
    public void circle(Mat img, Point center, int radius, Scalar color) {
        Imgproc.circle(img, center, radius, color);
    }

    /**
     * Each ksize component must be odd and positive, or zero so that OpenCV derives it from sigmaX
     * and sigmaY.
     */
    @Override
    public void GaussianBlur(Mat src, Mat dst, Size ksize, double sigmaX, double sigmaY) {
        Imgproc.GaussianBlur(src, dst, ksize, sigmaX, sigmaY);
    }

    /**
     * This shorter overload leaves thickness, line type and shift at OpenCV's defaults.
     */
    @Override
    public void line(Mat img, Point pt1, Point pt2, Scalar color) {
        Imgproc.line(img, pt1, pt2, color);
    }
}
