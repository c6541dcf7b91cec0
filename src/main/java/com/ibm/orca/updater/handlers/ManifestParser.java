/*
 * Parses an update manifest stream into an UpdateData. The raw text gets an XML declaration and a
 * DOCTYPE naming update.dtd, which resolves against the plugin install URL. A validating,
 * namespace-aware parser then reads it, and its error handler turns every error into an exception.
 * processNode walks the DOM depth-first from the root. It records options, the stopRSDP flag and
 * notices, and processFeature files each feature under requires, upgrades or includes according to
 * its parent element. Non-blank text outside a notice is rejected.
 */
package com.ibm.orca.updater.handlers;

import com.ibm.orca.updater.Messages;
import com.ibm.orca.updater.UpdateData;
import com.ibm.orca.updater.UpdaterPlugin;
import com.ibm.orca.updater.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ManifestParser {

	private static final String 
		OPTION_ELEM			= "option",
		STOPRSDP_ELEM		= "stopRSDP",
		NOTICE_ELEM			= "notice",
		REQUIRES_ELEM		= "requires",
		UPGRADES_ELEM		= "upgrades",
		INCLUDES_ELEM		= "includes",
		FEATURE_ELEM		= "feature";   

	private static final String 
		ID_ATTR				= "id",
		OPTIONAL_ATTR		= "optional",
		LOCATION_ATTR		= "location",
		VERSION_ATTR		= "version",
		NAME_ATTR			= "name",
		VALUE_ATTR			= "value",
		ARG_ATTR 			= "arg", 
		URL_ATTR 			= "url",
		REMOTE_ONLY_ATTR	= "remote-only";

	/**
	 * The factory is shared by all instances and set up once in the static block. Each parse
	 * builds its own DocumentBuilder from it.
	 */
	private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	
	static {
		documentBuilderFactory.setNamespaceAware(true);
		documentBuilderFactory.setIgnoringComments(true);
		documentBuilderFactory.setIgnoringElementContentWhitespace(true);
		documentBuilderFactory.setCoalescing(true);
		// Validation makes DTD violations reach MyErrorHandler.error, which rethrows them, so an
		// invalid manifest fails the parse.
		documentBuilderFactory.setValidating(true);
	}

	private UpdateData	update;
	/**
	 * Set at the start of each parse and used only in error and warning messages.
	 */
	public URL			url;
	
	public void parse(UpdateData update, InputStream in) throws CoreException {
		this.update = update;
		this.url = this.update.getFeature().getURL();
		try {
			DocumentBuilder b = documentBuilderFactory.newDocumentBuilder();
			b.setErrorHandler(new MyErrorHandler());
			InputSource is = getInputSource(in);
			Document doc = b.parse(is);
			processNode(doc.getDocumentElement());
		} catch (SAXParseException e) {
			// This catch comes before the general one so parse failures report their line number.
			// CoreExceptions thrown by processNode fall to the general catch and are wrapped
			// again.
			throw UpdaterPlugin.newUpdaterException(e, Messages.get("ManifestParser.ParseErrorLine", new Integer(e.getLineNumber()), this.url)); 
		} catch (Exception e) {
			throw UpdaterPlugin.newUpdaterException(e, Messages.get("ManifestParser.ParseError", url));
		}
	}

	private InputSource getInputSource(InputStream in) throws IOException {
		// The manifest carries no prolog, so one is prepended. Otherwise the validating parser
		// would have no DTD to check against.
		Reader r = new StringReader("<?xml version='1.0' standalone='no'?><!DOCTYPE update SYSTEM 'update.dtd'>" + Utilities.readStream(in));
		InputSource result = new InputSource(r);
		result.setSystemId(Utilities.getPluginInstallURL().toExternalForm());
		return result;
	}

	private void processNode(Node node) throws CoreException {
		String name = node.getNodeName();
		// Each element is first handled by name, and then its children are always visited,
		// whatever that name is.
		if (name.equals(FEATURE_ELEM)) {
			processFeature(node);
		} else if (name.equals(OPTION_ELEM)) {
			update.setOption(getAttribute(node, NAME_ATTR), getAttribute(node, VALUE_ATTR));
		} else if (name.equals(STOPRSDP_ELEM)) {
			update.setStopRSDP(true);
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			switch (child.getNodeType()) {
				case Node.ELEMENT_NODE:
					processNode(child);
					break;
				case Node.TEXT_NODE:
					String text = child.getNodeValue();
					// Whitespace-only text is skipped. Any other text is accepted only as the body
					// of a notice element.
					if (text != null && text.trim().length() != 0) {
						if (name.equals(NOTICE_ELEM)) {
							processNotice(node, text);
						} else {
							throw UpdaterPlugin.newUpdaterException(Messages.get("ManifestParser.UnexpectedCharacters", text, node));
						}
					}
					break;
			}
		}
	}

	private void processNotice(Node node, String text) {
		ArrayList args = new ArrayList();
		// Reads arg0 to arg9 and stops at the first one missing. For example, with arg0, arg1 and
		// arg3 only the first two are collected.
		for (int i = 0; i < 10; i++) {
			String arg = getAttribute(node, ARG_ATTR + i);
			if (arg == null) break;
			args.add(arg);
		}
		update.setNotice(text.trim(), args, getAttribute(node, URL_ATTR), Utilities.toBoolean(getAttribute(node, REMOTE_ONLY_ATTR)));
	}
	
	private void processFeature(Node node) throws CoreException {
		String id = getAttribute(node, ID_ATTR);
		// The parent element decides how the feature is recorded. A feature under any other parent
		// is ignored.
		String parentName = node.getParentNode().getNodeName();
		
		if (parentName.equals(REQUIRES_ELEM)) {
			update.addRequires(id, getAttribute(node, VERSION_ATTR));
		} else if (parentName.equals(UPGRADES_ELEM)) {
			update.addUpgrades(id);
		} else if (parentName.equals(INCLUDES_ELEM)) {
			update.addIncludes(id, getAttribute(node, OPTIONAL_ATTR), getAttribute(node,LOCATION_ATTR));
		}
	}
	
	private static String getAttribute(Node node, String name) {
		NamedNodeMap attrMap = node.getAttributes();
		Node attr = attrMap.getNamedItem(name);
		// Returns null when the attribute is absent, which callers such as processNotice rely on.
		return attr == null ? null : attr.getNodeValue();
	}

	private class MyErrorHandler implements ErrorHandler {

		public void fatalError(SAXParseException exception) throws SAXException {
			throw exception;
		}

		public void error(SAXParseException exception) throws SAXException {
			throw exception;
		}

		public void warning(SAXParseException exception) throws SAXException {
			// Warnings are only printed and do not stop the parse.
			System.err.println("Warning parsing update manifest for " + url + ": " + exception.getMessage());
		}
	}	
}
