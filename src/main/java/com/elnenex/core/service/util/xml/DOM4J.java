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
 * A utility class for dealing with DOM4J documents & elements.
 */
public class DOM4J {

	/**
	 * Static helpers only, so the class is never instantiated.
	 */
	private DOM4J() {}

	/**
	 * Parse the given document contents using the DOM4J parser and return the document.
	 * 
	 * @param document document contents.
	 * @return the parsed document.
	 * @throws ValidationException thrown if the document is not XML.
	 */
	public static Document parse(String document) throws ValidationException {
        try {
            // Only the parser message is carried into the ValidationException; the
            // DocumentException itself is not attached.
            return SAX.getReader().read(new StringReader(document));
        } catch (DocumentException e) {
            throw new ValidationException(e.getMessage()); //NOSONAR
        }
	}

	/**
	 * Parse the given document contents using the DOM4J parser and return the document.
	 * The supplied stream will be closed.
	 * 
	 * @param document document stream.
	 * @return the parsed document.
	 * @throws ValidationException thrown if the document is not XML.
	 */
	public static Document parse(final InputStream document) throws ValidationException {
	    try {
            return SAX.getReader().read(document);
        } catch (DocumentException e) {//NOSONAR
            throw new ValidationException(e.getMessage());
        } finally {
            // Runs on success and on parse failure, so the caller's stream is always closed by
            // this method.
            Closeables.close(document, false);
        }
	}

	/**
	 * Get the list of direct child elements with a specific name and namespace of an element.
	 * 
	 * @param parent the parent element.
	 * @param elementName child element name.
	 * @param namespaceURI child element namespace URI.
	 * @return a list of direct child elements.
	 */
	public static List<Element> selectChildElements(final Element parent, final String elementName, final URI namespaceURI) {
		List<Element> results = new ArrayList<>();
		if (parent != null && elementName != null) {
			// A null parent or null name gives an empty list, but namespaceURI must be non-null
			// once both are set. Both the local name and the namespace URI must match, and results
			// keep document order.
			Iterator<?> elementIter = parent.elementIterator(QName.get(elementName, Namespace.get(namespaceURI.toString())));
			while (elementIter.hasNext()) {
				results.add((Element) elementIter.next());
			}
		}
		return results;
	}

	/**
	 * Get a single direct child element with a specific name and namespace of an element.
	 * 
	 * @param parent the parent element.
	 * @param elementName child element name.
	 * @param namespaceURI child element namespace URI.
	 * @return the first direct child element that is found.
	 */
	public static Element selectChildElement(final Element parent, final String elementName, final URI namespaceURI) {
		// Returns the first match in document order. Returns null when there is no match or when
		// parent or name is null.
		if (parent != null && elementName != null) {
			Iterator<?> elementIter = parent.elementIterator(QName.get(elementName, Namespace.get(namespaceURI.toString())));
			if (elementIter.hasNext()) {
				return (Element) elementIter.next();
			}
		}
		return null;
	}

	/**
	 * Select element nodes from a document using an XPath expression.
	 * 
	 * @param document the document.
	 * @param xpathExpression the XPath expression.
	 * @param namespaces namespaces to expose to the expression.
	 * @return a list of elements.
	 */
	public static List<Element> selectElements(final Document document, final String xpathExpression, final Map<String, URI> namespaces) {
		XPath xpath = DocumentHelper.createXPath(xpathExpression);
		// dom4j takes prefix-to-URI strings, so every URI value must be non-null. Each prefix used
		// in the expression must be a key here.
		Map<String, String> namespaceURIs = new HashMap<>(namespaces.size());
		for (Map.Entry<String, URI> namespace : namespaces.entrySet()) {
			namespaceURIs.put(namespace.getKey(), namespace.getValue().toString());
		}
		xpath.setNamespaceURIs(namespaceURIs);
		// The result is returned unchecked as elements, so the expression should select only
		// elements.
		return xpath.selectNodes(document);
	}

	/**
	 * Select element nodes from a document using an XPath expression.
	 * 
	 * @param document the document.
	 * @param xpathExpression the XPath expression.
	 * @param namespacePrefix namespace prefix to use in the expression.
	 * @param namespaceURI namespace to expose to the expression.
	 * @return a list of elements.
	 */
	public static List<Element> selectElements(final Document document, final String xpathExpression, final String namespacePrefix, final URI namespaceURI) {
		return selectElements(document, xpathExpression, Collections.singletonMap(namespacePrefix, namespaceURI));
	}

