/*
 * Writes a pie chart description as XML. It holds a chart root with fixed display attributes and
 * one set element per fact. Each set carries the fact's value and a label taken from the renderer
 * of the fact's structural parent.
 */
package com.cydevia.alm.qcentre.report;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;

import java.io.PrintWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PieChartReporter {

	public void render(IValueFactElement[] facts, String title, PrintWriter writer) {
		Document document;
		try {
			document = DOMHelper.createDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		Element graph = document.createElement("chart");
		document.appendChild(graph);
		graph.setAttribute("caption", title);
		graph.setAttribute("palette", "4");
		graph.setAttribute("enableRotation", "1");
		graph.setAttribute("enableSmartLabels", "1");
		graph.setAttribute("showBorder", "1");
		graph.setAttribute("startingAngle", "70");
		for (IValueFactElement factElement : facts) {
			Element set = document.createElement("set");
			// Concatenating with an empty string turns a null value into the text "null" rather
			// than failing.
			set.setAttribute("value", factElement.getValue() + "");
			set.setAttribute(
				"label",
				ElementRendererFactory.getElementRenderer(factElement.getStructuralParent())
						.getPlainTextHeaderLabel(factElement.getStructuralParent()) + "");
			graph.appendChild(set);
		}
		try {
			// Parser and transformer checked exceptions are rethrown unchecked. The writer is
			// flushed but not closed, which leaves closing to the caller.
			DOMHelper.writeNode(document, writer, "UTF-8");
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
		writer.flush();
	}
}
