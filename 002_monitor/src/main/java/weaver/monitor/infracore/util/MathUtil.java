package weaver.monitor.infracore.util;

public class MathUtil {

    /**
     * 浮点除法，除数为 0 时返回 0
     */
    public static float floatDivide(int dividend, int divisor) {
        return divisor == 0 ? 0f : (float) dividend / divisor;
    }
}
