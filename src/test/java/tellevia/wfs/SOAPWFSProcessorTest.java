/*
 * Drives the WFS request processor with XML request bodies built by the inherited helpers,
 * checking answers and SOAP faults by substring. Most tests first register the Road feature type,
 * then insert, query or transform features through it. Failed registrations and inserts are
 * followed by queries showing nothing was stored. Read-only mode is switched through the JVM-wide
 * tellevia.run_mode property, which is cleared in a finally block.
 */
package tellevia.wfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import tellevia.RequestTestBase;

import org.junit.Test;

public class SOAPWFSProcessorTest extends RequestTestBase {
    /**
     * The answer is passed as the failure message, so a failed check prints the whole response.
     */
    private static void assertContains(String expected, String answer) {
        assertTrue(answer, answer.contains(expected));
    }

    @Test
    public void registerFeatureTypeThenDescribeAndListIt() throws Exception {
        String answer = registerRoad("misp:id=\"roads\"");
        assertContains("<misp:SchemaID>roads</misp:SchemaID><misp:TargetNamespace>" + ns + "<", answer);

        String described = send("<misp:DescribeFeatureType " + MISP + " xmlns:c=\"" + ns + "\">"
                                + "<misp:TypeName>c:Road</misp:TypeName><misp:TypeName>c:Road</misp:TypeName>"
                                + "</misp:DescribeFeatureType>");
        assertContains("targetNamespace=\"" + ns + "\"", described);
        assertContains("<xsd:element name=\"Road\" type=\"c:RoadType\"/>", described);
        // Splitting on the tag gives one more piece than there are occurrences, so one schema
        // gives 2 pieces and a count of 1; the TypeName asked for twice must not produce a second
        // schema.
        assertEquals(1, described.split("<xsd:schema").length - 1);
        // The capabilities answer declares a generated prefix of ns plus digits; the backreference
        // requires the Road name to use that same prefix.
        assertTrue(capabilities().matches(".*<misp:Name xmlns:(ns\\d+)=\"" + ns + "\">\\1:Road</misp:Name>.*"));
    }

    @Test
    public void invalidSchemasAnswerParserFaultsAndRegisterNothing() throws Exception {
        // An empty attribute string leaves out misp:id, which the parser requires.
        assertContains("<faultstring>\"id\" attribute in namespace http://www.infosharp.org/misp not found<",
                       registerRoad(""));
        // Swapping c for q makes the type reference use a prefix that no xmlns declares.
        assertContains("<faultstring>unbounded prefix [q] <",
                       send(roadSchema("misp:id=\"x\"").replace("\"c:RoadType\"/>", "\"q:RoadType\"/>")));
        assertFalse(capabilities().contains(ns));
        assertContains("<faultstring>unknown feature type [{" + ns + "}Road]", getFeature(null));
    }

    @Test
    public void insertedFeaturesComeBackFromGetFeature() throws Exception {
        registerRoad("misp:id=\"roads\"");
        // The second road passes null for length, and its expected output below has no length
        // element; its +09:00 opening time comes back shifted to UTC.
        assertContains("<misp:totalInserted>2</misp:totalInserted>",
                       insert(road("Main Street", "1200", "2020-04-01T09:30:00Z", "local", "3 4"),
                              road("caf\u00e9", null, "2021-10-15T00:00:00+09:00", "local", "1.5 -2")));
        String answer = getFeature(null);
        assertContains("<gml:featureMember xmlns:gml=\"http://www.opengis.net/gml\"><Road xmlns=\"" + ns + "\">"
                       + "<name>Main Street</name><length>1200</length><opened>2020-04-01T09:30:00Z</opened>"
                       + "<location><gml:Point srsName=\"local\"><gml:pos>3 4</gml:pos></gml:Point></location>"
                       + "</Road></gml:featureMember>", answer);
        assertContains("<name>caf\u00e9</name><opened>2021-10-14T15:00:00Z</opened><location>"
                       + "<gml:Point srsName=\"local\"><gml:pos>1.5 -2</gml:pos>", answer);
    }