	/**
	 * Select a single element node from a document using an XPath expression.
	 * 
	 * @param document the document.
	 * @param xpathExpression the XPath expression.
	 * @param namespaces namespaces to expose to the expression.
	 * @return the document element or null if there is no element, or if there is more than one element.
	 */
	public static Element selectElement(final Document document, final String xpathExpression, final Map<String, URI> namespaces) {
		List<Element> elements = selectElements(document, xpathExpression, namespaces);
		// Zero matches and several matches both give null, so null alone does not say which case
		// occurred.
		return (elements.size() == 1) ? elements.get(0) : null;
	}

	/**
	 * Select a single element node from a document using an XPath expression.
	 * 
	 * @param document the document.
	 * @param xpathExpression the XPath expression.
	 * @param namespacePrefix namespace prefix to use in the expression.
	 * @param namespaceURI namespace to expose to the expression.
	 * @return the document element or null if there is no element, or if there is more than one element.
	 */
	public static Element selectElement(final Document document, final String xpathExpression, final String namespacePrefix, final URI namespaceURI) {
		List<Element> elements = selectElements(document, xpathExpression, namespacePrefix, namespaceURI);
		return (elements.size() == 1) ? elements.get(0) : null;
	}

	/**
	 * Select element nodes from an element using an XPath expression.
	 * 
	 * @param element the root element of the XPath.
	 * @param xpathExpression the XPath expression.
	 * @param namespacePrefix namespace prefix to use in the expression.
	 * @param namespaceURI namespace to expose to the expression.
	 * @return a list of elements.
	 */
	public static List<Element> selectElements(final Element element, final String xpathExpression, final String namespacePrefix, final URI namespaceURI) {
		XPath xpath = DocumentHelper.createXPath(xpathExpression);
		// Relative expressions are evaluated from the given element, not from the document root.
		xpath.setNamespaceURIs(Collections.singletonMap(namespacePrefix, namespaceURI.toString()));
		return xpath.selectNodes(element);
	}

	/**
	 * Select a single element node from an element using an XPath expression.
	 * 
	 * @param element the root element of the XPath.
	 * @param xpathExpression the XPath expression.
	 * @param namespacePrefix namespace prefix to use in the expression.
	 * @param namespaceURI namespace to expose to the expression.
	 * @return the element or null if there is no element, or if there is more than one element.
	 */
	public static Element selectElement(final Element element, final String xpathExpression, final String namespacePrefix, final URI namespaceURI) {
		List<Element> elements = selectElements(element, xpathExpression, namespacePrefix, namespaceURI);
		return (elements.size() == 1) ? elements.get(0) : null;
	}

