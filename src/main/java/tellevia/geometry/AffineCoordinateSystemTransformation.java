/*
 * Maps a point from the source coordinate system to the target one through an affine matrix, and
 * writes the matrix out as text. The transform reads rows 0 and 1 of the matrix. Each row holds
 * three coefficients that are applied to (x, y, 1), so a row {a, b, c} yields a*x + b*y + c.
 */
package tellevia.geometry;

import tellevia.util.LogWriter;

public class AffineCoordinateSystemTransformation extends CoordinateSystemTransformation {
    private double[][] matrix;

    public AffineCoordinateSystemTransformation
    (String identifier,
     CoordinateSystem sourceCS,
     CoordinateSystem targetCS,
     double[][] matrix) {
        super(identifier, sourceCS, targetCS);
        this.matrix = matrix.clone();
    }

    public double[][] getMatrix() {
        return matrix;
    }

    @Override
    public String getTransformName() {
        return "affine";
    }

    @Override
    public String encode() {
        // Flattens the matrix row by row into one space-separated line. A space goes before every
        // value except the first, so {{1,0,5},{0,1,7}} gives "1.0 0.0 5.0 0.0 1.0 7.0".
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                if (i != 0 || j != 0) {
                    buf.append(" ");
                }
                buf.append(matrix[i][j]);
            }
        }
        return buf.toString();
    }

    /**
     * TODO: support higher dimensions
     *       need more coefficients for the affine coordinate system transformation.
     */
    @Override
    public DrmPoint transform(DrmPoint point)
        throws TransformationException {
        
        int dim = point.getDimension();
        // A point with fewer axes than the matrix has rows is rejected before any arithmetic.
        if (dim < matrix.length) {
            throw new TransformationException("dimension mismatch");
        }

        assert dim >= 2;
        // Only x and y are transformed; any further axes of the point are dropped.
        if (dim > 2) { dim = 2; }

        // Builds homogeneous input (x, y, 1); the trailing 1 picks up the translation column of
        // each row.
        double[] org = new double[dim+1];
        org[0] = point.getX();
        org[1] = point.getY();
        org[2] = 1;

        double[] val = new double[dim];
        for (int axis = 0; axis < dim; axis++) {
            val[axis] = 0;
            // Each output axis is the dot product of one matrix row with (x, y, 1). For example,
            // row {2, 0, 3} and point (4, 5) give 2*4 + 0*5 + 3*1 = 11.
            for (int i = 0; i < dim+1; i++) {
                val[axis] += matrix[axis][i] * org[i];
                LogWriter.qwrite("DEBUG", "ret[", axis, "] += ", matrix[axis][i], " * ", org[i]);
            }
        }

        DrmPoint ret = new DrmPoint(val[0], val[1]);
        // The result is tagged with the target system's name, not the source's.
        ret.setSrsName(getTargetCS().getSrsName());
        return ret;
    }
}
