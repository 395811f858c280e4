/*
 * Renders a macro as an in-app link: the first anonymous parameter is the path, and the optional
 * second parameter replaces the localized default label.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRHyperlink extends DefaultWikiMacroRenderer {

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        String[] array = macro.parseParametersAsAnnonymous();
        String path = array[0];
        String label = Localization.getString("form.documentsAndWiki.label.link");
        if (array.length > 1) {
            label = array[1];
        }

        String projectId = getProjectId();
        // Example: project id p1 and path /wiki/x give the href /cydevia/#/project/p1/wiki/x, and
        // with no project id the href is /cydevia/#/wiki/x.
        String projectPrefix = projectId == null ? "" : "/project/" + projectId;
        builder.appendHyperlinkStart("/cydevia/#" + projectPrefix + path, null, null, "cursor: pointer;");
        builder.appendText(label);
        builder.appendElementEnd("a");
    }
}
