/*
 * Renders an image macro as an img element whose source comes from the first anonymous parameter.
 * Absolute URLs pass through unchanged. Any other value is taken as an attachment name of the
 * containing page, under a project path when the page has a non-empty project id. With no
 * parameters, a default macro icon is shown.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WMRImage extends DefaultWikiMacroRenderer {
    private static final String DEFAULT_IMG_URL = "/cydevia/ria/images/wiki/macro.gif";

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String idParam = WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap());
        String[] params = macro.parseParametersAsAnnonymous();
        String url = null;
        String resizeParam = "";
        if (params != null && params.length > 0) {
            WikiPage page = macro.getContainerPage();
            url = params[0];
            if (url.indexOf("tp://") > -1 || url.indexOf("https://") > -1) { // absolute URL - used as is
            } else if (page.getProjectId() != null && !"".equals(page.getProjectId())) { // attachment of a project page
                url = "/cydevia/wiki/bin/download/project/" + page.getProjectId() + "/page/" + page.getScope() + "/" + page.getPageName() + "/" + url;
            } else { // attachment of a global page
                url = "/cydevia/wiki/bin/download/page/" + page.getScope() + "/" + page.getPageName() + "/" + url;
            }
            // Height and width are written only when at least three parameters are given. For
            // example, pic.png, 100, 200 gives height 100 and width 200.
            if (params.length > 2) {
                resizeParam += params[1] != null ? "height=\"" + builder.escapeForAttribute(params[1]) + "\" " : "";
                resizeParam += params[2] != null ? "width=\"" + builder.escapeForAttribute(params[2]) + "\" " : "";
            }
        } else {
            url = DEFAULT_IMG_URL;
        }
        builder.appendImage(builder.encodeURL(url), null, null, null, resizeParam + " " + idParam);
        macro.renderChildren(builder);
    }
}