	/**
	 * Replace an element inside a document with another element.
	 * 
	 * @param element the element to be replaced.
	 * @param replacement the replacement element.
	 */
	@SuppressWarnings("unchecked")
	public static void replaceElement(final Element element, final Element replacement) {
		// The element must have a parent element; a root element's getParent is null.
		List<Node> parentContent = element.getParent().content();
		// Setting at the same index keeps the replacement in the original's position among its
		// siblings.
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

	/**
	 * Add a copy of the content of one element to another element.
	 * 
	 * @param elementWithContentToAdd the element whose content is to be added.
	 * @param toElement the element to add the content to.
	 */
	@SuppressWarnings("unchecked")
	public static void addContentToElement(final Element elementWithContentToAdd, final Element toElement) {
		// The clone's children are added, so the source element keeps its own content unchanged.
		toElement.content().addAll(((Element) elementWithContentToAdd.clone()).content());
	}

	/**
	 * Add a copy of an element to another element.
	 * 
	 * @param elementToAdd the element to add.
	 * @param toElement the element to add the element to.
	 */
	@SuppressWarnings("unchecked")
	public static void addToElement(final Element elementToAdd, final Element toElement) {
		// A clone is added, so elementToAdd stays where it is in its own tree.
		toElement.content().add(elementToAdd.clone());
	}

	/**
	 * Remove nodes from a XML document which match an XPath.
	 * 
	 * @param document the document to remove the nodes from.
	 * @param xpathExpression the XPath expression identifying the nodes to remove.
	 * @param namespacePrefix the namespace prefix.
	 * @param namespace the namespace URI.
	 * @return the document.
	 */
	public static Document removeNodes(final Document document, final String xpathExpression, final String namespacePrefix, final URI namespace) {
		return removeNodes(document, xpathExpression, Collections.singletonMap(namespacePrefix, namespace));
	}

	/**
	 * Remove nodes from a XML document which match an XPath.
	 * 
	 * @param document the document to remove the nodes from.
	 * @param xpathExpression the XPath expression identifying the nodes to remove.
	 * @param namespaces the namespaces that the XPath expression can use.
	 * @return the document.
	 */
	@SuppressWarnings("unchecked")
	public static Document removeNodes(final Document document, final String xpathExpression, final Map<String, URI> namespaces) {
		XPath xpath = DocumentHelper.createXPath(xpathExpression);
		Map<String, String> namespaceURIs = new HashMap<>(namespaces.size());
		for (Map.Entry<String, URI> namespace : namespaces.entrySet()) {
			namespaceURIs.put(namespace.getKey(), namespace.getValue().toString());
		}
		xpath.setNamespaceURIs(namespaceURIs);
		// Every matched node must have a parent element to be removed from.
		Iterator<Node> iterator = xpath.selectNodes(document).iterator();
		while(iterator.hasNext()) {
			Node node = iterator.next();
			node.getParent().remove(node);
		}
		// Removal can leave elements holding only indentation, so whitespace-only text is emptied
		// across the whole document. For example "<a>\n  </a>" becomes "<a></a>". Elements with
		// any non-blank text are untouched.
		for (Element element: (List<Element>) document.selectNodes("//*")) {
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
	 * Change the namespace of an element, including all of its descendant elements.
	 * 
	 * @param element the element.
	 * @param oldNamespace the namespace to change.
	 * @param newNamespace the new namespace.
	 * @param newNamespacePrefix the new namespace prefix.
	 * @return the element.
	 */
	public static Element changeNamespace(final Element element, final URI oldNamespace, final URI newNamespace, final String newNamespacePrefix) {
		Visitor visitor = new NamespaceChangingVisitor(oldNamespace, newNamespace, newNamespacePrefix);
		// The visitor reaches the element and all of its descendants.
		element.accept(visitor);
	    return element;
	}

	/**
	 * Clean up the namespaces used in a document so that only the default namespace is used and the namespace of
	 * each element is set explicitly. Remove any additional namespace declarations from within the document and
	 * add the default namespace & any namespaces that were removed as attributes on the document's root element.
	 * 
	 * @param document The document to change.
	 * @return the document.
	 */
	public static Document cleanNamespaces(final Document document) {
		Element root = document.getRootElement();
		// The root's namespace becomes the default with an empty prefix, and every other URI gets
		// a generated prefix.
		NamespaceCleaningVisitor visitor = new NamespaceCleaningVisitor(root.getNamespace().getURI(), true);
		root.accept(visitor);
		// Declarations are collected during the walk and added to the root only afterwards, so
		// each URI is declared once, at the top.
		root.additionalNamespaces().addAll(visitor.getNonDefaultNamespaces());
		return document;
	}

	/**
	 * Clean up the namespaces used in a sub-element so that all namespaces are declared in the sub-element and the
	 * namespace of each element is set explicitly.
	 * 
	 * @param element the root element of the sub-element to change.
	 * @return the sub-element itself.
	 */
	public static Element normaliseNamespaces(final Element element) {
		// With a null default and no prefix map, every element keeps its URI with an empty prefix,
		// and in-content declarations are dropped.
		element.accept(new NamespaceCleaningVisitor(null, false));
		return element;
	}

	/**
	 * Remove namespaces from a sub-element so that all namespaces are not declared in the sub-element and the
	 * namespace of each element is set to the empty namespace.
	 * 
	 * @param element the root element of the sub-element to change.
	 * @return the sub-element itself.
	 */
	public static Element removeNamespaces(final Element element) {
		element.accept(new NamespaceRemovingVisitor());
		return element;
	}

	/**
	 * Get the content of an element as mixed content.
	 * 
	 * @param element the element.
	 * @param escapeText should the text of entities be escaped?
	 * @return the text content.
	 */
	public static String getMixedContent(final Element element, final boolean escapeText) {
		try {
			StringWriter writer = new StringWriter();
			XMLWriter xmlWriter = new XMLWriter(writer);
			xmlWriter.setEscapeText(escapeText);
			// This rewrites the namespaces of the caller's element in place. Only its child nodes
			// are written, never its own start and end tags.
			Iterator<Node> contentIterator = normaliseNamespaces(element).nodeIterator();
			while (contentIterator.hasNext()) {
				xmlWriter.write(contentIterator.next());
			}
			return writer.toString();
		} catch (IOException e) {
			// StringWriter does not do I/O itself, so the checked exception is wrapped rather than
			// declared.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calculate an element's depth.
	 * 
	 * @param element the element.
	 * @return the element's depth.
	 */
	public static int getElementDepth(final Element element) {
		// Counts ancestor elements only, so a root element has depth 0 and its child has depth 1.
		Element parent = element.getParent();
		int depth = 0;
		while (parent != null) {
			parent = parent.getParent();
			depth++;
		}
		return depth;
	}

	/**
	 * Compute the hierarchy of an element (between its root element and itself).
	 * 
	 * @param element the element.
	 * @param selfIncluded should the element be included in the hierarchy?
	 * @return a list of elements from the root to the element.
	 */
	public static List<Element> getElementHierarchy(final Element element, final boolean selfIncluded) {
		// Ancestors are inserted at the front, so the list runs root first. When selfIncluded is
		// set, the element comes last. A root element with selfIncluded false gives an empty list.
		List<Element> hierarchy = new ArrayList<>();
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
	 * Matches on namespace URI only; the prefix of the old namespace is ignored.
	 */
	static class NamespaceChangingVisitor extends VisitorSupport {

		private final Namespace oldNamespace;
		private final Namespace newNamespace;

		public NamespaceChangingVisitor(final URI oldNamespace, final URI newNamespace, final String newNamespacePrefix) {
			this.oldNamespace = Namespace.get(oldNamespace.toString());
			this.newNamespace = Namespace.get(newNamespacePrefix, newNamespace.toString());
		}

		@Override
		@SuppressWarnings("unchecked")
        public void visit(final Element node) {
			Namespace ns = node.getNamespace();
			if (ns.getURI().equals(oldNamespace.getURI())) {
				// The local name is kept; only the namespace and prefix change.
				QName newQName = new QName(node.getName(), newNamespace);
				node.setQName(newQName);
			}
			// Declarations of the old URI are dropped so it is no longer declared on the element.
			// Removal goes through the iterator so the live list can be changed while walking it.
			for (ListIterator<?> namespaces = node.additionalNamespaces().listIterator(); namespaces.hasNext(); ) {
				Namespace additionalNamespace = (Namespace) namespaces.next();
				if (additionalNamespace.getURI().equals(oldNamespace.getURI())) {
					namespaces.remove();
				}
			}
		}
	}

	/**
	 * With a null prefix map, every element gets an empty prefix and nothing is collected in
	 * nonDefaultNamespaces.
	 */
	static class NamespaceCleaningVisitor extends VisitorSupport {

		private final String defaultNamespace;
		private final List<Namespace> nonDefaultNamespaces = new ArrayList<>();
		private final Map<String, String> prefixes;

		List<Namespace> getNonDefaultNamespaces() {
			return nonDefaultNamespaces;
		}

		NamespaceCleaningVisitor(final String defaultNamespace, final boolean addPrefixes) {
			this.defaultNamespace = defaultNamespace;
			this.prefixes = (addPrefixes) ? new HashMap<String, String>() : null;
		}

		@Override
		@SuppressWarnings("unchecked")
        public void visit(final Element element) {
			String prefix = "";
			String uri = element.getNamespace().getURI();
			if (prefixes != null && !uri.equals(defaultNamespace) && !uri.isEmpty()) {
				prefix = prefixes.get(uri);
				if (prefix == null) {
					// The prefix is the text after the last '/'; a URI ending in "/parts" gets
					// "parts". Where that text is no valid prefix or is taken by another URI,
					// "ns1", "ns2"... is used instead. It is cached per URI, so each URI is added
					// to nonDefaultNamespaces once. Elements in no namespace keep an empty prefix.
					prefix = uri.substring(uri.lastIndexOf('/') + 1);
					for (int index = 1; !prefix.matches("(?![Xx][Mm][Ll])[A-Za-z_][\\w.-]*") || prefixes.containsValue(prefix); index++) {
						prefix = "ns" + index;
					}
					prefixes.put(uri, prefix);
					nonDefaultNamespaces.add(new Namespace(prefix, uri));
				}
			}
			element.setQName(new QName(element.getName(), new Namespace(prefix, uri)));
			// Iterates over a copy because removing from the live content list during iteration
			// would throw ConcurrentModificationException.
			for (Node node: new ArrayList<Node>(element.content())) {
				if (node instanceof Namespace) {
					element.content().remove(node);
				}
			}
		}
	}

	static class NamespaceRemovingVisitor extends VisitorSupport {
		@Override
		@SuppressWarnings("unchecked")
        public void visit(final Element element) {
			// A QName built from the local name alone puts the element in the empty namespace.
			element.setQName(new QName(element.getName()));
			for (Node contentNode: new ArrayList<Node>(element.content())) {
				if (contentNode instanceof Namespace) {
					element.content().remove(contentNode);
				}
			}
		}
	}
}
