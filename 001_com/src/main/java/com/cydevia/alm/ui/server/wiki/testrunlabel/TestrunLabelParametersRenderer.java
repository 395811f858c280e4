/*
 * Renders the test run label macro from the test run's link HTML, produced through the old wiki
 * HTML builder. It then forces a fixed link colour by inserting it into the anchor's style text.
 */
package com.cydevia.alm.ui.server.wiki.testrunlabel;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestrunLabelParametersRenderer {

    private final TestrunLabelParameters parameters;
    private IHTMLBuilder builder;

    public TestrunLabelParametersRenderer(TestrunLabelParameters parameters) {
        super();
        this.parameters = parameters;
        this.builder = (IHTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().oldWiki();

    }

    public String render() {
        PObjectDataProvider.transformInstanceForRendering(parameters.getITestRun())
                .render(builder, true, false, 2);

        String link = builder.toString();
        // Put the link color into the anchor's style attribute, or add a style attribute if there is none
        Matcher matcher = Pattern.compile("(.*<a.*style=\")(.*)", Pattern.CASE_INSENSITIVE).matcher(link);
        // The greedy groups place the colour just after the last style=" that follows an <a.
        // Without DOTALL, output that contains a line break matches neither pattern and is
        // returned unchanged.
        if (matcher.matches()) {
            return matcher.group(1) + "color:#0E4A90;" + matcher.group(2);
        }
        // With no style attribute, a new one carrying the colour is inserted after the last "<a "
        // in the text.
        matcher = Pattern.compile("(.*<a )(.*)", Pattern.CASE_INSENSITIVE).matcher(link);
        if (matcher.matches()) {
            return matcher.group(1) + "style=\"" + "color:#0E4A90;" + "\"" + matcher.group(2);
        }
        return builder.toString();
    }


}
