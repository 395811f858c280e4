/*
 * Builds a link for the attach macro. getAttachmentURL builds a download path from the page's
 * project, scope and name plus a file name. render uses that path unless isAbsoluteURL accepts the
 * second parameter as a URL. escapeText turns the first parameter into safe link text.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

/**
 * Renders the attach macro as a hyperlink. The first anonymous parameter is
 * the link text, the second is either the file name of an attachment of the
 * containing page or an absolute URL.
 */
public class WMRAttach extends DefaultWikiMacroRenderer {

    /**
     * The path is project-scoped only when projectId is non-null and non-empty. For example,
     * ("p1", "s", "Home", "a.png") gives
     * "/cydevia/wiki/bin/download/project/p1/page/s/Home/a.png", and with an empty project
     * "/cydevia/wiki/bin/download/page/s/Home/a.png". The parts are joined unencoded; render
     * encodes the whole URL later.
     */
    public static String getAttachmentURL(String projectId, String scope, String pageName, String fileName) {
        if (projectId != null && !"".equals(projectId)) {
            return "/cydevia/wiki/bin/download/project/" + projectId + "/page/" + scope + "/" + pageName + "/" + fileName;
        } else {
            return "/cydevia/wiki/bin/download/page/" + scope + "/" + pageName + "/" + fileName;
        }

    }

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String idParamStr = WikiEditHelper.createIDParamStr(builder, "macro", macro.createParamsMap());
        String[] params = macro.parseParametersAsAnnonymous();
        String url = "";
        String alias = "";

        // With fewer than two parameters, url and alias both stay empty. An anchor with an empty
        // target and no text is still emitted, so the macro keeps its place in the page.
        if (params != null && params.length > 1) {
            WikiPage page = macro.getContainerPage();
            alias = params[0];
            String fileName = params[1];

            // Not an attachment but an absolute URL
            if (isAbsoluteURL(fileName)) {
                url = fileName;
            } else {
                url = getAttachmentURL(page.getProjectId(), page.getScope(), page.getPageName(), fileName);
            }
        }
        builder.appendHyperlinkStart(builder.encodeURL(url), "_top", null, null, idParamStr);
        builder.appendHTML(escapeText(alias).replaceAll(":", "&#58;"));
        builder.appendHTML("</a>");
    }

    private static boolean isAbsoluteURL(String value) {
        int colon = value.indexOf(':');
        if (colon <= 0 || !value.startsWith("://", colon)) {
            return false;
        }
        String scheme = value.substring(0, colon).toLowerCase();
        return scheme.endsWith("tp") || "https".equals(scheme);
    }

    /**
     * The ampersand is replaced first. Otherwise the "&" in the later "&lt;" and similar entities
     * would be escaped again, giving "&amp;lt;".
     */
    private static String escapeText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
    
}
