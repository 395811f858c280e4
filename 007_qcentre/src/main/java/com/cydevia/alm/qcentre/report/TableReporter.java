/*
 * Writes an HTML report of fact-base elements as nested tables to the one PrintWriter given to the
 * constructor. Callers call start first, then any mix of startSection/endSection pairs and
 * renderElement calls, and end last. Each method emits only its own fragment, so open and close
 * tags match only when that order is kept. renderElement recurses through an element's children.
 * It opens a section for each element that has children and writes a two-column label/value row
 * for each leaf, and the value text comes from the renderer the factory picks for that element.
 */
package com.cydevia.alm.qcentre.report;

import com.cydevia.alm.qcentre.factbase.renderers.DistributionFormatter;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;
import com.cydevia.qcentre.factbase.tools.render.IElementRenderer;

import java.io.PrintWriter;

public class TableReporter {
	
	/**
	 * Package-visible and set only by the constructor; every method writes to it and only end
	 * flushes it.
	 */
	PrintWriter writer;
	
	/**
	 * Emits the shared style rules, then opens the outer table, row and cell that end closes.
	 */
	public void start(){
		writer.println("<style>td {FONT-SIZE: 9px; FONT-FAMILY: Verdana,Geneva,Arial,Helvetica;}"+
				       "table.table_section {margin:3px;border:1px solid blue;}"+
					   "table.table_section th {FONT-SIZE: 9px; FONT-FAMILY: Verdana,Geneva,Arial,Helvetica;padding:2px;background:lightblue;font-weight:bold;text-align:left;}</style>");

		writer.println("<table class='table_section' cellspacing='0' cellpadding='0' border='0' width='100%'>");
		writer.println("<tr><td>"); 
	}
	
	public void end(){
		writer.println("</td></tr>");
		writer.println("</table>");           
		writer.println("</body></html>");
		writer.flush();
	}
	
	/**
	 * Opens a blue-bordered section table whose header holds the label and, when fact is non-null,
	 * the renderer's content label; the body cell stays open until endSection closes it.
	 */
	public void startSection(String label, IBaseElement fact){
		writer.println("<table class='table_section' border='0' width='100%' cellspacing='0' cellpadding='0'>");
		writer.println("<tr>");
		writer.println("<th width='50%'>"+label+"</th>");
		writer.print("<th width='50%'>");
		if(fact!=null){
			IElementRenderer elementRenderer = ElementRendererFactory.getElementRenderer(fact);
			writer.print(elementRenderer.getHTMLContentLabel(fact));
		}
		writer.println("</th>");
		writer.println("</tr>");	
		writer.println("<tr>");
		writer.println("<td colspan='2'>");
	}
	
	public void endSection(){
		writer.println("</td></tr>");
		writer.println("</table>");		
	}
	
	/**
	 * factElement must be non-null here, since its id is read before the null check in the
	 * overload below.
	 */
	public void renderElement(IBaseElement factElement, boolean renderChildren){
		final IElementRenderer headerRenderer = ElementRendererFactory.getElementRenderer(factElement);
		String factElementLabel = headerRenderer.getHTMLHeaderLabel(factElement);
		// When the header label differs from the id, the id is prefixed: id "A1" with header
		// "Size" gives "A1", the localized colon, then "Size". When the two are equal the id alone
		// is used.
		if(!factElement.getId().equals(factElementLabel)){
			factElementLabel = factElement.getId()+" "+Localization.getString("definition.colon")+" "+factElementLabel;
		}
		renderElement(factElementLabel, factElement, renderChildren);
	}
	
	public void renderElement(String factElementLabel, IBaseElement factElement,
			boolean renderChildren) {
		if (factElement != null) {
			boolean isDistributionVector = false;
			// An element counts as a distribution vector only when its kind property is
			// "distribution" and its id contains neither "UNRESOLVED-BY-" nor "ITEMS-BY". Such
			// vectors get a DistributionFormatter instead of the factory renderer and are never
			// expanded into a section.
			if ("distribution".equals((factElement
					.getPropertyValue("kind")))
					&& factElement.getId().indexOf("UNRESOLVED-BY-") == -1
					&& factElement.getId().indexOf("ITEMS-BY") == -1) {
				isDistributionVector = true;
			}
			boolean singleTarget = false;
			if (factElement.getChildren().length == 1) {
				IBaseElement child = factElement.getChildren()[0];
				if (child.getType().endsWith("target")) {
					singleTarget = true;
				}
			}
			IElementRenderer valueRenderer = ElementRendererFactory
					.getElementRenderer(factElement);
			if (isDistributionVector) {
				valueRenderer = new DistributionFormatter();
			}
			// an element whose only child is a target is rendered as a single row
			if (!renderChildren || isDistributionVector || singleTarget) {
				this.writer.println("<table width='100%'> ");
				this.writer.println("<tr>");
				this.writer.println("<td width='50%'>" + factElementLabel + "</td>");
				this.writer
						.println("<td width='50%'>"
								+ valueRenderer.getHTMLContentLabel(factElement)
								+ "</td>");
				this.writer.println("</tr>");
				this.writer.println("</table>");
			} else {
				IBaseElement[] factElements = factElement.getChildren();
				if (factElements.length > 0) {				
							this.startSection(factElementLabel,factElement);
							// Children are rendered with renderChildren true, so deeper levels
							// also expand into nested sections.
							for(IBaseElement childFactElement:factElements){
								this.renderElement(childFactElement, true);
							}							
							this.endSection();
				} else {
					this.writer.println("<table width='100%'> ");
					this.writer.println("<tr>");
					this.writer.println("<td width='50%'>" + factElementLabel + "</td>");
					this.writer
							.println("<td width='50%'>"
									+ valueRenderer.getHTMLContentLabel(factElement)
									+ "</td>");
					this.writer.println("</tr>");
					this.writer.println("</table>");
				}

			}
		} else {
			// A null element still produces a row, with the localized not-available text as its
			// value.
			this.writer.println("<table width='100%'> ");
			this.writer.println("<tr>");
			this.writer.println("<td width='50%'>" + factElementLabel + "</td>");
			this.writer.println("<td width='50%'>"
							+ Localization.getString("definition.notAvailable")
							+ "</td>");
			this.writer.println("</tr>");
			this.writer.println("</table>");
		}
	}

	

	public TableReporter(PrintWriter writer){
		super();
		this.writer = writer;
	}
	
	
}
