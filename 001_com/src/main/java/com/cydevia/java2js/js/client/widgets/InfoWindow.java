/*
 * A popup that shows caller-supplied content above a close button. The content container and the
 * button are built in the constructor. The layout around them is built lazily by the first show
 * and reused by later shows.
 */
package com.cydevia.java2js.js.client.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class InfoWindow extends JSPopupWindow {

    private HTMLComposite infoContainer;
    private HTMLContainer infoContent;
    /**
     * Makes sure the layout is built only once; show sets it after the first build.
     */
    private boolean created = false;
    protected JButton closeButton;

    /**
     * applySize is called from the constructor, so an override in a subclass runs before that
     * subclass's own fields are initialized.
     */
    public InfoWindow() {
        super(Localization.getString("definition.info"));
        applySize();
        infoContent = new HTMLContainer();
        this.closeButton = new JButton(Localization.getString("definition.close"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                InfoWindow.this.close();
            }

        }, false, null);
    }

    /**
     * Puts the content at the top and the buttons at the bottom of an inner border layout; that
     * inner layout fills the middle of the outer container with 3px padding.
     */
    private void create() {
        this.infoContainer = new HTMLComposite();
        this.infoContainer.setLayout(new JSBorderLayout(null, null));

        HTMLComposite infoContainer2 = new HTMLComposite();
        infoContainer2.setLayout(new JSBorderLayout(null, null));
        infoContainer2.addChild(infoContent, new BorderLayout.Data("top", CssFonts.css().basic(), null));
        // A subclass that overrides getButtons changes what appears here, but only before the
        // first show, since this runs once.
        infoContainer2.addChild(getButtons(), new BorderLayout.Data("bottom", null, "padding-left:180px;height:30px"));

        infoContainer.addChild(infoContainer2, new BorderLayout.Data("middle", null, "padding:3px"));
    }

    public HTMLJsWidget getButtons() {
        return closeButton;
    }

    /**
     * infoContent exists from construction, so content can be set before the first show.
     */
    public void setInfoContent(HTMLJsWidget c) {
        this.infoContent.setContent(c);
    }

    @Override
    public void show() {
        if (!created) {
            create();
            created = true;
        }
        // The same container is set again on every show.
        super.setContent(infoContainer);
        super.show();
    }

    /**
     * Defaults to 850 wide and 250 high; subclasses can override this to change the size.
     */
    protected void applySize() {
        setHeight(250);
        setWidth(850);
    }

}
