/*
 * Shows a fixed-size popup with a localized message above a close button. The widgets are built
 * lazily: the first show() calls create(), which sizes the window, builds the message holder and
 * the close button, fills in the message, and then nests both into the layout. The created flag
 * makes later calls to show() reuse the same widgets.
 */
package com.cydevia.alm.ui.shared.wiki.repositories;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class P4LinkInfoWindow extends JSPopupWindow {

    private HTMLComposite infoContainer;
    private HTMLContainer infoContent;
    /**
     * Set after the first create() and never cleared, so the message and button are built at most
     * once per window instance.
     */
    private boolean created = false;
    protected JButton closeButton;
    
    public P4LinkInfoWindow() {
        super(Localization.getString("administration.repositories.p4Dialog.title")); //$NON-NLS-1$
    }

    /**
     * Order matters: infoContent must exist before setHtmlContents writes into it, and both
     * infoContent and closeButton must exist before fillInfoContainer places them.
     */
    private void create() {
        applySize();
        infoContent = new HTMLContainer();
        closeButton = new JSWizardButton(Localization.getString("definition.close"), null, null, new IJSEventHandler(){ //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node currentTarget) {
                // Only hides the popup; the built content stays, so a later show() displays it
                // again without rebuilding.
                close();
            }}, false, false);
        setHtmlContents();
        fillInfoContainer();
    }
    
    @Override
    public void show() {
        if (!created) {
            create();
            created = true;
        }
        super.setContent(infoContainer);
        super.show();
    }
    
    /**
     * Called from create() before any content is built; a subclass can override it to change the
     * 560 by 230 size.
     */
    protected void applySize() {
        setWidth(560);
        setHeight(230);
    }
    
    private void fillInfoContainer() {
        infoContainer = new HTMLComposite();
        infoContainer.setLayout(new JSBorderLayout(null, null));
        
        //create overall content container
        HTMLComposite infoContainer2 = new HTMLComposite();
        infoContainer2.setLayout(new JSBorderLayout(null, null));
        infoContainer2.addChild(infoContent, new BorderLayout.Data("top", CssFonts.css().basic(), null)); //$NON-NLS-1$
        // The button takes the bottom region at a fixed 38px height, while the message goes in the
        // top region.
        infoContainer2.addChild(closeButton, new BorderLayout.Data("bottom", null, "height:38px")); //$NON-NLS-1$ //$NON-NLS-2$

        // add interface elements into window
        infoContainer.addChild(infoContainer2, new BorderLayout.Data("middle", null, "padding:3px")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    private void setHtmlContents() {
        HTMLContainer contents = new HTMLContainer();
        contents.setCssClass(CssFonts.css().basic());
        contents.setHTMLContent(Localization.getString("administration.repositories.p4Dialog.message")); //$NON-NLS-1$
        infoContent.setContent(contents);
    }
}
