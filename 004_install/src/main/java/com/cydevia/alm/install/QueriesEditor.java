/*
 * Adds a named query to an XML document with a "queries" root, unless a "query" element with that
 * name already exists. The new element gets name and query attributes through
 * setNonEmptyAttribute. setDirty is called only after an append.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QueriesEditor extends AbstractXMLEditor
{
	private static final String QUERIES = "queries";
	private static final String QUERY = "query";
	private static final String NAME = "name";

	public QueriesEditor()
	{
		super(QUERIES);
	}

	public void addQuery(String name, String query) throws Exception
	{
        Document doc = getDoc();
        Element rootEl = doc.getDocumentElement();
        List<Element> queryEls = DOMHelper.getContainedElements(rootEl, QUERY);
        Iterator<Element> it = queryEls.iterator();
        while (it.hasNext())
        {
        	Element queryEl = it.next();
			String queryName = DOMHelper.getAttributeValue(queryEl, NAME);
			// Matching is by name alone, so an existing query with the same name but different
			// text is left unchanged.
			if (name.equals(queryName))
			{
				return;
			}
		}

        Element shortcutEl = DOMHelper.createChildElement(rootEl, QUERY);
        setNonEmptyAttribute(shortcutEl, NAME, name);
        setNonEmptyAttribute(shortcutEl, QUERY, query);

        setDirty();
	}
}
