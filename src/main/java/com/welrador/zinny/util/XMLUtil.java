/*
 * Parses an XML text and flattens it into a map from element name to trimmed text, keeping only
 * leaf elements, in document order.
 */
package com.welrador.zinny.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class XMLUtil {

    private XMLUtil() {
    }

    /** The text of each leaf element, by element name. */
    public static Map<String, String> convertNodesFromXml(String xml) throws Exception {
        // Throws on text that is not well-formed XML; the default factory is not namespace-aware,
        // so names keep any prefix.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        Map<String, String> result = new LinkedHashMap<String, String>();
        collect(document.getDocumentElement(), result);
        return result;
    }

    /**
     * For <r><a>1</a><b><c> 2 </c></b></r> the result is {a="1", c="2"}, with b and r skipped; a
     * root without child elements becomes the only entry.
     */
    private static void collect(Element element, Map<String, String> result) {
        NodeList children = element.getChildNodes();
        // A leaf is an element with no element children; text, comments and attributes do not
        // count.
        boolean leaf = true;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                leaf = false;
                collect((Element) child, result);
            }
        }
        if (leaf) {
            // A name seen twice keeps its first position but the last text.
            result.put(element.getNodeName(), element.getTextContent().trim());
        }
    }
}
