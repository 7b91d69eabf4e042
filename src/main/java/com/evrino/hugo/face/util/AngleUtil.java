/*
 * Maps accelerometer x and y readings to 0, 90, 180 or 270 degrees using the larger axis, which
 * must exceed 4 for x or 7 for y; otherwise it returns 0.
 */
package com.evrino.hugo.face.util;

public class AngleUtil {

    public static int getSensorAngle(float x, float y) {

        if (Math.abs(x) > Math.abs(y)) {//手机水平放置
            if (x > 4) {
                return 270;
            } else if (x < -4) {
                return 90;
            } else {
                return 0;
            }
        } else {//手机竖直放置，
            if (y > 7) {
                return 0;
            } else if (y < -7) {
                return 180;
            } else {
                return 0;
            }
        }

    }

}
