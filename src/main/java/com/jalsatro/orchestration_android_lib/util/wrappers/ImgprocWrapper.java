/*
 * Abstract seam over a set of OpenCV Imgproc operations, from blurring, thresholding and edge
 * detection through contour search and perspective warping to drawing. Each method mirrors an
 * Imgproc signature, so a subclass can forward calls directly, as DefaultImgprocWrapper does.
 * Results are written into the passed-in Mat or list rather than returned, except for arcLength,
 * boundingRect, contourArea, getPerspectiveTransform, getStructuringElement and isContourConvex.
 */
package com.jalsatro.orchestration_android_lib.util.wrappers;

import java.util.List;

import org.opencv.core.Mat;

import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public abstract class ImgprocWrapper {
    public abstract void Canny(Mat image, Mat edges, double threshold1, double threshold2, int apertureSize, boolean L2gradient);

    public abstract void approxPolyDP(MatOfPoint2f curve, MatOfPoint2f approxCurve, double epsilon, boolean closed);

    public abstract double arcLength(MatOfPoint2f curve, boolean closed);

    public abstract Rect boundingRect(Mat points);

    /**
     * Returns the unsigned area enclosed by the contour's points, which is zero for fewer than
     * three points.
     */
    public abstract double contourArea(Mat contour);

    public abstract void cvtColor(Mat src, Mat dst, int code);

    public abstract void dilate(Mat src, Mat dst, Mat kernel);

    public abstract void findContours(Mat image, List<MatOfPoint> contours, Mat hierarchy, int mode, int method);

    public abstract void findContours(Mat image, List<MatOfPoint> contours, Mat hierarchy, int mode, int method, Point offset);

    public abstract Mat getPerspectiveTransform(Mat src, Mat dst);

    public abstract Mat getStructuringElement(int shape, Size ksize);

    /**
     * True only when the polygon has no self-intersections and no concave corners.
     */
    public abstract boolean isContourConvex(MatOfPoint contour);

    /**
     * shift is the number of fractional bits in the point coordinates, and zero means whole
     * pixels.
     */
    public abstract void line(Mat img, Point pt1, Point pt2, Scalar color, int thickness, int lineType, int shift);

    public abstract void medianBlur(Mat src, Mat dst, int ksize);

    public abstract void polylines(Mat img, List<MatOfPoint> pts, boolean isClosed, Scalar color);

    public abstract void putText(Mat img, String text, Point org, int fontFace, double fontScale, Scalar color);

    public abstract void pyrDown(Mat src, Mat dst, Size dstsize);

    public abstract void pyrUp(Mat src, Mat dst, Size dstsize);

    /**
     * A negative thickness fills the rectangle instead of outlining it.
     */
    public abstract void rectangle(Mat img, Point pt1, Point pt2, Scalar color, int thickness);

    public abstract void resize(Mat src, Mat dst, Size dsize, double fx, double fy, int interpolation);

    public abstract void threshold(Mat src, Mat dst, double thresh, double maxval, int type);

    public abstract void warpPerspective(Mat src, Mat dst, Mat M, Size dsize);

    public abstract void circle(Mat img, Point center, int radius, Scalar color);

    public abstract void GaussianBlur(Mat src, Mat dst, Size ksize, double sigmaX, double sigmaY);

    public abstract void line(Mat img, Point pt1, Point pt2, Scalar color);
}
