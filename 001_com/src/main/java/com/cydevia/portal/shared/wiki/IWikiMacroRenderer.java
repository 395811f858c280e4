/*
 * Turns one parsed wiki macro into HTML; marked for GWT RPC serialization.
 */
package com.cydevia.portal.shared.wiki;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public interface IWikiMacroRenderer extends IsSerializable {
    void render(IHTMLBuilder builder, WikiMacro macro);
    boolean checkDiscardChanges();
}
