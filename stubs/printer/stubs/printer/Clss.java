/*
 * Stand-in for a network printer and scanner (a device these machines lack): reading the CLSS commands it is sent
 * and writing its replies, in the project's own XML format (see the header comments of CLSSMakeCommand and
 * CLSSResponseCommon): <cmd xmlns:ivec="..."><ivec:contents><ivec:operation>NAME</ivec:operation>
 * <ivec:param_set servicetype="print|device|scan"><ivec:FIELD>value</ivec:FIELD>...</ivec:param_set>
 * </ivec:contents></cmd>, elements matched by the name after the prefix.
 */
package stubs.printer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

final class Clss {
    static final String DEFAULT_NS = "http://ns.example/ivec/common/";

    /** One command as received. */
    static final class Command {
        final String text;
        final String operation;
        final String service;
        /** The ivec namespace the sender declared, echoed in the reply. */
        final String namespace;
        /** Direct children of param_set: name (prefix dropped) to text (the first one of each name). */
        final Map<String, String> params;

        Command(String text, String operation, String service, String namespace, Map<String, String> params) {
            this.text = text;
            this.operation = operation;
            this.service = service;
            this.namespace = namespace;
            this.params = params;
        }

        String param(String name) {
            return params.get(name);
        }

        /** The decimal value of a parameter, or absent when it is missing or no number. */
        int number(String name, int absent) {
            String value = params.get(name);
            try {
                return value == null ? absent : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return absent;
            }
        }
    }

    private Clss() {
    }

    /** Parses a command; null when it is no CLSS XML or lacks the operation or param_set. */
    static Command parse(String text) {
        Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
        Element contents = child(root, "contents");
        Element operation = contents == null ? null : child(contents, "operation");
        Element paramSet = contents == null ? null : child(contents, "param_set");
        if (operation == null || paramSet == null) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Element e : children(paramSet)) {
            params.putIfAbsent(localName(e), e.getTextContent());
        }
        String namespace = root.getAttribute("xmlns:ivec");
        return new Command(text, operation.getTextContent().trim(), paramSet.getAttribute("servicetype"),
                namespace.isEmpty() ? DEFAULT_NS : namespace, params);
    }

    private static String localName(Element e) {
        String tag = e.getTagName();
        return tag.substring(tag.indexOf(':') + 1);
    }

    private static List<Element> children(Element parent) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static Element child(Element parent, String name) {
        for (Element e : children(parent)) {
            if (localName(e).equals(name)) {
                return e;
            }
        }
        return null;
    }

    /** A reply in the same envelope; extraNamespaces (" xmlns:x=\"...\"" or empty) go on the root. */
    static String reply(String namespace, String extraNamespaces, String operation, String service,
            CharSequence fields) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><cmd xmlns:ivec=\"" + escape(namespace) + "\""
                + extraNamespaces + "><ivec:contents><ivec:operation>" + operation
                + "</ivec:operation><ivec:param_set servicetype=\"" + escape(service) + "\">" + fields
                + "</ivec:param_set></ivec:contents></cmd>";
    }

    /** One field element. */
    static String field(String name, Object value) {
        return "<ivec:" + name + ">" + escape(String.valueOf(value)) + "</ivec:" + name + ">";
    }

    /** One element holding other fields. */
    static String group(String name, CharSequence fields) {
        return "<ivec:" + name + ">" + fields + "</ivec:" + name + ">";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
