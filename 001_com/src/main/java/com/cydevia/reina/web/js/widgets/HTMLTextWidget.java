/*
 * Renders text as an inline span with an optional tooltip, inline style, no-wrap rule and length
 * limit. The setters update the live element once it has been rendered. render records the id from
 * the builder and drops the cached element. getJDOM then finds the element again by that id.
 * Setters always store their value first, so a later render reproduces it.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

public class HTMLTextWidget extends HTMLJsWidget {

	private String text;
	private String tooltip;
	private String containerId;
	private String className;
	private SpanElement container;
	private String style;
	/**
	 * False by default, which makes render add white-space:nowrap.
	 */
	private boolean wrap = false;
	private boolean block;
	/**
	 * -1 means the full text is rendered. Any value of 0 or more sends the text through
	 * StringUtils.getShortened in render.
	 */
	private int truncatedLabelLength=-1;

	public HTMLTextWidget(String text) {
		this(text, CssFonts.css().basic());
	}

	public HTMLTextWidget(String text, String className) {
		this.text = text;
		this.className = className;
	}

	/**
	 * Only affects setVisible, which picks BLOCK instead of INLINE. render itself writes no
	 * display value for a visible span.
	 */
	public void asBlock(boolean asBlock) {
		this.block = asBlock;
	}

	@Override
	public Element getJDOM() {
		if (container == null) {
			container = (SpanElement) Document.get().getElementById(containerId);
		}
		return container;
	}

	public void setTooltip(String text) {
		this.tooltip = text;
		if (getJDOM() != null) {
			container.setAttribute("title", text);
		}
	}

	public void setStyle(String style) {
		this.style = style;
		if (getJDOM() != null) {
			// Replaces the whole style attribute, including the nowrap and display:none parts that
			// render wrote.
			container.setAttribute("style", style);
		}
	}

	public void setText(String text) {
		this.text = text;
		if (getJDOM() != null) {
			// Shows the full text. The length limit is applied only in render.
			container.setInnerText(text);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (getJDOM() != null) {
			Style.Display display = block
					? Style.Display.BLOCK
					: Style.Display.INLINE;
			container.getStyle().setDisplay(
					visible
							? display
							: Style.Display.NONE);
		}
	}

	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}
	
	public void setTruncatedLabelLength(int truncatedLabelLength) {
		this.truncatedLabelLength = truncatedLabelLength;
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// Drop the element cached from an earlier render so getJDOM looks up the new id.
		container = null;
		// Inline style is the user style, then nowrap, then display. Example: style "color:red;",
		// wrap false and hidden give "color:red;white-space:nowrap;display:none;".
		containerId = builder
				.appendElementStart(
						"span",
						className,
						((style != null
								? style
								: ""))
								+ (wrap
										? ""
										: "white-space:nowrap;")
								+ (visible
										? ""
										: "display:none;"),
						tooltip != null
								? "title=\"" + SafeHtmlUtils.htmlEscape(tooltip) + "\""
								: null,
						true,
						null);
		// Example: a limit of 10 shortens the text via StringUtils.getShortened, while -1 passes
		// the text unchanged.
		builder.appendText(truncatedLabelLength>-1?StringUtils.getShortened(text, truncatedLabelLength):text);
		builder.appendElementEnd("span");
	}
}
