/*
 * Checks that a TransformationContext built without a target refuses a point that carries an
 * srsName.
 */
package tellevia.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TransformationContextTest {
    @Test
    public void contextWithoutTargetRefusesAGeometryInACoordinateSystem() {
        DrmPoint p = new DrmPoint(3, 4);
        p.setSrsName("local");
        try {
            new TransformationContext().transform(p);
            // Reached only if transform returns normally.
            fail("transformed without a target");
        } catch (TransformationException e) {
            assertEquals("no target coordinate system", e.getMessage());
        }
    }
}
