/*
 * Exposes a static double method that forwards its argument to MathBase.process.
 */
package util;

public final class NumberUtil extends MathBase {
    public static double process(double d) {

        // Qualifying with MathBase avoids calling this same method recursively.
        return MathBase.process(d);
    }
}
