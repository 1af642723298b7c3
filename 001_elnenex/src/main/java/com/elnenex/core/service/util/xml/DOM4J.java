package com.elnenex.core.service.util.xml;

import com.elnenex.core.service.ValidationException;
import com.elnenex.core.service.util.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;
import org.dom4j.XPath;
import org.dom4j.io.XMLWriter;

/**
 * Static dom4j helpers. Most modifying methods change the passed tree in place and return the same
 * object.
 */
public class DOM4J {

    private DOM4J() {
    }

    public static Document parse(final String document) throws ValidationException {

        try {
            return SAX.getReader().read(new StringReader(document));
        }
        catch (final DocumentException e) {
            // The message carries the whole input text as well as the parser's message.
            throw new ValidationException("Failed to parse: " + document + ". " + e.getMessage());
        }
    }

    public static Document parse(final InputStream document) throws ValidationException {

        try {
            return SAX.getReader().read(document);
        }
        catch (final DocumentException e) {

            throw new ValidationException(e.getMessage());
        }
        finally {

            // The stream is closed whether parsing succeeds or fails, so callers must not read it
            // afterwards.
            Closeables.close(document, false);
        }
    }

    public static List<Element> selectChildElements(final Element parent, final String elementName, final URI namespaceURI) {

        final List<Element> results = new ArrayList<Element>();
        if (parent != null && elementName != null) {

            // namespaceURI must be non-null, since only parent and elementName are checked. If
            // either of those is null, the result is an empty list. Matching is by local name and
            // namespace URI.
            final Iterator<?> elementIter = parent.elementIterator(QName.get(elementName, Namespace.get(namespaceURI.toString())));

            while (elementIter.hasNext()) {
                results.add((Element) elementIter.next());
            }
        }

        return results;
    }

    public static Element selectChildElement(final Element parent, final String elementName, final URI namespaceURI) {

        if (parent != null && elementName != null) {

            final Iterator<?> elementIter = parent.elementIterator(QName.get(elementName, Namespace.get(namespaceURI.toString())));
            // Returns the first matching child only. Returns null when there is none, or when
            // parent or elementName is null.
            if (elementIter.hasNext()) {
                return (Element) elementIter.next();
            }
        }

        return null;
    }

    public static List<Element> selectElements(final Document document, final String xpathExpression, final Map<String, URI> namespaces) {

        final XPath xpath = DocumentHelper.createXPath(xpathExpression);
        // namespaces and each URI in it must be non-null. Their keys are the prefixes the
        // expression may use.
        final Map<String, String> namespaceURIs = new HashMap<String, String>(namespaces.size());
        for (final Map.Entry<String, URI> namespace : namespaces.entrySet()) {
            namespaceURIs.put(namespace.getKey(), namespace.getValue().toString());
        }
        xpath.setNamespaceURIs(namespaceURIs);

        // The expression should select elements only, because any other node types would end up in
        // a list typed as Element.
        return xpath.selectNodes(document);
    }

    public static List<Element> selectElements(final Document document, final String xpathExpression, final String namespacePrefix, final URI namespaceURI) {
        return selectElements(document, xpathExpression, Collections.singletonMap(namespacePrefix, namespaceURI));
    }

    public static Element selectElement(final Document document, final String xpathExpression, final Map<String, URI> namespaces) {

        final List<Element> elements = selectElements(document, xpathExpression, namespaces);
        // Zero matches and several matches both give null, so a caller cannot tell them apart.
        return elements.size() == 1 ? elements.get(0) : null;
    }

    public static Element selectElement(final Document document, final String xpathExpression, final String namespacePrefix, final URI namespaceURI) {

        final List<Element> elements = selectElements(document, xpathExpression, namespacePrefix, namespaceURI);
        return elements.size() == 1 ? elements.get(0) : null;
    }

    public static List<Element> selectElements(final Element element, final String xpathExpression, final String namespacePrefix, final URI namespaceURI) {

        final XPath xpath = DocumentHelper.createXPath(xpathExpression);
        xpath.setNamespaceURIs(Collections.singletonMap(namespacePrefix, namespaceURI.toString()));

        return xpath.selectNodes(element);
    }

