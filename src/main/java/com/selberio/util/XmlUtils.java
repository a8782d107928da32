/*
 * Small DOM helpers that read the text of a node or an attribute, find a direct child by name, and
 * walk a subtree depth-first with a visitor. A lookup that cannot yield text reports this by
 * throwing XMLParseException rather than by returning null.
 */
package com.selberio.util;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtils {

    public static class XMLParseException extends Exception {
        private static final long serialVersionUID = -2320576221589295332L;

        public XMLParseException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * A node with no attributes at all throws here. A node that lacks only the named attribute
     * gets null from getNamedItem, which getNodeText turns into the "Node is null." exception.
     */
    public static final String getNodeAttribute(Node node, String attribute) throws XMLParseException {
        if (!node.hasAttributes()) {
            throw new XMLParseException("No attribute.");
        }

        NamedNodeMap nnm = node.getAttributes();
        Node attr = nnm.getNamedItem(attribute);

        return getNodeText(attr);
    }

    /**
     * Checks direct children only, in document order, compares node names exactly, and returns
     * null when none matches.
     */
    public static final Node getFirstChild(Node parent, String name) {
        Node child = parent.getFirstChild();

        while (child != null) {
            String cName = getNodeName(child);
            if (cName.equals(name)) {
                return child;
            }
            child = child.getNextSibling();
        }

        return null;
    }

    /**
     * For a node with children, only the first TEXT_NODE child is returned, so text split across
     * several text nodes comes back partial and text held only in CDATA throws "Not found text
     * node."; a childless node returns its own node value, which DOM defines as null for elements.
     */
    public static final String getNodeText(Node node) throws XMLParseException {
        if (node == null) {
            throw new XMLParseException("Node is null.");
        } else if (node.hasChildNodes()) {
            Node child = node.getFirstChild();
            // return the value of the first text child
            while (child != null) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    try {
                        return child.getNodeValue();
                    } catch (DOMException e) {
                        throw new XMLParseException("Get text failed. " + e.getMessage());
                    }
                }
                child = child.getNextSibling();
            }
            throw new XMLParseException("Not found text node.");
        } else {
            try {
                return node.getNodeValue();
            } catch (DOMException e) {
                throw new XMLParseException("Get text failed. " + e.getMessage());
            }
        }
    }

    public static final String getNodeName(Node node) {
        return node.getNodeName();
    }

    public interface ITraversalVisitor {
        /**
         *
         * @param name the node name
         * @param node
         * @throws XMLParseException
         */
        void visit(String name, Node node) throws XMLParseException;
    }

    /**
     * Visits a node before its children and recurses depth-first in sibling order; an exception
     * from the visitor stops the whole traversal.
     */
    public static final void traversalNodes(Node node, ITraversalVisitor visitor) throws XMLParseException {
        if (node == null) {
            throw new XMLParseException("Node is null.");
        } else {
            visitor.visit(getNodeName(node), node);

            Node child = node.getFirstChild();
            while (child != null) {
                traversalNodes(child, visitor);
                child = child.getNextSibling();
            }
        }
    }
}
