/*
 * Accepts WFS/MISP requests over HTTP and hands each one to a ConnectionHandler that answers on
 * the response stream. POST bodies go straight to the handler. GET query parameters are first
 * checked, then rebuilt into an equivalent MISP XML request that is fed to the handler as if it
 * were a body. Validation errors are sent back as SOAP fault documents. Both entry points reload
 * the configuration, logging and switches on every call, before doing anything else.
 */
package tellevia.server;

import tellevia.global_switch.ImplementationSwitches;
import tellevia.sql.DatabaseConnectionException;
import tellevia.util.FatalException;
import tellevia.util.LogWriter;
import tellevia.util.ParseException;
import tellevia.util.PropertyReader;
import tellevia.wfs.SOAPFaultDocumentBuilder;
import tellevia.xml.URI;
import tellevia.xml.util.XMLFormatConverter;
import tellevia.xml.util.XPointerUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public class TelleviaServlet extends HttpServlet {
	private static final long serialVersionUID = 0;
	/**
	 * Counter handed to each new ConnectionHandler; it is shared by all requests and only read or
	 * incremented inside the synchronized block in handleConnection.
	 */
	private long connectionID = 0;

	/**
	 * Reads the default property file twice through the class loader, once as a stream for the
	 * properties and once as a URL for the log setup, so that file must be on the classpath.
	 */
	private void initializeEnvironment() throws FatalException {
		PropertyReader.initialize
			(this.getClass().getClassLoader()
			 .getResourceAsStream(PropertyReader.getDefaultPropertyFile()));
		LogWriter.initialize(this.getClass().getClassLoader()
							 .getResource(PropertyReader.getDefaultPropertyFile()));
		ImplementationSwitches.createInstance();
	}
		
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws IOException {
		try { initializeEnvironment(); }
		catch(FatalException e) { throw new IOException("configuration error: " + e.getMessage()); }

		LogWriter.qwrite("INFO", "query = [" + request.getQueryString() + "]");

		response.setContentType("text/xml; charset=UTF-8"); // UTF-8

		// ?wsdl GET return WSDL data
		if(request.getQueryString() != null && request.getQueryString().equals("wsdl")) {
			response.getOutputStream().print(getWSDL());
			return;
		}

		String service = getParameter(request, "SERVICE");
		String version = getParameter(request, "VERSION");
		String req = getParameter(request, "REQUEST");

		// check SERVICE name
		if(service == null) {
			returnError("no SERVICE parameter found. add SERVICE parameter.\n format: SERVICE=WFS", response);
			return;
		}
		if(!service.equals("WFS") && !service.equals("MISP")) {
			returnError("SERVICE type [" + service + "] unsupported, " +
						"expected was WFS or MISP",
						response);
			return;
		}

		// check VERSION No.
		if(version == null) {
			if(req == null || !req.equals("GetCapabilities")) {
				returnError("no VERSION parameter found. add VERSION parameter.\n format: VERSION=1.1.0",
							response);
				return;
			}
		} else {
			if(!version.equals("1.1.0")  &&  !version.equals("1.0.0")) {
				returnError("VERSION [" + version + "] not supported," +
							" use VERSION=1.1.0 or 1.0.0",
							response);
				return;
			}
		}

		// get NAMESPACE parameter
		String namespaceParam = getParameter(request, "NAMESPACE");
		Map<String, String> namespaceMap;
		// Without NAMESPACE the map is empty, so the built request declares only the fixed
		// prefixes.
		if(namespaceParam == null) {
			namespaceMap = new TreeMap<String, String>();
		} else {
			try { namespaceMap = XPointerUtil.parseXmlnsString(namespaceParam); }
			catch(ParseException e) { returnError(e.getMessage(), response); return; }
		}

		// check REQUEST name
		if(req == null) {
			returnError("no REQUEST found. add REQUEST parameter.", response);
			return;
		}

		String reqStr = null;
		// The builder methods report bad TYPENAME, BBOX or FILTER input as IOException, which the
		// catch below turns into a SOAP fault instead of an HTTP error.
		try {
			if(req.equals("GetCapabilities")) {
				reqStr = "<_misp:GetCapabilities xmlns:_misp=\"" + URI.MISP + "\"/>";
			} else if(req.equals("DescribeFeatureType")) {
				reqStr = getDescribeFeatureTypeRequest(request, namespaceMap);
			} else if(req.equals("GetFeature")) {
				reqStr = getGetFeatureRequest(request, namespaceMap);
			} else if(req.equals("Transaction") || req.equals("RegisterFeatureType") ||
					  req.equals("RegisterCoordinateSystemTransformation")) {
				returnError("REQUEST [" + req + "] by http GET method" +
							" not supported yet." +
							" Use http POST instead.",
							response);
				return;
			} else {
				returnError("bad REQUEST [" + req + "]", response);
				return;
			}
			System.err.println(reqStr);
			// The rebuilt XML follows the same handler path as a POST body.
			handleConnection(new ByteArrayInputStream(reqStr.getBytes()), response.getOutputStream());
		} catch(IOException e) { returnError(e.getMessage(), response); }
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws IOException {
		try { initializeEnvironment(); }
		catch(FatalException e) { throw new IOException("configuration error: " + e.getMessage()); }

		response.setContentType("text/xml; charset=UTF-8"); // UTF-8

		handleConnection(request.getInputStream(), response.getOutputStream());
	}

	private void handleConnection(InputStream in, OutputStream out) throws IOException {
		ConnectionHandler c;
		try {
			// The lock covers only creating the handler and taking the ID, so each handler gets a
			// distinct connectionID (0, 1, 2, ...), while run() below executes outside the lock
			// and requests proceed concurrently.
			synchronized (this) {
				c = new ConnectionHandler(in, out,
										  PropertyReader.getProperty("tellevia.db.name"),
										  PropertyReader.getProperty("tellevia.db.uid"),
										  PropertyReader.getProperty("tellevia.db.pass"),
										  false, false, "servlet", true, false, null, connectionID);
				connectionID++;
			}
		} catch (DatabaseConnectionException e) { throw new IOException(e.getMessage()); }

		c.run();
	}

	/**
	 * Writes a SOAP fault carrying the message to the response body; the content type has already
	 * been set by the caller. If building or serializing the fault fails, the trace is only
	 * printed, so the client may receive an incomplete body.
	 */
	private void returnError(String errorMessage, HttpServletResponse response)
		throws IOException {
		try { XMLFormatConverter.print(new SOAPFaultDocumentBuilder(errorMessage).newDocument(),
									   response.getOutputStream()); }
		catch (ParserConfigurationException e) { e.printStackTrace(); }
		catch (TransformerException e) { e.printStackTrace(); }
	}

	private String getDescribeFeatureTypeRequest(HttpServletRequest request, Map<String, String> namespaceMap)
		throws IOException {

		String typeNameParam = getParameter(request, "TYPENAME");
		if(typeNameParam == null)
			throw new IOException("no TYPENAME parameter found. add TYPENAME parameter.");
		
		StringBuilder buf = new StringBuilder();
		buf.append("<_misp:DescribeFeatureType xmlns:_misp=\"" + URI.MISP + "\"");
		// Each namespace entry becomes an attribute: a null key yields a default xmlns="..."
		// declaration, and a key such as app yields xmlns:app="...".
		for(Iterator<Entry<String, String>> i = namespaceMap.entrySet().iterator(); i.hasNext();) {
			Entry<String, String> e = i.next();
			buf.append(" ");
			if(e.getKey() == null) {
				buf.append("xmlns=\"");
				buf.append(e.getValue());
				buf.append("\"");
			} else {
				buf.append("xmlns:");
				buf.append(e.getKey());
				buf.append("=\"");
				buf.append(e.getValue());
				buf.append("\"");
			}
		}
		// <_misp:DescribeFeatureType>
		buf.append(">\n");
		// TYPENAME
		buf.append(" ");
		buf.append("<_misp:TypeName>");
		// TYPENAME is copied into the element text as given, so any XML characters in it become
		// part of the markup.
		buf.append(typeNameParam);
		buf.append("</_misp:TypeName>");
		buf.append("</_misp:DescribeFeatureType>");

		return buf.toString();
	}

	private String getGetFeatureRequest(HttpServletRequest request, Map<String, String> namespaceMap)
		throws IOException {

		String typeNameParam = getParameter(request, "TYPENAME");
		if(typeNameParam == null)
			throw new IOException("no TYPENAME parameter found. add TYPENAME parameter.");
		String bbox = getParameter(request, "BBOX");
		String filter = getParameter(request, "FILTER");
		// Supplying both BBOX and FILTER fails first; any BBOX alone is then rejected too, so only
		// FILTER or neither reaches the builder.
		if(bbox != null  &&  filter != null) throw new IOException("BBOX and FILTER is exclusive.");
		// not supported yet.
		if(bbox != null) throw new IOException("BBOX parameter is not supported yet.");

		StringBuilder buf = new StringBuilder();
		buf.append("<_misp:GetFeature xmlns:_misp=\"" + URI.MISP + "\"");
		buf.append(" xmlns:_gml=\"" + URI.GML + "\"");
		for(Iterator<Entry<String, String>> i = namespaceMap.entrySet().iterator(); i.hasNext();) {
			Entry<String, String> e = i.next();
			buf.append(" ");
			if(e.getKey() == null) {
				buf.append("xmlns=\"");
				buf.append(e.getValue());
				buf.append("\"");
			} else {
				buf.append("xmlns:");
				buf.append(e.getKey());
				buf.append("=\"");
				buf.append(e.getValue());
				buf.append("\"");
			}
		}
		// <_misp:GetFeature>
		buf.append(">\n");
		// <_misp:Query>
		buf.append(" <_misp:Query typeName=\"");
		buf.append(typeNameParam);
		buf.append("\">\n");
		// FILTER
		if(filter != null) {
			// FILTER is spliced in verbatim and must itself be well-formed filter XML using
			// prefixes declared on GetFeature.
			buf.append(filter);
		}
		// BBOX
		else if(bbox != null) {
			String[] values = bbox.split(",");
			if(values.length != 4) throw new IOException("invalid BBOX parameter.");
		}
		else {
			// With neither FILTER nor BBOX, a True filter is emitted so the query matches every
			// feature of the type.
			buf.append("  <_misp:Filter>\n");
			buf.append("   <_misp:True/>\n");
			buf.append("  </_misp:Filter>\n");
		}
		// </_misp:Query>
		buf.append(" </_misp:Query>\n");
		// </_misp:GetFeature>
		buf.append("</_misp:GetFeature>");
		
		LogWriter.qwrite("INFO", "wfs query = [" + buf.toString() + "]");
		return buf.toString();
	}

	/**
	 * Returns a definition element with no content.
	 */
	private String getWSDL() throws IOException {
		StringBuilder buf = new StringBuilder();
		buf.append("<wsdl:definition xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\">");
		buf.append("</wsdl:definition>");
		return buf.toString();
	}

	/**
	 * Tries the upper-case name first, then the all-lower-case name. For example, SERVICE is found
	 * as SERVICE or as service, but not as Service.
	 */
	private String getParameter(HttpServletRequest request, String paramName) {
		String value = request.getParameter(paramName);
		if(value == null) value = request.getParameter(paramName.toLowerCase());
		return value;
	}
}