    @Test
    public void badFeaturesAreRefusedAndNothingIsStored() throws Exception {
        registerRoad("misp:id=\"roads\"");
        String good = road("a", "1", "2020-01-01T00:00:00Z", "local", "0 0");
        // Each insert pairs a valid road with a bad one; the empty query at the end shows the
        // valid road in a refused request is not stored either.
        assertContains("<faultstring>element [name] occurs 0 times in [Road], expected at least 1 and at most 1<",
                       insert(good, road(null, "1", "2020-01-01T00:00:00Z", "local", "0 0")));
        assertContains("<faultstring>invalid value [x] for INTEGER column [c_length]<",
                       insert(good, road("b", "x", "2020-01-01T00:00:00Z", "local", "0 0")));
        assertContains("<faultstring>unexpected element [extra] in [Road]<",
                       insert(good.replace("</c:Road>", "<c:extra/></c:Road>")));
        assertFalse(getFeature(null).contains("featureMember"));
    }

    @Test
    public void readOnlyStorageRefusesTransactionsButAnswersQueries() throws Exception {
        registerRoad("misp:id=\"roads\"");
        System.setProperty("tellevia.run_mode", "read-only");
        try {
            assertContains("<faultstring>storage is read-only<",
                           insert(road("a", "1", "2020-01-01T00:00:00Z", "local", "0 0")));
            assertContains("<misp:FeatureCollection", getFeature(null));
        } finally {
            System.clearProperty("tellevia.run_mode");
        }
    }

    /**
     * Builds an affine transformation registration from six parameters, which must all be numbers.
     */
    private String registerTransformation(String id, String source, String target, String parameters)
        throws Exception {
        return send("<misp:RegisterCoordinateSystemTransformation " + MISP + ">"
                    + "<misp:CoordinateSystemTransformation identifier=\"" + id + "\" type=\"affine\" source=\""
                    + source + "\" target=\"" + target + "\">" + parameters
                    + "</misp:CoordinateSystemTransformation></misp:RegisterCoordinateSystemTransformation>");
    }

    @Test
    public void getFeatureTransformsThroughStoredTransformations() throws Exception {
        String local = ns + "local", mid = ns + "mid", world = ns + "world";
        // With 1 0 5 0 1 7 the expected result adds 5 and 7, so the stored point 3 4 becomes 8 11
        // in mid; b's 2 0 0 0 2 0 doubles that to 16 22 in world, reached by chaining a then b.
        assertContains("<misp:Identifier>" + ns + "a</misp:Identifier>",
                       registerTransformation(ns + "a", local, mid, "1 0 5 0 1 7"));
        registerTransformation(ns + "b", mid, world, "2 0 0 0 2 0");
        // Because c is refused, the x system stays unreachable, as the last check shows.
        assertContains("<faultstring>invalid affine parameters [1 0 x 0 1 7], numbers expected<",
                       registerTransformation(ns + "c", local, ns + "x", "1 0 x 0 1 7"));
        registerRoad("misp:id=\"roads\"");
        insert(road("a", "1", "2020-01-01T00:00:00Z", local, "3 4"));

        assertContains("<gml:Point srsName=\"" + world + "\"><gml:pos>16 22</gml:pos>", getFeature(world));
        assertContains("<gml:Point srsName=\"" + mid + "\"><gml:pos>8 11</gml:pos>", getFeature(mid));
        // With no target system the point keeps its stored local coordinates.
        assertContains("<gml:Point srsName=\"" + local + "\"><gml:pos>3 4</gml:pos>", getFeature(null));
        assertContains("<faultstring>no route to transform<", getFeature("nowhere"));
        assertContains("<faultstring>no route to transform<", getFeature(ns + "x"));
    }

    @Test
    public void badRequestsAnswerFaultsAndEnvelopedRequestsAnswer() throws Exception {
        assertContains("<faultstring>unknown request [misp:Nonsense]<", send("<misp:Nonsense " + MISP + "/>"));
        // The unclosed a element makes the body malformed, giving a soap:Server fault carrying the
        // parser's message.
        assertContains("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>XML document structures",
                       send("<misp:GetCapabilities " + MISP + "><a>"));
        assertContains("<faultstring>filter [misp:Or] not supported<",
                       send("<misp:GetFeature " + MISP + "><misp:Query typeName=\"Road\">"
                            + "<misp:Filter><misp:Or/></misp:Filter></misp:Query></misp:GetFeature>"));
        // A request wrapped in a SOAP envelope gets the same answer as a bare one, and that answer
        // is itself a SOAP body.
        String enveloped = send("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                                + "<misp:GetCapabilities " + MISP + "/></soap:Body></soap:Envelope>");
        assertEquals(capabilities(), enveloped);
        assertContains("<soap:Body><misp:Capabilities", enveloped);
    }
}
