package tellevia.geometry;

public class CoordinateSystem {
    private String srsName;

    public CoordinateSystem() { 
        srsName = null; 
    }

    public CoordinateSystem(String srsName) {
        this.srsName = srsName;
    }

    /**
     * Get the name of the coordinate system.
     *
     * @return A string representing the coordinate system.
     */
    public String getSrsName() { return srsName; }

    /**
     * Get the number of axes of the coordinate system.
     *
     * @return getDimension() always returns 2.
     */
    public int getDimension() { 
        // TODO: support other dimensions
        return 2;
    }

    /**
     * Equality rests on srsName alone; two systems with null names are equal. This is what makes
     * instances usable as the dictionary's map keys.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof CoordinateSystem)) {
            return false;
        }

        CoordinateSystem c = (CoordinateSystem) obj;

        if (srsName == null) {
            return c.getSrsName() == null;
        } else {
            return srsName.equals(c.getSrsName());
        }
    }

    /**
     * Kept consistent with equals: a null name hashes to 0.
     */
    @Override
    public int hashCode() {
        if (srsName == null) {
            return 0;
        }
        return srsName.hashCode();
    }
}
