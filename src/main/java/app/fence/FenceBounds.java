/*
 * An axis-aligned rectangle whose contains is inclusive on every edge, so for bounds 0..10 by 0..5
 * the point (10, 5) is inside.
 */
package app.fence;

public class FenceBounds {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    /**
     * Arguments come as minX, minY, maxX, maxY, unlike toString, which prints minX, maxX, minY,
     * maxY.
     */
    public FenceBounds(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

    }

    public boolean contains(double x, double y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY ;
    }

    public String toString() {
        return "{" + this.minX + "," + this.maxX + "," + this.minY + "," + this.maxY + "}";
    }



}
