/*
 * Renders a portal link macro as an anchor with target _top and class portallink, using the
 * macro's children as the link text.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WMRPortalLink extends DefaultWikiMacroRenderer{
	public void render(IHTMLBuilder builder, WikiMacro macro){
		String idParam = WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap());
		String[] s = macro.parseParametersAsAnnonymous();
		String link = "";
		String portalPrefix = "/cydevia/#";
		if(s != null && s.length > 0){
			WikiPage page = macro.getContainerPage();
			link = s[0];
			if(s.length > 1){
				String p1 = s[1];
				int index = p1.indexOf('=');
				// The second parameter may be written as key=value or plain: project=yes and yes
				// both yield yes, which prefixes the link with the project route. Any other value
				// leaves the link unchanged.
				String p = p1.substring(index>-1?index + 1:0);
				if("yes".equalsIgnoreCase(p) && !"".equals(page.getProjectId())) {
					portalPrefix += "/project/" + page.getProjectId();
					link = portalPrefix + link;
				}
			} else {
				// With one parameter, links not already under /cydevia get the /cydevia/# prefix.
				// With no parameters, the href stays empty.
				if(!link.startsWith("/cydevia")){
					link = portalPrefix + link;
				}
			}
		}
		builder.appendHyperlinkStart(link, "_top", "portallink", null, idParam);
		macro.renderChildren(builder);
		builder.appendHTML("</a>");
	}
}
