/*
 * Turns a set of trend-value facts into a chart XML document and writes it as UTF-8 to a writer.
 * The two shorter render overloads only gather attributes: the axis names and caption are merged
 * over the caller's properties and passed on to the full overload. That overload sets fixed chart
 * attributes and lets the properties override them. It then adds one category per tag and one
 * dataset per fact, holding one value per tag in tag order, appends fixed animation styles, and
 * serializes the document. Each checked exception met on the way is rethrown as a
 * RuntimeException.
 */
package com.cydevia.alm.qcentre.report;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.qcentre.tools.BuildArtifactAccessor;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.qcentre.factbase.ITrendValueFactElement;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;
import com.cydevia.qcentre.factbase.tools.render.IElementRenderer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrendChartReporter {
	/**
	 * Series colours, picked by fact position modulo the array length; with eight entries the
	 * ninth fact (index 8) reuses the first colour.
	 */
	String colors[] = new String[]{
			"000000",
			"00AE000",
			"00AE0AA",
			"AAA0E00",
			"0000FF",
			"00FFFF",
			"FFFF00",
			"A00000",
	};
	
	public void render(ITrendValueFactElement[] facts, String[] tags, String title, String xaxis, String yaxis, PrintWriter writer)  {
		render(facts, tags, title, xaxis, yaxis, null, writer);
	}
	/**
	 * The axis names and caption are put after the copied properties, so they replace any
	 * same-named keys the caller passed.
	 */
	public void render(ITrendValueFactElement[] facts, String[] tags, String title, String xaxis, String yaxis, Map properties, Writer writer)  {		
		Map attributes =  new HashMap();
		if(properties!=null){
			attributes.putAll(properties);
		}
		attributes.put("xAxisName", xaxis);
		attributes.put("yAxisName", yaxis);
		attributes.put("caption", title);
		render(facts, tags, attributes, writer);
	}
	public void render(ITrendValueFactElement[] facts, String[] tags, Map properties, Writer writer) {		
		Document document;
		try {
			document = DOMHelper.createDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		Element graph = document.createElement("chart");
		document.appendChild(graph);
		graph.setAttribute("connectNullData", "1");
		graph.setAttribute("showValues", "0");
		graph.setAttribute("numVDivLines", "10");
		graph.setAttribute("drawAnchors", "1");
		graph.setAttribute("divLineAlpha", "30");
		graph.setAttribute("alternateHGridAlpha", "20");
		graph.setAttribute("setAdaptiveYMin", "1");
		graph.setAttribute("yAxisMinValue", "0");
				
		graph.setAttribute("labelDisplay", "rotate");
		graph.setAttribute("slantLabels", "1");
		graph.setAttribute("lineThickness", "2");
		graph.setAttribute("pallete", "4");
		// Properties are applied after the defaults, and setAttribute replaces an existing value,
		// so a caller can override any default. Entries with a null value are skipped, leaving the
		// default or no attribute at all.
		if(properties!=null){
			Iterator iter = properties.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (entry.getValue() != null) {
					graph.setAttribute(entry.getKey().toString(), entry.getValue().toString());
				}
			}
		}
		Element categories = document.createElement("categories");
		graph.appendChild(categories);
		for(String tag:tags){
			Element category = document.createElement("category");
			categories.appendChild(category);
			category.setAttribute("name", tag);
		}
		for (int index = 0; index < facts.length; index++) {
			ITrendValueFactElement factElement = facts[index];
			Element dataset = document.createElement("dataset");
			graph.appendChild(dataset);
		
			String artifactlabel = null;
			// Each flag is set by the mere presence of a non-null value under its key, whatever
			// that value is.
			boolean useArtifactsLabel = properties.get("use.artifact.label") != null;
			boolean appendArtifactsLabel = properties.get("append.artifact.label") != null;
			if(useArtifactsLabel || appendArtifactsLabel){
				// The artifact label is the project name for a project and the last location
				// component for a project group. It falls back to the raw artifact id when the
				// entity is missing, unresolvable or of neither kind.
				IGroupEntity groupEntity = BuildArtifactAccessor.getGroupEntiryArtifact(factElement.getFactBase().getArtifactId());
				if(groupEntity != null && !groupEntity.isUnresolvable()){
					if(groupEntity instanceof IProject){
						IProject project = (IProject)groupEntity;
						artifactlabel = project.getName();
					}
					else if(groupEntity instanceof IProjectGroup){
						IProjectGroup projectGroup = (IProjectGroup)groupEntity;
						artifactlabel = projectGroup.getLocation().getLastComponent();
					}
				}		
				if(artifactlabel == null){
					artifactlabel = factElement.getFactBase().getArtifactId();
				}			
			}
			String label = null;

			if(useArtifactsLabel){
				label = artifactlabel;
			}else{
				IElementRenderer elementRenderer = ElementRendererFactory.getElementRenderer(factElement);
				label = elementRenderer.getPlainTextHeaderLabel(factElement);
			}

			// With both flags set, the artifact label appears twice, for example "core (core)".
			if(appendArtifactsLabel){
				label = label + " ("+artifactlabel+")";
			}
			dataset.setAttribute("seriesname", label);
			dataset.setAttribute("color", colors[index % colors.length]);
			for(String tag:tags){
				Element set = document.createElement("set");
				// The value is built by string concatenation, so a tag that is absent from the
				// fact's trend values is written as the text "null".
				set.setAttribute("value", ""+factElement.getTrendValues().get(tag));
				dataset.appendChild(set);
			}
		}
		Element styles;
		try {
			styles = DOMHelper.parseElement("<styles>"+
                    "<definition>"+
                    "<style name=\"XScaleAnim\" type=\"ANIMATION\" duration=\"0.5\" start=\"0\" param=\"_xScale\"/>"+                    
                    "<style name=\"YScaleAnim\" type=\"ANIMATION\" duration=\"0.5\" start=\"0\" param=\"_yscale\"/>"+                    
                    "<style name=\"XAnim\" type=\"ANIMATION\" duration=\"0.5\" start=\"0\" param=\"_yscale\"/>"+                    
                    "<style name=\"AlphaAnim\" type=\"ANIMATION\" duration=\"0.5\" start=\"0\" param=\"_alpha\"/>"+
                    "</definition>"+
                    "<application>"+
                    "<apply toObject=\"CANVAS\" styles=\"XScaleAnim, YScaleAnim,AlphaAnim\"/>"+
                    "<apply toObject=\"DIVLINES\" styles=\"XScaleAnim,AlphaAnim\"/>"+
                    "<apply toObject=\"VDIVLINES\" styles=\"YScaleAnim,AlphaAnim\"/>"+
                    "<apply toObject=\"HGRID\" styles=\"YScaleAnim,AlphaAnim\"/>"+                                  
                    "</application>"+
					"</styles>");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}		
		// The parsed styles element belongs to another DOM document, so it must be imported into
		// this one before it can be appended.
		Element stylesImported = (Element)document.importNode(styles, true);
		graph.appendChild(stylesImported);		
		try {
			DOMHelper.writeNode(document, writer, "UTF-8");
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
}
