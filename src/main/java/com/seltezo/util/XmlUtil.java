package com.seltezo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Static helpers for building, parsing, printing and querying DOM trees, plus a SAX-based record
 * reader.
 */
public class XmlUtil {

	private static final String[] EMPTY_STRINGS = new String[0];
	public static final String XHTML_URI = "http://www.w3.org/1999/xhtml";

	/**
	 * Binds the prefix x to the XHTML namespace for XPath queries. Other prefixes and namespaces
	 * resolve to null. A null argument throws NullPointerException.
	 */
	public static final NamespaceContext DEFAULT_NAMESPACES = new NamespaceContext() {
		public String getNamespaceURI(String prefix) {
			if (prefix.equals("x"))
				return XHTML_URI;
			return null;
		}

		public String getPrefix(String namespaceURI) {
			if (namespaceURI.equals(XHTML_URI))
				return "x";
			return null;
		}

		@SuppressWarnings("unchecked")
		public Iterator<String> getPrefixes(String namespaceURI) {
			String[] prefixes = new String[0];
			if (namespaceURI.equals(XHTML_URI))
				prefixes = new String[] { "x" };
			return Arrays.asList(prefixes).iterator();
		}
	};

	/**
	 * Streams a document with SAX and hands each element found at getRecordPath() to
	 * processRecord, as a map from flattened child paths to their text.
	 */
	public static abstract class TextRecordParser {

		/**
		 * Set during construction through an overridable call, so getRecordPath() runs before
		 * subclass fields are initialized and must not depend on them.
		 */
		protected final String recordPath = getRecordPath();

		public abstract String getRecordPath();

		/**
		 * Paths are local names joined by slashes, e.g. /feed/entry. The length check skips
		 * building a string for most mismatches.
		 */
		protected boolean matchRecordPath(StringBuilder pathBuff) {
			return pathBuff.length() == recordPath.length()
					&& pathBuff.toString().equals(recordPath);
		}

		/**
		 * Receives the absolute record path and entries keyed relative to it, e.g. /title for
		 * /feed/entry/title. Only elements without child elements get entries, and a repeated path
		 * keeps its last text.
		 */
		@SuppressWarnings("unchecked")
		public abstract void processRecord(String recordPath,
				Map<String, String> pathTexts) throws SAXException;

		public void parse(InputSource source) throws SAXException, IOException {
			// A callback may throw DoneParsingException to stop early, and parse then returns
			// normally.
			try {
				XMLReader xmlReader = XMLReaderFactory.createXMLReader();
				// A reader that rejects these feature names keeps its own defaults, and parsing
				// still goes on.
				try {
					// do not resolve external entities
					xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (SAXException e) {
					// reader does not support these features
				}
				CollectXMLTextHandler handler = new CollectXMLTextHandler();
				xmlReader.setContentHandler(handler);
				// DefaultHandler ignores recoverable errors and rethrows fatal ones, so malformed
				// input ends with SAXException.
				xmlReader.setErrorHandler(handler);
				xmlReader.parse(source);
			} catch (DoneParsingException e) {
				// done
			}
		}

		/**
		 * A SAX handler that extracts the text of elements in a document. The
		 * strings between start and end nodes are retrieved. If the path of
		 * the start tag matches the recordPath or a child of that element,
		 * then an entry for the flattened path is created for that node.
		 * Otherwise that tag is ignored (along with its content). When the end
		 * of the matched element is reached, the collected entries are
		 * processed by processRecord().
		 */
		private class CollectXMLTextHandler extends DefaultHandler {

			private final StringBuilder pathBuff = new StringBuilder();
			private StringBuilder contentBuff;
			@SuppressWarnings("unchecked")
			private Map<String, String> pathTexts;
			private String currRecordPath;

			public CollectXMLTextHandler() {
				super();
			}

			/**
			 * Append the local name to the path. If the path matches the
			 * record path, start a new record. Then start collecting the text
			 * contents.
			 */
			@SuppressWarnings("unchecked")
			public void startElement(String uri, String localName,
					String qName, Attributes atts) {

				// The path grows by one segment per element and is trimmed back in endElement.
				pathBuff.append("/").append(localName);

				// A record opens only when none is open, so a nested element with the same path
				// stays inside the outer record.
				if (pathTexts == null && matchRecordPath(pathBuff)) {
					currRecordPath = pathBuff.toString();
					// start a new record, paths inside are relative to it
					pathTexts = new HashMap<String, String>();
					// Cleared so keys inside the record are relative. An empty buffer at an end
					// tag later marks the record element itself.
					pathBuff.setLength(0);
				}

				// start collecting the text content
				contentBuff = new StringBuilder();
			}

			/**
			 * End the collection of text. If there is collected text and a
			 * record is open, then create an entry for the element's path. If
			 * the record element ends, process the record. Done with the
			 * element, so remove it from the path.
			 */
			@SuppressWarnings("unchecked")
			public void endElement(String uri, String localName, String qName)
					throws SAXException {

				// if we have a content buffer, then that is the value
				// of the element, so create an entry
				if (contentBuff != null && pathTexts != null)
					pathTexts.put(pathBuff.toString(), contentBuff.toString());

				// done collecting strings of text
				contentBuff = null;

				// The full record path is restored before the trim below. Trimming the empty
				// buffer would give a negative length.
				if (pathTexts != null && pathBuff.length() == 0) {
					// this was the matching element, so process
					processRecord(currRecordPath, pathTexts);
					// restore the path of the record element
					pathBuff.replace(0, pathBuff.length(), currRecordPath);
					currRecordPath = null;
					pathTexts = null;
				}

				// remove the current element path leaving the parent path
				pathBuff.setLength(pathBuff.length() - localName.length() - 1);
			}

			/**
			 * Collect the characters (text) if there is a contentBuff.
			 */
			public void characters(char[] ch, int start, int length) {
				// Text can arrive in several chunks, hence the appending. Once a child starts, the
				// parent's surrounding text is dropped, because the child's end sets contentBuff
				// to null.
				if (contentBuff != null)
					contentBuff.append(ch, start, length);
			}

		}
	}

