/*
 * Writes a collection of work items as XML by sending SAX events to the given ContentHandler.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Collection;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface IXmlGenerator {
    
    public void generateXML(Collection<IWorkItem> collection, ContentHandler handler) throws SAXException;

}
