package io.dcloud.common.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the host runtime's XmlUtil: an XML document as a tree of DHNode.
 */
public class XmlUtil {
    public static class DHNode {
        public final String name;
        public final HashMap<String, String> attributes = new HashMap<String, String>();
        public final ArrayList<DHNode> children = new ArrayList<DHNode>();

        public DHNode(String name) {
            this.name = name;
        }
    }

    /**
     * The root element of the document, or null when it does not parse.
     */
    public static DHNode XML_Parser(InputStream in) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            ArrayList<DHNode> stack = new ArrayList<DHNode>();
            DHNode root = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    DHNode node = new DHNode(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (stack.isEmpty()) {
                        root = node;
                    } else {
                        stack.get(stack.size() - 1).children.add(node);
                    }
                    stack.add(node);
                } else if (event == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
            return root;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The node's first child of that name, or null.
     */
    public static DHNode getElement(DHNode node, String name) {
        ArrayList<DHNode> list = getElements(node, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The node's children of that name; none for a null node.
     */
    public static ArrayList<DHNode> getElements(DHNode node, String name) {
        ArrayList<DHNode> list = new ArrayList<DHNode>();
        if (node != null) {
            for (DHNode child : node.children) {
                if (child.name.equals(name)) {
                    list.add(child);
                }
            }
        }
        return list;
    }

    public static String getAttributeValue(DHNode node, String name) {
        return node == null ? null : node.attributes.get(name);
    }
}
