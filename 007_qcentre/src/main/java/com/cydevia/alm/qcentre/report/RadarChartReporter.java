/*
 * Builds a radar chart XML document comparing each fact's numeric value against a fixed baseline.
 * execute creates the document and lets createChart add the graph root, a categories element and
 * two datasets. createChart then fills all three in step for each fact. Subclasses can override
 * the protected steps, and any failure reaches the caller of execute as a RuntimeException.
 */
package com.cydevia.alm.qcentre.report;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IValueFactElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RadarChartReporter {
	public static final String SUMMARY_REPORT_CHART = "radar-Data.xml";

	protected static final String TAG_GRAPH = "graph";
	protected static final String TAG_DATASET = "dataset";
	protected static final String TAG_CATEGORIES = "categories";
	protected static final String TAG_CATEGORY = "category";
	protected static final String TAG_SET = "set";

	protected static final String ATTR_XAXIS_NAME = "xAxisName";
	protected static final String ATTR_YAXIS_NAME = "yAxisName";
	protected static final String ATTR_CAPTION = "caption";
	protected static final String ATTR_YAXIS_MIN_VALUE = "yaxisminvalue";
	protected static final String ATTR_ROTATE_NAMES = "rotateNames";
	protected static final String ATTR_COLOR = "color";
	protected static final String ATTR_NAME = "name";
	protected static final String ATTR_SERIESNAME = "seriesname";
	protected static final String ATTR_VALUE = "value";

	/**
	 * Facts to plot, in the order their categories appear; null entries are skipped.
	 */
	protected IValueFactElement[] elements;

	public RadarChartReporter(IValueFactElement[] elements) {
		this.elements = elements;
	}

	/**
	 * Every exception from document creation or chart building is wrapped unchecked, so callers
	 * need no checked handling.
	 */
	public Document execute() {
		try {
			Document doc = DOMHelper.createDocument();
			createChart(doc);
			return doc;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void createChart(Document doc) {
		// The graph element must be created first, because it becomes the document's single root
		// and every other node hangs beneath it.
		Element elGraph = createGraphElement(doc);
		Element elCategories = doc.createElement(TAG_CATEGORIES);
		elCategories.setAttribute("font", "Arial");
		elCategories.setAttribute("fontSize", "11");
		elCategories.setAttribute("fontColor", "000000");
		elGraph.appendChild(elCategories);

		// Baseline series, drawn as a thinner line; each of its points is the constant 0.5.
		Element elBaseDataset = doc.createElement(TAG_DATASET);
		elBaseDataset.setAttribute("color", "3F4558");
		elBaseDataset.setAttribute("seriesname", "Required value bound");
		elBaseDataset.setAttribute("alpha", "100");
		elBaseDataset.setAttribute("anchorBgColor", "FFC504");
		elBaseDataset.setAttribute("anchorBorderColor", "3F4558");
		elBaseDataset.setAttribute("anchorRadius", "4");
		elBaseDataset.setAttribute("anchorSides", "5");
		elBaseDataset.setAttribute("lineThickness", "1");
		elBaseDataset.setAttribute("lineAlpha", "100");
		elGraph.appendChild(elBaseDataset);

		// Series carrying each fact's actual value, drawn at twice the baseline's line thickness.
		Element elCurrentDataset = doc.createElement(TAG_DATASET);
		elCurrentDataset.setAttribute("color", "229F21");
		elCurrentDataset.setAttribute("seriesname", "Actual value");
		elCurrentDataset.setAttribute("alpha", "100");
		elCurrentDataset.setAttribute("anchorBgColor", "229F21");
		elCurrentDataset.setAttribute("anchorBorderColor", "229F21");
		elCurrentDataset.setAttribute("anchorRadius", "4");
		elCurrentDataset.setAttribute("anchorSides", "5");
		elCurrentDataset.setAttribute("lineThickness", "2");
		elCurrentDataset.setAttribute("lineAlpha", "100");
		elGraph.appendChild(elCurrentDataset);

		// Each non-null fact adds exactly one category and one point to each dataset, so the i-th
		// category, baseline point and actual point stay aligned. A skipped null adds none of the
		// three.
		for (IBaseElement elem : elements) {
			IValueFactElement reportInfo = (IValueFactElement) elem;
			if (reportInfo != null) {
				String reportName = reportInfo.getId();

				Element elCategory = doc.createElement(TAG_CATEGORY);
				elCategory.setAttribute(ATTR_NAME, reportName);
				elCategories.appendChild(elCategory);

				Element elBase = doc.createElement(TAG_SET);
				// 0.5 sits halfway up the y-axis, which createGraphElement fixes from 0 to 1.
				elBase.setAttribute(ATTR_VALUE, "0.5");
				elBaseDataset.appendChild(elBase);

				Element elCurrent = doc.createElement(TAG_SET);
				// A value that is not a Number fails the cast with ClassCastException, while a
				// null value is plotted as 0.0.
				Object value = reportInfo.getValue();
				Number number = (Number) value;
				double score = 0;
				if (number != null) {
					score = number.doubleValue();
				}
				// Double.toString always uses a dot, matching the decimalSeparator set on the
				// graph.
				elCurrent.setAttribute(ATTR_VALUE, Double.toString(score));
				elCurrentDataset.appendChild(elCurrent);
			}
		}
	}

	/**
	 * Appends the graph element as the document root, so it can run only once per document. It
	 * also sets the fixed styling and a y-axis range from 0 to 1.
	 */
	protected Element createGraphElement(Document doc) {
		Element elGraph = doc.createElement(TAG_GRAPH);
		doc.appendChild(elGraph);

		elGraph.setAttribute("caption", " ");
		elGraph.setAttribute("yAxisMinValue", "0");
		elGraph.setAttribute("yAxisMaxValue", "1");
		elGraph.setAttribute("shownames", "1");
		elGraph.setAttribute("showValues", "0");
		elGraph.setAttribute("showLimits", "0");
		elGraph.setAttribute("showLegend", "1");
		elGraph.setAttribute("radarFillColor", "C8DBFF");
		elGraph.setAttribute("radarFillAlpha", "70");
		elGraph.setAttribute("radarBorderColor", "657DAD");
		elGraph.setAttribute("radarBorderThickness", "2");
		elGraph.setAttribute("radarInLineAlpha", "70");
		elGraph.setAttribute("lineColor", "AAC6FF");
		elGraph.setAttribute("lineThickness", "2");
		elGraph.setAttribute("lineAlpha", "100");
		elGraph.setAttribute("showAnchors", "1");
		elGraph.setAttribute("anchorRadius", "3");
		elGraph.setAttribute("baseFont", "Arial");
		elGraph.setAttribute("baseFontSize", "11");
		elGraph.setAttribute("baseFontColor", "000000");
		elGraph.setAttribute("outCnvBaseFont", "Arial");
		elGraph.setAttribute("outCnvBaseFontSize", "1");
		elGraph.setAttribute("outCnvBaseFontColor", "000000");
		elGraph.setAttribute("decimalSeparator", ".");
		elGraph.setAttribute("numdivlines", "4");
		elGraph.setAttribute("divlinecolor", "AAC6FF");
		elGraph.setAttribute("divLineThickness", "2");
		elGraph.setAttribute("divLineAlpha", "100");
		elGraph.setAttribute("showDivLineValue", "1");
		elGraph.setAttribute("radarRadius", "125");
		return elGraph;
	}
}
