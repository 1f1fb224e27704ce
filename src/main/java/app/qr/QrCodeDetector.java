package app.qr;

import geometry.Point;

import com.google.zxing.common.detector.WhiteRectangleDetector;
import com.google.zxing.common.detector.MathUtils;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;

import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.common.DetectorResult;

/**
 * Detects a square 2D code with a bullseye centre in a {@link BitMatrix}, even if the code
 * is rotated or skewed, or partially obscured.
 */
public final class QrCodeDetector {

    /**
     * These are the 12-bit orientation values expected for each of the four rotations. A match
     * within 2 differing bits is accepted.
     */
    public static final int[] SYNC_PATTERNS = {0x0ee0, 0x01dc, 0x083b, 0x0707};

    public final BitMatrix image;

    /**
     * These fields are set during detect(). getDimension reads compact and nbLayers, so both must
     * be set before it is called.
     */
    public boolean compact;
    public int nbLayers;
    public int nbDataBlocks;
    public int iteration;
    public int rotation;

    public QrCodeDetector(BitMatrix image) {
        this.image = image;
    }

    /**
     * Detects a code in the image.
     *
     * @param multiple if true, corners 0 and 2 are swapped before the code is sampled
     * @return {@link DetectorResult} encapsulating results of the detection
     * @throws NotFoundException if no code can be found
     */
    public DetectorResult detect(boolean multiple) {
        try {
            // 1. Find the centre (bullseye).
            ResultPoint resPointA, resPointB, resPointC, resPointD;
            try {
                ResultPoint[] outerFinder = new WhiteRectangleDetector(image).detect();
                resPointA = outerFinder[0];
                resPointB = outerFinder[1];
                resPointC = outerFinder[2];
                resPointD = outerFinder[3];
            } catch (NotFoundException notFound) {
                // Try estimating the corners from the middle of the image.
                int
                    sizeX = image.getWidth() / 2,
                    sizeY = image.getHeight() / 2;
                // Fallback: walk outwards from 7 pixels off the image middle, one start per
                // quadrant, following unset pixels.
                resPointA = findEdge(new Point(sizeX + 7, sizeY - 7, 8), false, 1, -1).toResultPoint();
                resPointB = findEdge(new Point(sizeX + 7, sizeY + 7, 8), false, 1, 1).toResultPoint();
                resPointC = findEdge(new Point(sizeX - 7, sizeY + 7, 8), false, -1, 1).toResultPoint();
                resPointD = findEdge(new Point(sizeX - 7, sizeY - 7, 8), false, -1, -1).toResultPoint();
            }

            // The average of the four corners is the first centre estimate.
            final int xCenter = MathUtils.round((resPointA.getX() + resPointD.getX() + resPointB.getX() + resPointC.getX()) / 4.0f);
            final int yCenter = MathUtils.round((resPointA.getY() + resPointD.getY() + resPointB.getY() + resPointC.getY()) / 4.0f);

            // Try to redetect all points around that centre.
            try {
                // Repeats the corner search seeded at that estimate to refine it.
                ResultPoint[] innerFinder = new WhiteRectangleDetector(image, 15, xCenter, yCenter).detect();
                resPointA = innerFinder[0];
                resPointB = innerFinder[1];
                resPointC = innerFinder[2];
                resPointD = innerFinder[3];
            } catch (NotFoundException notFound) {
                resPointA = findEdge(new Point(xCenter + 7, yCenter - 7, 8), false, 1, -1).toResultPoint();
                resPointB = findEdge(new Point(xCenter + 7, yCenter + 7, 8), false, 1, 1).toResultPoint();
                resPointC = findEdge(new Point(xCenter - 7, yCenter + 7, 8), false, -1, 1).toResultPoint();
                resPointD = findEdge(new Point(xCenter - 7, yCenter - 7, 8), false, -1, -1).toResultPoint();
            }

            final int xActual = MathUtils.round((resPointA.getX() + resPointD.getX() + resPointB.getX() + resPointC.getX()) / 4.0f);
            final int yActual = MathUtils.round((resPointA.getY() + resPointD.getY() + resPointB.getY() + resPointC.getY()) / 4.0f);

            Point center = new Point(xActual, yActual, 8);

            // iteration counts accepted rings, with the centre as ring 1.
            this.iteration = 1;

            boolean color = true;

            Point pointA = center, pointB = center, pointC = center, pointD = center;
            int xA, yA, xD, yD;

            // The walk is capped at 9 rings. Only 5 or 7 are accepted afterwards.
            final int maxIterations = 9;
            // Walk outwards ring by ring while the rings keep their proportions and colours.
            while (true) {
                // Corners of the last accepted ring.
                xA = pointA.x;
                yA = pointA.y;
                xD = pointD.x;
                yD = pointD.y;

                if (this.iteration >= maxIterations) {
                    break;
                }

                // A and D are overwritten here but were saved above. B and C are only committed
                // after acceptance. Either way, the four corners used later describe the last
                // accepted ring.
                pointA = findEdge(pointA, color, 1, -1);
                Point nextB = findEdge(pointB, color, 1, 1);
                Point nextC = findEdge(pointC, color, -1, 1);
                pointD = findEdge(pointD, color, -1, -1);

                // The first two rings are accepted without checks.
                if (this.iteration > 2) {
                    // The A-to-D distance should grow by (iteration+2)/iteration. For example, at
                    // iteration 3 the new distance should be 5/3 of the old, giving a ratio of 1.
                    double ratio = MathUtils.distance(pointD.x, pointD.y, pointA.x, pointA.y) * this.iteration
                            / (MathUtils.distance(xD, yD, xA, yA) * (this.iteration + 2));

                    // More than 25% off that growth ends the walk.
                    if (ratio < 0.75 || ratio > 1.25) {
                        break;
                    }

                    // The pins sit 3 pixels back toward the centre from each corner, clamped to
                    // the image.
                    Point pinA = new Point(Math.max(0, pointA.x - 3), Math.min(image.getHeight() - 1, pointA.y + 3), 8);
                    Point pinB = new Point(Math.max(0, nextB.x - 3), Math.max(0, nextB.y - 3), 8);
                    Point pinC = new Point(Math.min(image.getWidth() - 1, nextC.x + 3),
                            Math.max(0, Math.min(image.getHeight() - 1, nextC.y - 3)), 8);
                    Point pinD = new Point(Math.min(image.getWidth() - 1, pointD.x + 3),
                            Math.min(image.getHeight() - 1, pointD.y + 3), 8);

                    // All four pin-to-pin lines must be one colour, and the same colour. A result
                    // of 0 means mixed.
                    int colorInit = compareBorderColors(pinD, pinA);

                    if (colorInit == 0 ||
                        compareBorderColors(pinA, pinB) != colorInit ||
                        compareBorderColors(pinB, pinC) != colorInit ||
                        compareBorderColors(pinC, pinD) != colorInit) {
                        break;
                    }
                }

                // Each ring is followed in the opposite colour to the previous one.
                color = !color;
                this.iteration++;
                pointC = nextC;
                pointB = nextB;
            }

            // Only 5 rings (compact) or 7 rings (full) are accepted.
            if (this.iteration != 5 && this.iteration != 7) {
                throw NotFoundException.getNotFoundInstance();
            }

            this.compact = (this.iteration == 5);

            // 5. Find the corners of the matrix.
            ResultPoint[] corners = {
                new ResultPoint(xA + 0.5f, yA - 0.5f),
                new ResultPoint(pointB.x + 0.5f, pointB.y + 0.5f),
                new ResultPoint(pointC.x - 0.5f, pointC.y + 0.5f),
                new ResultPoint(xD - 0.5f, yD - 0.5f)
            };

            // Grows each half-diagonal by range/size: 10/7 for compact and 14/11 for full.
            corners = correctCorners(corners, this.iteration * 2 - 3, this.iteration * 2);

            if (multiple) {
                // point A & C are switched here
                ResultPoint preRes = corners[0];

                corners[0] = corners[2];
                corners[2] = preRes;
            }

            // All four corners must fall inside the image before sampling.
            if (!isInImage(corners[0]) || !isInImage(corners[1]) ||
                !isInImage(corners[2]) || !isInImage(corners[3])) {
                throw NotFoundException.getNotFoundInstance();
            }
            int[] sides = new int[4];

            // Each side is sampled at 2*iteration points, 10 for compact and 14 for full, first
            // point in the highest bit.
            sides[0] = sampleBits(corners[0], corners[1], this.iteration * 2);
            sides[1] = sampleBits(corners[1], corners[2], this.iteration * 2);
            sides[2] = sampleBits(corners[2], corners[3], this.iteration * 2);
            sides[3] = sampleBits(corners[3], corners[0], this.iteration * 2);

            // Take the two bits next to the corners of each side.
            int parameter = 0;
            for (int i = 0; i < 4; i++) {
                final int side = sides[i];

                // Per side, the first two samples and the last one are kept as 3 bits. Four sides
                // give 12 bits.
                final int start = this.iteration * 2 - 2;

                parameter = (parameter << 3) + (((side >> start) << 1) + (side & 0x01));
            }
            // Rotates the 12 bits right by one. The lowest bit moves to bit 11, so each side's
            // last sample joins the next side's first two.
            parameter = ((parameter & 0x01) << 11) + (parameter >> 1);

            // Find sync pattern according to corner rotation
            boolean found = false;
            for (int i = 0; i < 4; i++) {
                // rotation is the index of the first pattern within 2 bits.
                if (Integer.bitCount(parameter ^ SYNC_PATTERNS[i]) <= 2) {
                    this.rotation = i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw NotFoundException.getNotFoundInstance();
            }

            long temp_res = 0;

            // Gather the mode message bits from each side, starting at the rotation.
            for (int i = 0; i < 4; i++) {
                // Starting at the rotation puts the sides in reading order.
                int plain_side = sides[(i + this.rotation) % 4];

                if (this.compact) {
                    // Compact keeps bits 1 to 7 of each side, 28 bits in total.
                    temp_res = (temp_res << 7) + ((plain_side >> 1) & 0x7f);
                } else {
                    // Full keeps bits 1 to 5 and 7 to 11, skipping bit 6 and the corner samples.
                    // That is 40 bits in total, so temp_res must be a long.
                    temp_res = (temp_res << 10) + (((plain_side >> 2) & (0x1f << 5)) + ((plain_side >> 1) & 0x1f));
                }
            }

            final int
                syncLengthOffset = (this.compact ? 2 : 4),
                length = (this.compact ? 7 : 10);

            final int[] ecCodes = new int[length];

            // Split the bits into 4-bit words, last word first.
            for (int i = length - 1; i >= 0; --i) {
                // 28 bits give 7 words and 40 bits give 10.
                ecCodes[i] = (int) temp_res & 0xf;
                temp_res >>= 4;
            }

            int decodeResult;
            try {
                // The second argument is the number of check words: 5 for compact and 6 for full.
                // ecCodes is read again below.
                decodeResult = new ReedSolomonDecoder(GenericGF.AZTEC_PARAM)
                    .decodeWithECCount(ecCodes, length - syncLengthOffset);
            } catch (ReedSolomonException ex) {
                // Uncorrectable words are reported as not found.
                throw NotFoundException.getNotFoundInstance();
            }

            int resultLength = 0;
            for (int i = 0; i < syncLengthOffset; i++) {
                // The data words, high first, form 8 bits (compact) or 16 bits (full).
                resultLength = (resultLength << 4) + ecCodes[i];
            }

            if (this.compact) {
                // The top 2 bits hold layers-1 and the low 6 bits hold data blocks-1. For example,
                // 0x45 gives 2 layers and 6 blocks.
                this.nbLayers = (resultLength >> 6) + 1;
                this.nbDataBlocks = (resultLength & (0x3f)) + 1;
            } else {
                // The top 5 bits hold layers-1 and the low 11 bits hold data blocks-1.
                this.nbLayers = (resultLength >> 11) + 1;
                this.nbDataBlocks = (resultLength & (0x7ff)) + 1;
            }

            final ResultPoint[] rotatedCorners = new ResultPoint[4];

            for (int i = 0; i < 4; i++) {
                // Corners are rotated by the same amount as the sides so the grid lines up with
                // reading order.
                rotatedCorners[i] = corners[(i + this.rotation) % 4];
            }

            // This depends on compact and nbLayers, which are set just above.
            final int calcDim = getDimension();

            final float half = calcDim / 2.0f;
            // The ring spans 2*iteration modules around the grid middle. For example, a compact
            // code with 1 layer has dimension 15, so the corners map to 2.5 and 12.5.
            final float
                low = half - this.iteration,
                high = half + this.iteration;

            final BitMatrix bits = com.google.zxing.common.GridSampler.getInstance().sampleGrid(
                image,
                calcDim,
                calcDim,
                com.google.zxing.common.PerspectiveTransform.quadrilateralToQuadrilateral(
                    low, low,
                    high, low,
                    high, high,
                    low, high,
                    rotatedCorners[0].getX(), rotatedCorners[0].getY(),
                    rotatedCorners[1].getX(), rotatedCorners[1].getY(),
                    rotatedCorners[2].getX(), rotatedCorners[2].getY(),
                    rotatedCorners[3].getX(), rotatedCorners[3].getY()));

            // The returned corners are scaled from the ring size to the full grid size.
            corners = correctCorners(corners, this.iteration * 2, getDimension());

            return new AztecDetectorResult(bits, corners, this.compact, this.nbDataBlocks, this.nbLayers, decodeResult);
        } catch (Throwable thrown) {
            // Every exception, including NotFoundException, is rethrown unchanged and undeclared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Walks diagonally from a point while the colour stays the same, then along x, then
     * along y, and returns the last point of that colour.
     *
     * @param pointA       The position to start from.
     * @param color        the colour to follow.
     * @param signBehavior step along x.
     * @param signEvent    step along y.
     * @return the last point of the given colour
     */
    public final Point findEdge(Point pointA, boolean color, int signBehavior, int signEvent) {

        // The first x step is taken here, and y steps inside the loop condition, so each pass
        // moves one diagonal step.
        int sizeX = pointA.x + signBehavior;
        int sizeY = pointA.y;

        while (isInside(sizeX, sizeY += signEvent) && (image.get(sizeX, sizeY) == color)) {
            sizeX += signBehavior;
        }

        // Steps back from the first pixel of the other colour, or from the first point outside the
        // image.
        sizeX -= signBehavior;
        sizeY -= signEvent;

        while (isInside(sizeX, sizeY) && (image.get(sizeX, sizeY) == color)) {
            sizeX += signBehavior;
        }

        sizeX -= signBehavior;

        while (isInside(sizeX, sizeY) && (image.get(sizeX, sizeY) == color)) {
            sizeY += signEvent;
        }

        sizeY -= signEvent;

        return new Point(sizeX, sizeY, 8);
    }

    /**
     * Moves each pair of opposite corners away from their common centre by the factor
     * range / (2 * size).
     *
     * @param corners the four corners
     * @param size    divisor of the factor
     * @param range   dividend of the factor
     * @return a new array with the moved corners
     */
    public static ResultPoint[] correctCorners(ResultPoint[] corners, int size, int range) {

        final float
            expanse = range / (size * 2.0f);

        float
            centerX = (corners[0].getX() + corners[2].getX()) / 2.0f,
            centerY = (corners[0].getY() + corners[2].getY()) / 2.0f,
            rowPoint, colPoint;

        rowPoint = expanse * (corners[0].getX() - corners[2].getX());
        colPoint = expanse * (corners[0].getY() - corners[2].getY());
        ResultPoint cornerA = new ResultPoint(centerX + rowPoint, centerY + colPoint);

        ResultPoint cornerC = new ResultPoint(centerX - rowPoint, centerY - colPoint);

        centerX = (corners[1].getX() + corners[3].getX()) / 2.0f;
        centerY = (corners[1].getY() + corners[3].getY()) / 2.0f;
        rowPoint = expanse * (corners[1].getX() - corners[3].getX());
        colPoint = expanse * (corners[1].getY() - corners[3].getY());
        ResultPoint cornerB = new ResultPoint(centerX + rowPoint, centerY + colPoint);

        ResultPoint cornerD = new ResultPoint(centerX - rowPoint, centerY - colPoint);

        return new ResultPoint[]{cornerA, cornerB, cornerC, cornerD};
    }

    /**
     * Samples the line between two points and checks whether it is mostly one colour.
     *
     * @param pointA first point
     * @param pointB last point
     * @return {@code 0} if the line is mixed or empty, else {@code 1} or {@code -1} depending on
     * its colour
     */
    public final int compareBorderColors(Point pointA, Point pointB) {
        float xStep, yStep;

        final float
            longEdge = MathUtils.distance(pointA.x, pointA.y, pointB.x, pointB.y);

        // Coincident points return 0, which also avoids dividing by zero.
        if (longEdge == 0) {
            return 0;
        }

        xStep = (pointB.x - pointA.x) / longEdge;
        yStep = (pointB.y - pointA.y) / longEdge;
        float
            xLoop = pointA.x,
            yLoop = pointA.y;

        final boolean nextStart = image.get(pointA.x, pointA.y);

        int
            fullStage = (int) longEdge,
            layers = 0;

        // Counts samples that differ from the starting pixel, one unit step apart.
        for (int i = 0; i < fullStage; i++, xLoop += xStep, yLoop += yStep) {
            if (image.get(MathUtils.round(xLoop), MathUtils.round(yLoop)) != nextStart) {
                layers++;
            }
        }

        float diffGradient = (float) layers / longEdge;

        // At most 10% or at least 90% differing counts as one colour. 1 means mostly set pixels
        // and -1 mostly unset ones.
        return (diffGradient <= 0.1f || diffGradient >= 0.9f) ?
            (((diffGradient <= 0.1f) == nextStart) ? 1 : -1) :
            0;
    }

    /**
     * Samples evenly spaced points on the line from one corner to the next and packs them
     * into an int, first point in the highest bit.
     *
     * @param from  start corner
     * @param to    end corner
     * @param hatch number of points to sample
     * @return the sampled bits
     */
    public final int sampleBits(ResultPoint from, ResultPoint to, int hatch) {
        final float
            fromX = from.getX(),
            fromY = from.getY();

        // debt cancels out: stepX is (to.x - from.x) / hatch, so the last sample lands one step
        // before "to".
        final float
            debt = MathUtils.distance(fromX, fromY, to.getX(), to.getY()),
            tackX = debt / hatch,
            tackY = tackX;

        final float
            stepX = tackX * (to.getX() - fromX) / debt,
            stepY = tackY * (to.getY() - fromY) / debt;
        int value = 0;

        for (int i = 0; i < hatch; i++) {
            int x = MathUtils.round(i * stepX + fromX);
            int y = MathUtils.round(i * stepY + fromY);

            if (image.get(x, y)) {
                int
                    bitPosition = hatch - i - 1,
                    binaryFigure = 1 << bitPosition;

                value |= binaryFigure;
            }
        }

        return value;
    }

    public final boolean isInside(int x, int y) {
        return x >= 0 && x < image.getWidth() &&
                y >= 0 && y < image.getHeight();
    }

    /**
     * Whether the rounded point lies inside the image.
     *
     * @param point the point to check
     * @return the boolean
     */
    public final boolean isInImage(ResultPoint point) {
        return isInside(MathUtils.round(point.getX()), MathUtils.round(point.getY()));
    }

    /**
     * Get dimension depending on if the mode is compact
     */
    public final int getDimension() {
        // Compact adds 11 to 4 per layer, e.g. 3 layers give 23. Full adds 15 plus 2 per
        // (2*layers+6)/15, e.g. 5 layers give 20+2+15=37.
        return this.compact ? 4 * this.nbLayers + 11 : 4 * this.nbLayers + 2 *
                ((2 * this.nbLayers + 6)
                / 15) + 15;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
