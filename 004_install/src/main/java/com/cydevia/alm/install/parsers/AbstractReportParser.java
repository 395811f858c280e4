/*
 * Base for parsers that shift the dates stored in attributes of an XML report file and save the
 * file in place. execute reads the file and visits every element named in tags anywhere in the
 * document. For each attribute in attrs that the element carries, it reads a Date through the
 * subclass getDate, passes it with compareDate to Utils.shiftDate and stores formatDate of the
 * result.
 */
package com.cydevia.alm.install.parsers;

import com.cydevia.alm.install.utils.DOMHelper;
import com.cydevia.alm.install.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractReportParser {

	private Date compareDate;
	private File file;
	private String[] tags;
	private String[] attrs;
	
	public AbstractReportParser(File file, String[] tags, String[] attrs, Date compareDate) {
		super();
		this.file = file;
		this.tags = tags;
		this.attrs = attrs;
		this.compareDate = compareDate;
	}
	
	public void execute() throws Exception {
		Document doc = DOMHelper.parseDocument(file);
		for (String tagName : tags) {
			NodeList nodeList = doc.getElementsByTagName(tagName);
			Collection<Node> nodes = DOMHelper.getNodes(nodeList);
			for (Node node : nodes) {
				Element tag = (Element)node;
				for (String attr : attrs) {
					if (tag.hasAttribute(attr)) {
						Date date = getDate(tag,attr);
						Date changedDate = Utils.shiftDate(date, compareDate);
						tag.setAttribute(attr, formatDate(changedDate));
					}
				}				
			}
		}
		// The file is rewritten only after every date has been handled, so a parse failure leaves
		// it unchanged.
		DOMHelper.writeDocument(doc, file);
		
	}

	public abstract Date getDate(Element element, String attribute) throws ParseException;
	public abstract String formatDate(Date changedDate);

}
