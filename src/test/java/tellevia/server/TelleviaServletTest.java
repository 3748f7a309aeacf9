/*
 * Runs TelleviaServlet inside an embedded Jetty server and checks it over real HTTP. The server is
 * started once for the class and stopped after all tests, so the tests share one servlet and
 * whatever it has stored. The http helper sends a GET when the body is null and a POST otherwise,
 * and returns the response body as UTF-8 text that the tests search for fragments of XML answers
 * or faults.
 */
package tellevia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import tellevia.RequestTestBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The servlet in a Jetty 9.4 container, as web.xml maps it. */
public class TelleviaServletTest extends RequestTestBase {
    private static Server server;
    private static String url;

    @BeforeClass
    public static void startJetty() throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(TelleviaServlet.class, "/tellevia");
        server.setHandler(context);
        server.start();
        // Port 0 lets the operating system pick a free port; the first connector is that one, and
        // getLocalPort reports the bound port only after start.
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/tellevia";
    }

    @AfterClass
    public static void stopJetty() throws Exception {
        server.stop();
    }

    private static String http(String query, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
        if (body != null) {
            // Enabling output turns the request into a POST; the body must be written before
            // getInputStream sends the request.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for HTTP error statuses, so the fault checks below only pass when
        // faults come back with a non-error status.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void getAndPostRequestsAreAnswered() throws Exception {
        // The schema is registered and a feature inserted by POST first, because the GET queries
        // after them ask for that type and feature.
        assertTrue(http("", roadSchema("misp:id=\"roads\"")).contains("<misp:SchemaID>roads<"));
        assertTrue(http("", "<misp:Transaction " + MISP + " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:c=\""
                        + ns + "\"><misp:Insert>" + road("a", "1", "2020-01-01T00:00:00Z", "local", "3 4")
                        + "</misp:Insert></misp:Transaction>").contains("<misp:totalInserted>1<"));
        // NAMESPACE binds the prefix c used in TYPENAME to the test namespace.
        String names = "&TYPENAME=c:Road&NAMESPACE=xmlns(c=" + ns + ")";
        assertTrue(http("?SERVICE=WFS&REQUEST=GetCapabilities", null).contains("=\"" + ns + "\">"));
        assertTrue(http("?SERVICE=WFS&VERSION=1.1.0&REQUEST=DescribeFeatureType" + names, null)
                   .contains("targetNamespace=\"" + ns + "\""));
        assertTrue(http("?SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature" + names, null)
                   .contains("<name>a</name><length>1</length>"));
        assertEquals("<wsdl:definition xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"></wsdl:definition>",
                     http("?wsdl", null));
    }

    @Test
    public void badParametersAnswerTheServletsFaults() throws Exception {
        assertTrue(http("?REQUEST=GetCapabilities", null).contains("<faultstring>no SERVICE parameter found."));
        assertTrue(http("?SERVICE=WFS&VERSION=2.0.0&REQUEST=GetFeature", null)
                   .contains("<faultstring>VERSION [2.0.0] not supported"));
        assertTrue(http("?SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature", null)
                   .contains("<faultstring>no TYPENAME parameter found."));
        // xmlns(c) names a prefix without a namespace URI.
        assertTrue(http("?SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature&TYPENAME=c:Road&NAMESPACE=xmlns(c)", null)
                   .contains("<faultstring>invalid NAMESPACE parameter [xmlns(c)]"));
    }
}
