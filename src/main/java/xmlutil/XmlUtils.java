package xmlutil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Text helpers for the GPX and layer files: reading a descendant's text and escaping values.
 */
public final class XmlUtils {
    private XmlUtils() {
    }

    // Text of the first descendant with this tag name, "" when there is none
    public static String getText(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        return nl.getLength() > 0 ? nl.item(0).getTextContent() : "";
    }

    public static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
