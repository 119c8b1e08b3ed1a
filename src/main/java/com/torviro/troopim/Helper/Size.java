/*
 * A mutable pair of double width and height with value equality, an area product and a WxH text
 * form. The fields are public, so callers can change them directly, and doing so also changes the
 * hashCode and equals results of a shared instance.
 */
package com.torviro.troopim.Helper;

import android.graphics.Point;

public class Size {
    public double width;
    public double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public Size() {
        this(0.0D, 0.0D);
    }

    public Size(Point point) {
        this.width = point.x;
        this.height = point.y;
    }

    public Size(double[] values) {
        set(values);
    }

    /**
     * A null array gives 0x0, and a missing second element leaves the height at 0. So {5.0} gives
     * 5x0, and {5.0, 3.0, 9.0} gives 5x3 with the extra element ignored.
     */
    public void set(double[] values) {
        double newHeight = 0.0D;
        if (values != null)
        {
            this.width = (values.length > 0 ? values[0] : 0.0D);
            if (values.length > 1) {
                newHeight = values[1];
            }
            this.height = newHeight;
            return;
        }
        this.width = 0.0D;
        this.height = 0.0D;
    }

    public double area() {
        return this.width * this.height;
    }

    /**
     * Negative sides also count as empty, so 4 by -1 is empty even though its area is -4.
     */
    public boolean empty() {
        return (this.width <= 0.0D) || (this.height <= 0.0D);
    }

    @Override
    public Size clone() {
        return new Size(this.width, this.height);
    }

    @Override
    public int hashCode() {
        long heightBits = Double.doubleToLongBits(this.height);
        long widthBits = Double.doubleToLongBits(this.width);
        return (31 * (31 + (int)(heightBits ^ heightBits >>> 32)) + (int)(widthBits ^ widthBits >>> 32));
    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            return true;
        }
        if (!(other instanceof Size)) {
            return false;
        }
        Size otherSize = (Size)other;
        if ((this.width != otherSize.width) || (this.height != otherSize.height)) {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Casting truncates toward zero, so 2.9 by 3.7 prints as 2x3.
        sb.append((int) width);
        sb.append("x");
        sb.append((int) height);
        return sb.toString();
    }
}
