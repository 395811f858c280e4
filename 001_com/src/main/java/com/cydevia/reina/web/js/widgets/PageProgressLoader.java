/*
 * Writes a full-size loading indicator into an HTML builder: a one-cell table filling its
 * container and centered both ways, holding a progress image above a styled text message. The
 * public overloads fill in the localized default message, the default image path and an Arial 13px
 * text style, then pass everything to the private four-argument method that emits the markup.
 */
package com.cydevia.reina.web.js.widgets;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class PageProgressLoader {
	public static final String PROGRESS_ICON_WHITE = "/cydevia/ria/images/progress.gif";

	public static void render(IHTMLBuilder html){
		render(html, Localization.getString("definition.loadingBig"), PROGRESS_ICON_WHITE);
	}
	
	public static void render(IHTMLBuilder html,String imgUrl){
		render(html, Localization.getString("definition.loadingBig"), imgUrl);
	}
	
	public static void render(IHTMLBuilder html,String message,String imgUrl){
		render(html, message, "font-family:Arial, Helvetica;font-size:13px; ", imgUrl);
	}
	
	private static void render(IHTMLBuilder html,String message,String textStyle,String imgUrl){
			html.appendTable("0", "0", null, "width:100%;height:100%");
	        html.appendElementStart("tr", null, null, null);
	        html.appendCellStart(null, null, "center", "middle", null, null);
	        // The image's alt text is the localized please-wait string, which is separate from the
	        // visible message.
	        html.appendImage(imgUrl, null, null, Localization.getString("definition.pleaseWait"));
	        html.appendHTML("<BR/>");
	        html.appendElementStart("span", null, textStyle, null);
	        html.appendText(message);
	        html.appendElementEnd("span");
	        // Closes the cell, row and table opened above in one raw string, so its order must
	        // mirror the opening calls.
	        html.appendHTML("</td></tr></table>");
	}
	
	
	public static void render2(IHTMLBuilder html){
		// This call resolves to the three-argument overload and passes the default progress icon path.
		render(html, Localization.getString("definition.loadingBig"), PROGRESS_ICON_WHITE);
	}
}