	public static class DoneParsingException extends SAXException {
	}

	/**
	 * Writes the node as indented UTF-8 XML, with the XML declaration.
	 */
	public static void printDOM(OutputStream outStream, Node node) {
		printDOM(outStream, node, false);
	}

	public static void printDOM(OutputStream outStream, Node node,
			boolean omitXmlDecl) {
		try {
			Transformer trans = TransformerFactory.newInstance()
					.newTransformer();
			if (omitXmlDecl)
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			trans.transform(new DOMSource(node), new StreamResult(outStream));
		} catch (TransformerException e) {
			// Transformer failures are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public static Document createDOMDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Element appendElement(Node parent, String name) {
		return appendElement(parent, name, EMPTY_STRINGS);
	}

	/**
	 * attribName_value holds name, value pairs in turn. An odd count throws
	 * ArrayIndexOutOfBoundsException at the last name.
	 */
	public static Element appendElement(Node parent, String name,
			String... attribName_value) {
		// A Document has no owner document, so it creates the element itself.
		Document doc = parent instanceof Document ? (Document) parent
				: parent.getOwnerDocument();
		Element e = doc.createElement(name);
		for (int i = 0; i < attribName_value.length; i += 2)
			e.setAttribute(attribName_value[i], attribName_value[i + 1]);
		parent.appendChild(e);
		return e;
	}

	public static Text appendTextNode(Element parent, String text) {
		Document doc = parent instanceof Document ? (Document) parent
				: parent.getOwnerDocument();
		Text t = doc.createTextNode(text);
		parent.appendChild(t);
		return t;
	}

	public static Element appendTextElement(Element parent, String name,
			String text) {
		Element e = appendElement(parent, name);
		appendTextNode(e, text);
		return e;
	}

	public static Document parseToDOM(InputStream in) {
		try {
			// The factory keeps its default of not being namespace-aware, so parsed nodes have no
			// namespace URI for XPath prefixes to match.
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// No system ID is given, so relative references in the input have no base to resolve
			// against.
			return builder.parse(in, null);
		} catch (SAXException e) {
			// Parse, I/O and configuration errors are all rethrown unchecked.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Imports the source node into the target's document and appends it to
	 * the target. If the source is a document, its root element is used.
	 */
	public static void appendExternalDocument(Element target, Node source) {
		Document doc = target instanceof Document ? (Document) target : target
				.getOwnerDocument();
		if (source instanceof Document)
			source = ((Document) source).getDocumentElement();
		// importNode makes a deep copy owned by doc, since a node from another document cannot be
		// appended directly.
		target.appendChild(doc.importNode(source, true));
	}

	public static interface NodeAction {
		void processNode(Node node);
	}

	/**
	 * Depth-first walk. topDown visits a node before its children, otherwise after them. Recursion
	 * depth equals tree depth.
	 */
	public static void processTree(Node node, boolean topDown, NodeAction action) {
		if (topDown)
			action.processNode(node);
		Node child = node.getFirstChild();
		while (child != null) {
			processTree(child, topDown, action);
			// Read only after the child's subtree is done, so a child detached by the action ends
			// the walk of its siblings.
			child = child.getNextSibling();
		}
		if (!topDown)
			action.processNode(node);
	}

	public static List<Node> xpathMatches(Node node, String path,
			NamespaceContext namespaces) {
		// A new XPath is built on every call, so no evaluation state is shared between calls.
		// Invalid expressions throw RuntimeException.
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		xPath.setNamespaceContext(namespaces);
		try {
			NodeList nl = (NodeList) xPath.evaluate(path, node,
					XPathConstants.NODESET);
			ArrayList<Node> list = new ArrayList<Node>(nl.getLength());
			for (int i = 0, imax = nl.getLength(); i < imax; i++) {
				list.add(nl.item(i));
			}
			return list;
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<Node> xpathMatches(Node node, String path) {
		return xpathMatches(node, path, DEFAULT_NAMESPACES);
	}

	public static Node xpathFirst(Node node, String path,
			NamespaceContext namespaces) {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		xPath.setNamespaceContext(namespaces);
		try {
			NodeList nl = (NodeList) xPath.evaluate(path, node,
					XPathConstants.NODESET);
			// Returns null when nothing matches.
			return nl.getLength() <= 0 ? null : nl.item(0);
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

	public static Node xpathFirst(Node node, String path) {
		return xpathFirst(node, path, DEFAULT_NAMESPACES);
	}

	public static void processXPath(Node node, String path, NodeAction action) {
		processXPath(node, path, DEFAULT_NAMESPACES, action);
	}

	public static void processXPath(Node node, String path,
			NamespaceContext namespaces, NodeAction action) {
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		xPath.setNamespaceContext(namespaces);
		try {
			NodeList nl = (NodeList) xPath.evaluate(path, node,
					XPathConstants.NODESET);
			for (int i = 0, imax = nl.getLength(); i < imax; i++) {
				action.processNode(nl.item(i));
			}
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}
}
