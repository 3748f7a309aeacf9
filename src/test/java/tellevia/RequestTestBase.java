/*
 * Test helpers that build MISP request strings and run each one through a ConnectionHandler on
 * in-memory streams, returning the answer as text or bytes. The feature helpers place everything
 * in the instance's ns namespace, bound to the prefix c.
 */
package tellevia;

import tellevia.global_switch.ImplementationSwitches;
import tellevia.server.ConnectionHandler;
import tellevia.util.PropertyReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Sends requests through ConnectionHandler, as the daemon and the servlet do, to the database
 * that tellevia.properties names. Each test uses its own namespace, so the tests share that
 * database without seeing each other's features.
 */
public abstract class RequestTestBase {
    /**
     * Attribute text spliced into a root start tag to bind the misp prefix.
     */
    public static final String MISP = "xmlns:misp=\"http://www.infosharp.org/misp\"";

    /**
     * Serves as the schema's targetNamespace and as the URI of the c prefix in every road request.
     */
    protected final String ns = "http://example.org/t" + System.nanoTime();

    public static String send(String request) throws Exception {
        // The answer is decoded as UTF-8, matching how the request was encoded, and neither
        // direction is gzipped.
        return new String(send(request.getBytes(StandardCharsets.UTF_8), false, false), StandardCharsets.UTF_8);
    }

    /** Sends the request bytes as they are, with the daemon's gzip options, and returns the answer's bytes. */
    public static byte[] send(byte[] request, boolean gzipReceive, boolean gzipSend) throws Exception {
        // Called before every request. The handler runs on this thread, so the whole answer is in
        // out when run returns.
        ImplementationSwitches.createInstance();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ConnectionHandler(new ByteArrayInputStream(request), out,
                              PropertyReader.getProperty("tellevia.db.name"),
                              PropertyReader.getProperty("tellevia.db.uid"),
                              PropertyReader.getProperty("tellevia.db.pass"),
                              gzipReceive, gzipSend, "test", false, false, null, 0).run();
        return out.toByteArray();
    }

    protected String registerRoad(String id) throws Exception {
        return send(roadSchema(id));
    }

    /**
     * id is raw attribute text placed inside the xsd:schema start tag. The type has a required
     * name, an optional length, a required opened value and a gml point location.
     */
    protected String roadSchema(String id) {
        return "<misp:RegisterFeatureType " + MISP + ">"
                    + "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                    + " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:c=\"" + ns + "\" targetNamespace=\"" + ns + "\""
                    + " elementFormDefault=\"qualified\" " + id + ">"
                    + "<xsd:complexType name=\"RoadType\"><xsd:sequence>"
                    + "<xsd:element name=\"name\" type=\"xsd:string\"/>"
                    + "<xsd:element name=\"length\" type=\"xsd:integer\" minOccurs=\"0\"/>"
                    + "<xsd:element name=\"opened\" type=\"xsd:dateTime\"/>"
                    + "<xsd:element name=\"location\" type=\"gml:PointPropertyType\"/>"
                    + "</xsd:sequence></xsd:complexType>"
                    + "<xsd:element name=\"Road\" type=\"c:RoadType\"/></xsd:schema></misp:RegisterFeatureType>";
    }

    protected static String road(String name, String length, String opened, String srsName, String pos) {
        // A null name or length leaves that element out, and every value is inserted exactly as
        // given.
        return "<c:Road>" + (name == null ? "" : "<c:name>" + name + "</c:name>")
            + (length == null ? "" : "<c:length>" + length + "</c:length>")
            + "<c:opened>" + opened + "</c:opened><c:location><gml:Point srsName=\"" + srsName + "\">"
            + "<gml:pos>" + pos + "</gml:pos></gml:Point></c:location></c:Road>";
    }

    protected String insert(String... roads) throws Exception {
        // All roads go into one Insert of one Transaction, which also binds gml and c so that the
        // road() fragments resolve.
        return send("<misp:Transaction " + MISP + " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:c=\"" + ns
                    + "\"><misp:Insert>" + String.join("", roads) + "</misp:Insert></misp:Transaction>");
    }

    protected String getFeature(String srsName) throws Exception {
        // The srsName attribute appears only when one is given, which decides whether the server
        // converts coordinates. The True filter is the only filter the server accepts.
        return send("<misp:GetFeature " + MISP + " xmlns:c=\"" + ns + "\"><misp:Query typeName=\"c:Road\""
                    + (srsName == null ? "" : " srsName=\"" + srsName + "\"")
                    + "><misp:Filter><misp:True/></misp:Filter></misp:Query></misp:GetFeature>");
    }

    protected static String capabilities() throws Exception {
        // Static because the request needs no namespace.
        return send("<misp:GetCapabilities " + MISP + "/>");
    }
}
