/*
 * A two-dimensional point with fixed x and y. Transforming it passes the point itself to the
 * transformation's own point method and returns whatever that gives back.
 */
package tellevia.geometry;

/**
 * 二次元の点。
 */
public class DrmPoint extends DrmGeometry {
    private double x;
    private double y;

    public DrmPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }
    public double getY() { return y; }

    /**
     * @return 座標の次元 (常に 2)
     */
    public int getDimension() { return 2; }

    @Override
    public DrmPoint transform(CoordinateSystemTransformation trans) throws TransformationException {
        return trans.transform(this);
    }
}
