/*
 * Base for one side of the matrix query panel. Subclasses render their controls through these
 * helpers, which place cells in a single-row table opened by renderBlockStart and closed by
 * renderBlockEnd. Subclasses also translate between their controls and a TrMatrixQuery or a URL
 * parameter map. setUserId and setScope do nothing unless a subclass overrides them.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TrMatrixQuery;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

import java.util.Map;

public abstract class QPTrMatrixBlock extends HTMLJsContainerWidget {

    @Override
    public Element getJDOM() {
        return null;
    }
    
    protected void renderBlockStart(IHTMLJsBuilder b) {
        // Cells rendered between start and end land in this one table row, so every start call
        // must be paired with renderBlockEnd.
        b.appendTable("0", "0", null, null, false, null); //$NON-NLS-1$ //$NON-NLS-2$
        b.appendElementStart("tr", null, null, null); //$NON-NLS-1$
    }

    protected void renderBlockEnd(IHTMLJsBuilder b) {
        b.appendElementEnd("tr"); //$NON-NLS-1$
        b.appendElementEnd("table"); //$NON-NLS-1$
    }

    protected void renderTextCell(IHTMLJsBuilder b, String text) {
        b.appendElementStart("td", AbstractQueryPanel.css().Cell(), null, null); //$NON-NLS-1$
        b.appendText(text);
        b.appendElementEnd("td"); //$NON-NLS-1$
    }
    
    protected void renderQPComponent(IHTMLJsBuilder b, IQPComponent component) {
        b.appendElementStart("td", AbstractQueryPanel.css().Cell(), null, null); //$NON-NLS-1$
        component.render(b);
        b.appendElementEnd("td"); //$NON-NLS-1$
    }

    public abstract TrMatrixQuery constructQuery(IScope scope);
    
    public void setUserId(String id) {
    }

    public abstract void setParameters(Map<String, String> parameters);
    
    public abstract Map<String, String> getParameters();

    public void setScope(IScope newScope) {
    }
    
}
