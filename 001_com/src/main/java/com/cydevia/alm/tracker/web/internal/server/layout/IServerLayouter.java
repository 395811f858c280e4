package com.cydevia.alm.tracker.web.internal.server.layout;

import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.ISharedLayouter;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

/**
 * A layouter renders one section type T as HTML, reading field data from the client.
 */
public interface IServerLayouter <T extends ILayoutSection> extends ISharedLayouter {
    void render(T section, IHTMLBuilder builder, IServerLayoutClient client);
}
