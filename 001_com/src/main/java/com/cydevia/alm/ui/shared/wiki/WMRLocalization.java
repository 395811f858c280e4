/*
 * Renders a macro as localized text: the first anonymous parameter is the message key and the rest
 * are its arguments, or a fixed message is shown when there are none.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WMRLocalization extends DefaultWikiMacroRenderer {
    public void render(IHTMLBuilder builder, WikiMacro macro) {
        final String[] parameters = macro.parseParametersAsAnnonymous();
        if (parameters.length > 0) {
            
            // Copies into an ArrayList because the list from Arrays.asList is fixed-size and
            // remove would throw; e.g. ["k", "a"] gives key "k" and arguments ["a"].
            List<String> list = new ArrayList<String>(Arrays.asList(parameters));
            String key = list.remove(0);
            builder.appendText(Localization.getString(key, (List)list));
            
        } else {
            builder.appendText(Localization.getString("core.message.localizationMacroUsedWithoutParameters"));
        }
    }
}
