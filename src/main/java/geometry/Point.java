package geometry;

import com.google.zxing.ResultPoint;

/**
 * A pixel position in the image QrCodeDetector walks.
 */
public final class Point {
    public final int x;
    public final int y;

    /**
     * The third argument is not used.
     */
    public Point(int x, int y, int unused) {
        this.x = x;
        this.y = y;
    }

    /**
     * ResultPoint takes floats, so the coordinates stay whole numbers.
     */
    public ResultPoint toResultPoint() {
        return new ResultPoint(this.x, this.y);
    }
}
