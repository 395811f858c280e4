/*
 * Keeps a list of projects as id and path attributes on "project" elements under a "projects"
 * root. readProjects turns the list into a map from id to path, and markProject appends a new
 * entry only when it clashes with no existing id or path. Both read the document through getDoc,
 * and only a successful append calls setDirty.
 */
package com.cydevia.alm.install;

import com.cydevia.alm.install.utils.DOMHelper;
import com.cydevia.alm.install.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectListEditor extends AbstractXMLEditor
{
	private static final String PROJECTS = "projects";
	private static final String PROJECT = "project";
	private static final String ID = "id";
	private static final String PATH = "path";

	public ProjectListEditor()
	{
		super(PROJECTS);
	}

	public Map<String, String> readProjects() throws Exception
	{
	    Document doc = getDoc();
        List<Element> projectEls = DOMHelper.getContainedElements(doc.getDocumentElement(), PROJECT);

        Map<String, String> projects = new HashMap<String, String>();

        Iterator<Element> iter = projectEls.iterator();
        while (iter.hasNext())
        {
        	Element projectEl = iter.next();
			String id = DOMHelper.getAttributeValue(projectEl, ID);
			String path = DOMHelper.getAttributeValue(projectEl, PATH);
			// Elements missing either attribute are skipped. With a repeated id the later element
			// wins, because put replaces the earlier value.
			if (!Utils.empty(path) && !Utils.empty(id))
			{
				projects.put(id, path);
			}

        }

	    return projects;
	}

	public boolean markProject(String id, String path) throws Exception
	{
		if (Utils.empty(id))
		{
			throw new IllegalArgumentException("id is empty");
		}

		if (Utils.empty(path))
		{
			throw new IllegalArgumentException("path is empty");
		}

        Document doc = getDoc();
        List<Element> projectEls = DOMHelper.getContainedElements(doc.getDocumentElement(), PROJECT);

        Iterator<Element> iter = projectEls.iterator();
        while (iter.hasNext())
        {
        	Element projectEl = iter.next();
			String existingId = DOMHelper.getAttributeValue(projectEl, ID);
			// A clash on either the id or the path rejects the call. For example, marking ("p2",
			// "/a") when ("p1", "/a") exists returns false and changes nothing.
			if (id.equals(existingId))
			{
				return false;
			}

			String existingPath = DOMHelper.getAttributeValue(projectEl, PATH);
			if (path.equals(existingPath))
			{
				return false;
			}

        }

        Element projectEl = DOMHelper.createChildElement(doc.getDocumentElement(), PROJECT);
        projectEl.setAttribute(ID, id);
        projectEl.setAttribute(PATH, path);

        // Only reached after an append, so a rejected call leaves the document unmarked.
        setDirty();

        return true;
	}

}
