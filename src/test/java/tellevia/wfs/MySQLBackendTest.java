/*
 * Runs the register, insert and GetFeature round trip with the tellevia.db.backend property set to
 * mysql before each test and cleared after it, so other tests keep their default backend.
 */
package tellevia.wfs;

import static org.junit.Assert.assertTrue;

import tellevia.RequestTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The register, insert and query round trip on MariaDB. */
public class MySQLBackendTest extends RequestTestBase {
    @Before
    public void selectMySQL() {
        System.setProperty("tellevia.db.backend", "mysql");
    }

    @After
    public void restoreBackend() {
        System.clearProperty("tellevia.db.backend");
    }

    @Test
    public void registerInsertAndGetFeature() throws Exception {
        assertTrue(registerRoad("misp:id=\"roads\"").contains("<misp:SchemaID>roads<"));
        assertTrue(insert(road("caf\u00e9", "7", "2021-10-15T00:00:00+09:00", "local", "3 4"))
                   .contains("<misp:totalInserted>1<"));
        String answer = getFeature(null);
        // The +09:00 time comes back in UTC, 2021-10-15T00:00 minus nine hours giving
        // 2021-10-14T15:00:00Z, and the non-ASCII name must survive storage unchanged.
        assertTrue(answer, answer.contains("<name>caf\u00e9</name><length>7</length><opened>2021-10-14T15:00:00Z</opened>"
                                           + "<location><gml:Point srsName=\"local\"><gml:pos>3 4</gml:pos>"));
    }
}
