/*
 * Renders a clickable breadcrumb of the resources table's current path in its own cell at the
 * start of the panel, and redraws it whenever the table reports a query change. The path may be
 * encoded with a per-segment flag string and a file flag, separated by '|'. Each segment flagged
 * '+' becomes a link that reloads the table with the path up to that segment, encoded in the same
 * format. The search button is drawn just before the container closes instead of in its usual
 * place.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.viewers.querypanel.SimpleQueryPanel;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ResourcesQueryPanel extends SimpleQueryPanel {

	private ResourcesTable table;
	/**
	 * Id of the breadcrumb cell from the last render. tableCellElement caches the DOM lookup for
	 * this id and is cleared on each render.
	 */
	private String tableCellId;
	private Element tableCellElement;
	
	public ResourcesQueryPanel() {
		super(null);
	}
	
	public void setTable(ResourcesTable table) {
		this.table = table;
		
		table.setQueryChangedListener(new IQueryChangedListener() {
			@Override public void queryChanged() {
				// The lookup returns null if the panel is not yet in the document, and in that
				// case the update is skipped.
				Element cell = getTableCellElement();
				if (cell != null) {
					cell.setInnerHTML(getInnerHTML(ResourcesQueryPanel.this.table.getActualQuery()));
				}
			}
			
			@Override public void tableDataChanged() {}
		});
	}
	
	private Element getTableCellElement() {
		// The element is looked up once per render; renderStartComponents clears the cache because
		// a new render produces a new cell.
		if (tableCellElement == null) {
			tableCellElement = Document.get().getElementById(tableCellId);
		}
		return tableCellElement;
	}
	
	@Override
	protected void renderStartComponents(IHTMLJsBuilder builder) {
		tableCellElement = null;
		// The cell starts with the breadcrumb for a null path. Later query changes replace its
		// inner HTML.
		tableCellId = builder.appendCellStart(null, null, null, null, null, null, true, null);
		builder.appendHTML(getInnerHTML(null));
		builder.appendHTML("</td>");
		// The breadcrumb cell is emitted before the base start components, so it comes first.
		super.renderStartComponents(builder);
	}

	private String getInnerHTML(String path) {
		if (path == null) {
			path = "";
		}
		
		IHTMLJsBuilder builder = new HTMLBuilder();
		
		String clickable = null;
		boolean file = false;
		// The encoded form is flags|fileFlag|path. For example, '++-|1|a/b/c' gives ix=3, lix=5
		// and '1' at index 4, so file is true and path becomes 'a/b/c'. With no '|', or a leading
		// '|', the whole string is kept as the path.
		int ix = path.indexOf('|');
		if (ix > 0) {
			clickable = path.substring(0, ix);
			int lix = path.lastIndexOf('|');
			file = ix < lix && '1' == path.charAt(ix + 1);
			path = path.substring(lix + 1);
		}
		
		// A path of '/' alone becomes a single empty segment. Otherwise the path is split on '/':
		// 'a/b/c' gives three segments, '' gives one empty segment, and trailing empty segments
		// are dropped.
		String[] pathElems = ("/".equals(path)) ? (new String[] {""}) : path.split("/");
		// A missing flag string, or one whose length differs from the segment count, is replaced
		// by all '+', which makes every segment clickable. For example, three segments give '+++'.
		if (clickable == null || clickable.length() != pathElems.length) {
			char[] tmp = new char[pathElems.length];
			Arrays.fill(tmp, '+');
			clickable = new String(tmp);
		}
		
		builder.appendElementStart("span", "", "white-space:nowrap;font-weight:bold", null, true, null);
		
		for (int i = 0; i < pathElems.length; i++) {
			// Only the last segment can be a file, and it gets no trailing slash.
			boolean thisIsFile = file && i == pathElems.length - 1;
			StringBuilder sb = new StringBuilder();
			// Each link target re-encodes its prefix: the first i+1 flags, its file flag, then
			// segments 0..i joined with '/'. For 'a/b/c' with flags '++-', i=1 gives '++|0|a/b/',
			// which parses back to two segments matching two flags.
			sb.append(clickable.substring(0, i + 1));
			sb.append('|').append(thisIsFile ? '1' : '0').append('|');
			for (int j = 0; j < i; j++) {
				sb.append(pathElems[j]).append("/");
			}
			String pe = pathElems[i] + (thisIsFile ? "" : "/");
			sb.append(pe);
			// A segment is a link only when its flag is '+'. With '++-', the file 'c' is shown as
			// plain text.
			appendHTML(builder, sb.toString(), pe, clickable.charAt(i) == '+');
		}
		
		builder.appendHTML("</span>");
		
		return builder.toString();
	}
	
	private void appendHTML(IHTMLJsBuilder builder, final String path, String label, boolean clickable) {
        if (clickable) {
            // The handler captures the encoded prefix, so a click reloads the table at that level.
            HandlerReference hr = registerEventHandler("click", new IJSEventHandler() {
                @Override public void handleEvent(Event event, Node target) {
                    table.updateTable(path);
                }
            }, false);
            builder.appendHyperlinkStart((String) null, (String) null, (String) null, "cursor:pointer; cursor:hand;", false,
                    Collections.singletonList(hr));
            builder.appendText(label);
            builder.appendHTML("</a>");
        } else {
            builder.appendText(label);
        }
    }
	
	/**
	 * Left empty so the base panel does not draw the search button at its usual point.
	 */
	@Override
	protected void renderSearchButton(@NotNull IHTMLJsBuilder builder) {
	}
	
	@Override
	protected void renderContainerEnd(IHTMLJsBuilder builder) {
		// Calls the base renderSearchButton directly, bypassing the empty override, so the button
		// comes last before the container closes.
		super.renderSearchButton(builder);
		super.renderContainerEnd(builder);
	}
	

	@Override
	public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
		super.setParameters(context, subPath, parameters);
	}
}