    public static Element selectElement(final Element element, final String xpathExpression, final String namespacePrefix, final URI namespaceURI) {

        final List<Element> elements = selectElements(element, xpathExpression, namespacePrefix, namespaceURI);
        return elements.size() == 1 ? elements.get(0) : null;
    }

    public static void replaceElement(final Element element, final Element replacement) {

        // The element must have a parent element. The root has none, so it cannot be replaced
        // here. The replacement takes the same position among its siblings.
        final List parentContent = element.getParent().content();
        parentContent.set(parentContent.indexOf(element), replacement);
    }

    /**
     * Replace the specified node with another, REGARDLESS OF WHAT THAT NODE HAPPENS TO BE!
     * @param node node to be replaced, can be anything - element, namespace, CDATA, etc
     * @param replacement to replace the current node - again, can be anything
     */
    public static void replaceNode(final Node node, final Node replacement) {

        final List parentContent = node.getParent().content();
        parentContent.set(parentContent.indexOf(node), replacement);
    }

    public static void addContentToElement(final Element elementWithContentToAdd, final Element toElement) {

        // The source is cloned first so its own content stays in place. The copies are appended
        // after the target's existing content.
        toElement.content().addAll(((Element) elementWithContentToAdd.clone()).content());
    }

    public static void addToElement(final Element elementToAdd, final Element toElement) {

        // A copy is appended, so later changes to elementToAdd do not reach the target.
        toElement.content().add(elementToAdd.clone());
    }

    /**
     * Remove all nodes from this document that match the XPath expression. The namespace is bound to the prefix "ns";
     * the given prefix is not used.
     * @param document The DOM4J document
     * @param xpathExpression The expression to remove
     * @param namespacePrefix unused
     * @param namespace The namespace bound to the prefix "ns"
     * @return the same document
     */
    public static Document removeNodes(final Document document, final String xpathExpression, final String namespacePrefix, final URI namespace) {

        // The expression must therefore use the "ns" prefix, e.g. "//ns:item".
        return removeNodes(document, xpathExpression, Collections.singletonMap("ns", namespace));
    }

    /**
     * Remove all nodes from this document that match the XPath expression
     * @param document The DOM4J document
     * @param xpathExpression the expression to remove
     * @param namespaces Any namespaces
     * @return the same document
     */
    public static Document removeNodes(final Document document, final String xpathExpression, final Map<String, URI> namespaces) {

        final XPath xpath = DocumentHelper.createXPath(xpathExpression);
        final Map<String, String> namespaceURIs = new HashMap<String, String>(namespaces.size());
        for (final Map.Entry<String, URI> namespace : namespaces.entrySet()) {
            namespaceURIs.put(namespace.getKey(), namespace.getValue().toString());
        }
        xpath.setNamespaceURIs(namespaceURIs);

        // All matches are selected before any is removed. Each match needs a parent element, so
        // the expression must not match the root element or other nodes directly under the
        // document.
        final Iterator<Node> iterator = xpath.selectNodes(document).iterator();
        while (iterator.hasNext()) {

            final Node node = iterator.next();
            node.getParent().remove(node);
        }

        // Removed nodes leave their surrounding whitespace behind. This pass empties
        // whitespace-only text in every text-only element of the document, e.g. "<a>\n  </a>"
        // becomes "<a></a>". Elements with child elements keep their whitespace.
        for (final Element element : (List<Element>)document.selectNodes("//*")) {

            // On a single element, if there is any text and there isnt any trimmed text, then reset the text
            if (element.isTextOnly() && !element.getText().isEmpty() && element.getTextTrim().isEmpty()) {

                element.setText("");
            }
        }

        return document;
    }

