/*
 * Writes a Highcharts chart into HTML as a sized container div followed by an inline script that
 * builds the chart from the given options text. Each render call takes a new container id from a
 * static counter. The script then sets the options' renderTo to that id before constructing the
 * chart. The options content is inserted into the script unchanged.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.server.util.HighchartRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import org.jetbrains.annotations.NotNull;

public class HighchartBasedWidgetRenderer {

	private static final String ID_PREFIX = "JsWidgetRenderer_";

	/**
	 * Shared by all instances and changed only inside synchronized getId, so concurrent renders
	 * get distinct ids.
	 */
	private static int id = 0;
	
	@NotNull
	private final String content;
	private final int height;
	private final int width;
	
	public HighchartBasedWidgetRenderer(@NotNull String content, int height, int width) {
		this.content = content;
		this.height = height;
		this.width = width;
	}

	public void render(@NotNull HtmlContentBuilder builder) {
		StringBuilder styles = new StringBuilder();
		// For example, width 400 and height 300 give "width:400px;height:300px;".
		styles.append("width:").append(width + "px;");
		styles.append("height:").append(height + "px;");

		String currentId = getId();
		
		HtmlTagBuilder div = builder.tag().div();
	
		HtmlTagBuilder chartDiv = div.append().tag().div();
		chartDiv.attributes().id(currentId).style(styles.toString());
		
		// Order matters here: the options variable must be assigned before the size and renderTo
		// snippets, which refer to it, and before the chart is constructed from it.
		final String script = new StringBuilder()
				.append("<script type=\"text/javascript\">\n")
				.append(HighchartRenderer.defaultFontDefinition())
				.append(HighchartRenderer.Parameters.getLocalization())
				.append("var options = ").append(content).append("\n")
				.append(HighchartRenderer.sizeDefinition(height, width)).append(renderToDefinition(currentId))
				.append("new Highcharts.Chart(options);\n")
				.append("</script>").toString();
				
		
		div.append().html(script);
		
		div.finished();
	}
	
	@NotNull
	private static synchronized String getId() {
		id++;
		return new StringBuilder(ID_PREFIX).append(id).toString();
	}
	
	// Script that points the chart options at the generated container element
	@NotNull
	private static String renderToDefinition(@NotNull String currentId) {
		StringBuilder toDefinition = new StringBuilder();
		// When options.chart already exists, only renderTo is set, so its other chart settings are
		// kept.
		toDefinition.append("if (options.chart == null){\n").append("options.chart = { renderTo: '").append(currentId).append("' };\n}")
		.append(" else {\n").append("options.chart.renderTo = '").append(currentId).append("';\n}\n");
		return toDefinition.toString();
	}
}
