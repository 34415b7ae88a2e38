/*
 * Evaluates XPath expressions against XML held in a string, parsing the text into a fresh
 * namespace-aware DOM on every call through parseXml.
 */
package weaver.monitor.robot.core.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every method is static, and each call builds its own factory and XPath, so no state is shared
 * between calls.
 */
public class XPathLocator {


    /**
     * Returns every node the expression selects. An expression whose result is not a node set
     * makes evaluate throw.
     */
    public static NodeList findNodes(String xml, String xpathExpr) throws Exception {
        Document doc = parseXml(xml);
        XPath xpath = XPathFactory.newInstance().newXPath();
        return (NodeList) xpath.compile(xpathExpr).evaluate(doc, XPathConstants.NODESET);
    }
    /**
     * Returns the XPath string value of the result. For a node set that is the text of its first
     * node in document order, or an empty string when nothing matches.
     */
    public static String findValue(String xml, String xpathExpr) throws Exception {
        Document doc = parseXml(xml);
        XPath xpath = XPathFactory.newInstance().newXPath();
        return xpath.compile(xpathExpr).evaluate(doc);
    }
    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parser features are set through SecurityUtil before the builder is created, so they
        // apply to every parse here.
        SecurityUtil.setDBFFeature(factory);
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The XML is read from a character stream, so any encoding named in its declaration plays
        // no part in decoding.
        return builder.parse(new InputSource(new StringReader(xml)));
    }
}