    /**
     * Remove namespace definitions, elements and attributes that use this namespace. This method is different to the
     * namespace cleaning code as it will remove namespaces even without a prefix.
     * @param document the document to change
     * @param namespace the namespace to remove
     * @return the same document
     */
    public static Document removeNodesForNamespace(final Document document, final URI namespace) {

        final Namespace namespaceToRemoveFor = Namespace.get(namespace.toString());
        final List<Node> nodesToFlush = new ArrayList<Node>();

        // Matches are only collected during the walk and detached afterwards, so the content lists
        // being walked are not changed mid-walk.
        document.accept(new VisitorSupport() {

            @Override
            public void visit(final Document document) {

                // Remove all namespace definitions on the root element that match the namespace
                final Iterator<Namespace> namespaceIterator = document.getRootElement().additionalNamespaces().iterator();
                while (namespaceIterator.hasNext()) {

                    final Namespace candidate = namespaceIterator.next();
                    if (namespaceToRemoveFor.getURI().equals(candidate.getURI())) {
                        namespaceIterator.remove();
                    }
                }
            }

            @Override
            public void visit(final Namespace namespace) {

                // Only namespace nodes attached to a parent are collected, since detaching needs
                // one.
                if (namespace.getParent() != null && namespaceToRemoveFor.getURI().equals(namespace.getURI())) {

                    nodesToFlush.add(namespace);
                }
            }

            @Override
            public void visit(final Element node) {

                // Detaching an element takes its whole subtree with it, including descendants in
                // other namespaces.
                if (namespaceToRemoveFor.getURI().equals(node.getNamespace().getURI())) {

                    nodesToFlush.add(node);
                }
            }

            @Override
            public void visit(final Attribute node) {

                if (namespaceToRemoveFor.getURI().equals(node.getNamespace().getURI())) {

                    nodesToFlush.add(node);
                }
            }
        });

        for (final Node node : nodesToFlush) {

            node.detach();
        }

        return document;
    }

    /**
     * Change the namespace on this element to the specified namespace. All child elements that match the old namespace
     * will also be changed.
     * @param element The element on which to change the namespace. This can be any element, whether or not it is the root
     * @param oldNamespace the old namespace on the document
     * @param newNamespace the new namespace
     * @param newNamespacePrefix the new namespace prefix
     * @return The element with the new namespace
     */
    public static Element changeNamespace(final Element element, final URI oldNamespace, final URI newNamespace, final String newNamespacePrefix) {

        // If the old namespace is used on the element or any child, then replace it. If none exists, make no changes
        final Visitor visitor = new NamespaceChangingVisitor(oldNamespace, newNamespace, newNamespacePrefix);
        element.accept(visitor);

        return element;
    }

    /**
     * Clean up nested namespaces. Strips out namespace declarations from the elements and adds every namespace other
     * than the root's to the root element, using the last path segment of its URI as prefix.
     * @param document the document to clean
     * @return the same document
     */
    public static Document cleanNamespaces(final Document document) {

        final Element root = document.getRootElement();
        // The root's namespace is treated as the default. Elements in it get an empty prefix, and
        // it is not added to the root's declarations.
        final NamespaceCleaningVisitor visitor = new NamespaceCleaningVisitor(root.getNamespace().getURI(), true);
        root.accept(visitor);

        // Add all the namespaces to the root element
        root.additionalNamespaces().addAll(visitor.getNonDefaultNamespaces());

        return document;
    }

    /**
     * Normalize the namespaces for a single element and its children
     * @param element the element to normalize
     * @return the same element
     */
    public static Element normaliseNamespaces(final Element element) {

        element.accept(new NamespaceCleaningVisitor(null, false));
        return element;
    }

    /**
     * Remove all namespaces, regardless of prefix.
     * @param element the element to remove the namespaces from
     * @return the element with no namespaces.
     */
    public static Element removeNamespaces(final Element element) {
        element.accept(new NamespaceRemovingVisitor());
        return element;
    }

