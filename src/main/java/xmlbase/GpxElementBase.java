package xmlbase;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the items read from the app's XML files (GPX waypoints, map layers): display flags and
 * the child-element helpers the parsers use.
 */
public abstract class GpxElementBase {
    public static final int FLAG_VISIBLE = 2;
    public static final int FLAG_SELECTED = 8;

    public int flags;

    public abstract void parseElement(Element element) throws ParseException;

    public final boolean isSelected() {
        return (this.flags & FLAG_SELECTED) != 0;
    }

    public final void setSelected(boolean selected) {
        this.flags = selected ? this.flags | FLAG_SELECTED : this.flags & ~FLAG_SELECTED;
    }

    public final void setVisible(boolean visible) {
        this.flags = visible ? this.flags | FLAG_VISIBLE : this.flags & ~FLAG_VISIBLE;
    }

    // First direct child with this tag name, or null
    public static Element getChildElement(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
                return (Element) n;
            }
        }
        return null;
    }

    // Text of the first direct child with this tag name, "" when there is none
    public static String getChildText(Element parent, String tag) {
        Element child = getChildElement(parent, tag);
        return child != null ? child.getTextContent() : "";
    }
}
