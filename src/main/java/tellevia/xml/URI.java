package tellevia.xml;

/**
 * 名前空間 URI の定数。
 */
public class URI {
    private URI() {}

    /** MISP 要求・応答の名前空間 */
    public static final String MISP = "http://www.infosharp.org/misp";
    /** GML の名前空間 */
    public static final String GML = "http://www.opengis.net/gml";
    /** XML Schema の名前空間 */
    public static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    /** SOAP 1.1 エンベロープの名前空間 */
    public static final String SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
}