    public static String getMixedContent(final Element element, final boolean escapeText) {

        try {
            final StringWriter writer = new StringWriter();
            final XMLWriter xmlWriter = new XMLWriter(writer);
            // With escapeText false, text such as "a < b" is written unescaped.
            xmlWriter.setEscapeText(escapeText);

            // normaliseNamespaces rewrites the element in place before writing, so the caller's
            // element and its subtree keep the empty prefixes and stripped declarations
            // afterwards. Only the element's content is written, never its own start and end tags.
            final Iterator<Node> contentIterator = normaliseNamespaces(element).nodeIterator();
            while (contentIterator.hasNext()) {

                xmlWriter.write(contentIterator.next());
            }

            return writer.toString();
        }
        catch (final IOException e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * The root element has depth 0, and each level below adds 1, e.g. c in a/b/c has depth 2.
     */
    public static int getElementDepth(final Element element) {

        Element parent = element.getParent();
        int depth = 0;
        while (parent != null) {

            parent = parent.getParent();
            ++depth;
        }

        return depth;
    }

    /**
     * The result runs from the root down. With selfIncluded the element comes last, e.g. for c in
     * a/b/c it is [a, b, c], otherwise [a, b].
     */
    public static List<Element> getElementHierarchy(final Element element, final boolean selfIncluded) {

        final List<Element> hierarchy = new ArrayList<Element>();
        if (selfIncluded) {

            hierarchy.add(element);
        }

        Element parent = element.getParent();
        while (parent != null) {

            hierarchy.add(0, parent);
            parent = parent.getParent();
        }

        return hierarchy;
    }

    /**
     * Moves elements from one namespace URI to another and drops declarations of the old one,
     * element by element during a tree walk.
     */
    static class NamespaceChangingVisitor extends VisitorSupport {

        private final Namespace oldNamespace;
        private final Namespace newNamespace;

        public NamespaceChangingVisitor(final URI oldNamespace, final URI newNamespace, final String newNamespacePrefix) {

            this.oldNamespace = Namespace.get(oldNamespace.toString());
            this.newNamespace = Namespace.get(newNamespacePrefix, newNamespace.toString());
        }

        @Override
        public void visit(final Element node) {

            // Move the current node into the new namespace if it is in the old one
            final Namespace ns = node.getNamespace();
            if (ns.getURI().equals(oldNamespace.getURI())) {

                // Only elements move; attributes keep their namespace. The old namespace is
                // matched by URI, so its prefix does not matter.
                final QName newQName = new QName(node.getName(), newNamespace);
                node.setQName(newQName);
            }

            // Remove the declarations of the old namespace
            final ListIterator<?> namespaces = node.additionalNamespaces().listIterator();
            while (namespaces.hasNext()) {

                final Namespace additionalNamespace = (Namespace) namespaces.next();
                if (additionalNamespace.getURI().equals(oldNamespace.getURI())) {

                    namespaces.remove();
                }
            }
        }
    }

    /**
     * Puts each visited element into prefix form and strips declarations from its content. When
     * prefixes are added, it also collects the declarations to be placed on the root.
     */
    static class NamespaceCleaningVisitor extends VisitorSupport {

        private final String defaultNamespace;
        private final List<Namespace> nonDefaultNamespaces = new ArrayList<Namespace>();
        private final Map<String, String> prefixes;

        List<Namespace> getNonDefaultNamespaces() {
            return nonDefaultNamespaces;
        }

        NamespaceCleaningVisitor(final String defaultNamespace, final boolean addPrefixes) {
            this.defaultNamespace = defaultNamespace;
            // With addPrefixes false there is no prefix map, so every element gets an empty prefix
            // in its own URI and defaultNamespace is never read.
            this.prefixes = addPrefixes ? new HashMap<String, String>() : null;
        }

        @Override
        public void visit(final Element element) {

            String prefix = "";
            final String uri = element.getNamespace().getURI();
            if (prefixes != null && !uri.equals(defaultNamespace)) {

                prefix = prefixes.get(uri);
                if (prefix == null) {

                    // The prefix is the text after the last '/', e.g. "a/b/parts" gives "parts". A
                    // URI without '/' is used whole. Each URI gets its prefix once, and later
                    // elements reuse it.
                    prefix = uri.substring(uri.lastIndexOf('/') + 1);
                    prefixes.put(uri, prefix);
                    nonDefaultNamespaces.add(new Namespace(prefix, uri));
                }
            }

            element.setQName(new QName(element.getName(), new Namespace(prefix, uri)));

            // Iterates over a copy because declarations are removed from the live content list
            // inside the loop. Afterwards the element's QName is its only namespace source.
            for (final Node node : new ArrayList<Node>(element.content())) {

                if (node instanceof Namespace) {

                    element.content().remove(node);
                }
            }
        }
    }

    /**
     * Strips element namespaces and namespace declarations across a subtree.
     */
    static class NamespaceRemovingVisitor extends VisitorSupport {

        @Override
        public void visit(final Element element) {

            // Drops the namespace from the element name only; attributes keep theirs.
            element.setQName(new QName(element.getName()));

            for (final Node contentNode : new ArrayList<Node>(element.content())) {

                if (contentNode instanceof Namespace) {

                    element.content().remove(contentNode);
                }
            }
        }
    }
}
