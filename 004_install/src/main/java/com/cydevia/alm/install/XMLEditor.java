/*
 * Generic editor that adds an attribute to every element with a given tag name below the root,
 * leaving elements that already carry that attribute untouched.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLEditor extends AbstractXMLEditor{

	
	public XMLEditor() {		
		super(null);
	}

	public XMLEditor(String rootTag) {		
		super(rootTag);
	}

	
	public void addAttribute(String tag, String attrName, String attrValue) throws Exception {
		Document doc = getDoc();
		Element rootEl = doc.getDocumentElement();
		// getElementsByTagName returns descendants only, so the root element itself is never
		// changed.
		List<Node> els = DOMHelper.getNodes(rootEl.getElementsByTagName(tag));
		for (Node node : els) {
			Element el = (Element)node;
			if (!el.hasAttribute(attrName)) {
				el.setAttribute(attrName,attrValue);
				setDirty();
			}
		}
	}	
}
