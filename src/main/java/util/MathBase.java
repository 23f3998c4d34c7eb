package util;

public class MathBase {
    /** Returns the value as it is; subclasses reach it through the qualified call. */
    public static double process(double d) {
        return d;
    }
}
