/*
 * Stand-in for the CLSS XML reader of the maker's native library libsdk-core, shared by the
 * capability shadows in this package. It reads a GetCapabilityResponse in the project's own format
 * (header comment of sdk/core/clss/CLSSResponseCommon) the way CLSSResponseCommon reads the other
 * replies: javax.xml DOM, elements matched by the name after the prefix, trimmed decimal text.
 */
package stubs.natives;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class CapabilityXml {

    /** servicetype names by service ID (print = 0, device = 1, scan = 2), as CLSSResponseCommon. */
    static final String[] SERVICES = { "print", "device", "scan" };

    private CapabilityXml() {
    }

    /**
     * The param_set of a GetCapabilityResponse for the given service.
     *
     * @throws Exception not XML, another operation or service, or no param_set
     */
    static Element params(final String xml, final int service) throws Exception {
        final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // reports the error by the exception only, not also on stderr
        builder.setErrorHandler(new DefaultHandler());
        final Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        final Element contents = first(root, "contents");
        final Element params = first(contents, "param_set");
        if (!"GetCapabilityResponse".equals(text(contents, "operation"))
                || !SERVICES[service].equals(params.getAttribute("servicetype"))) {
            throw new Exception("not a GetCapabilityResponse of " + SERVICES[service]);
        }
        return params;
    }

    /** Child elements of parent with the given name, prefix ignored. */
    static List<Element> children(final Element parent, final String name) {
        final List<Element> found = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                final String tag = ((Element) node).getTagName();
                if (name.equals(tag.substring(tag.indexOf(':') + 1))) {
                    found.add((Element) node);
                }
            }
        }
        return found;
    }

    private static Element first(final Element parent, final String name) throws Exception {
        final List<Element> found = children(parent, name);
        if (found.isEmpty()) {
            throw new Exception("no " + name);
        }
        return found.get(0);
    }

    /** Trimmed text of the first such child, or null. */
    static String text(final Element parent, final String name) {
        final List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** The first such child's decimal value, absent when there is none; other text throws. */
    static int number(final Element parent, final String name, final int absent) {
        final String value = text(parent, name);
        return value == null ? absent : Integer.parseInt(value);
    }

    /** The decimal values of all such children, in order. */
    static int[] numbers(final Element parent, final String name) {
        final List<Element> found = children(parent, name);
        final int[] values = new int[found.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(found.get(i).getTextContent().trim());
        }
        return values;
    }
}
