/*
 * Builds a widget with an autofill button inside a CSS-styled container. Clicking the button calls
 * the form accessor's resetAutofill. When the workbench init data has debug set, the widget also
 * adds an icon action that opens a popup showing the model's debug HTML. The button's label and
 * tooltip are refreshed from the accessor's autofill labels in the constructor and on every
 * render. Whether that list is non-null is also what isAutofillEnabled reports. Class names come
 * from a GWT client bundle that is created and injected once for all instances.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout.filter;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemLayouter;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class AutofillComposite extends HTMLJsContainerWidget {
    private HTMLComposite composite;
    /**
     * Static bundle shared by every instance and created by css() on first use.
     */
    private static CssBundle CSSB;

    private static final String CYDEVIA_RIA_IMAGES_CONTROL_HELP_GIF = "/cydevia/ria/images/control/help_qp.gif";
    private static final String CYDEVIA_RIA_IMAGES_CONTROL_AUTOFILL_PNG = "/cydevia/ria/images/control/autofill.png";

    private final JButton autofillButton;
    private JIconAction showDebugPDI;
    private final IFilteringCompositeModel model;
    private WorkItemLayouter.IFormAccessor accessor;
    private HTMLContainer container;

    /**
     * On the first call it creates the bundle with GWT.create and injects its stylesheet, so the
     * class names used below are styled. Later calls reuse the same bundle.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    public interface CSS extends CssResource {
        String FilterButtonCss();

        String HelpButtonCss();

        public String FilterCompositeCss();
    }

    protected interface CssBundle extends ClientBundle {
        /**
         * Under GWT ClientBundle rules, the relative name resolves against this interface's
         * package.
         */
        @Source("FilteringComposite.css")
        CSS css();
    }

    public AutofillComposite(final IFilteringCompositeModel filterClient, final WorkItemLayouter.IFormAccessor accessor) {
        this.model = filterClient;
        this.accessor = accessor;
        this.container = new HTMLContainer();
        container.setCssClass(css().FilterCompositeCss());
        // The container is what render draws; the composite and its buttons are its content.
        registerChild(container);

        composite = new HTMLComposite();
        container.setContent(composite);
        composite.setLayout(new RowLayout("2", null, null, true));

        // The click handler uses the accessor given to the constructor to reset autofill on the
        // form.
        autofillButton = new JButton(Localization.getString("form.workitem.button.autofillOn.label"), CYDEVIA_RIA_IMAGES_CONTROL_AUTOFILL_PNG, Localization.getString("form.workitem.button.autofillOn.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                accessor.resetAutofill();
            }
        }, false, css().FilterButtonCss());
        composite.addChild(autofillButton, new RowLayout.Data());
        // If the accessor returns null labels here, the button keeps the label and tooltip it was
        // constructed with.
        renderAutofillLabel(); //Should render before any render call

        if (Workbench.getInstance().getInitData().debug) {
            showDebugPDI = new JIconAction(CYDEVIA_RIA_IMAGES_CONTROL_HELP_GIF, new IJSEventHandler() {
                // The debug window is created and registered on the first click, then reused on
                // later clicks.
                DebugWindow debugInfo;

                @Override
                public void handleEvent(Event event, Node target) {
                    if (debugInfo == null) {
                        debugInfo = new DebugWindow();
                        registerChild(debugInfo);
                    }
                    // The content is replaced on every click, so the popup shows the model's debug
                    // HTML as it is at that moment.
                    debugInfo.setInfoContent(new HTMLSimpleContainer(model.getDebugPopup()));
                    debugInfo.show();
                    debugInfo.addListener(new JSPopupWindow.Listener() {

                        @Override
                        public void windowClosed(JSPopupWindow window) {
                            // Closing the window unregisters it as a child of this widget.
                            unRegisterChild(window);

                        }
                    });
                }
            }, null, Localization.getString("form.workitem.button.debugFiltering.label"), false);
            composite.addChild(showDebugPDI, new RowLayout.Data(css().HelpButtonCss()));
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Labels are read again before the container renders, so the button reflects the current
        // autofill state.
        renderAutofillLabel();
        container.render(builder);
    }

    private void renderAutofillLabel() {
        List<String> autofillLabels = accessor.getAutofillLabels();
        // A null list means no autofill is active, and the button keeps its earlier label and
        // tooltip.
        if (autofillLabels != null) {
            autofillButton.setLabel(Localization.getString("form.workitem.button.autofillOn.label"));
            autofillButton.setTooltip(getAutofillTooltip(autofillLabels));
        }
    }

    private String getAutofillTooltip(List<String> autofillLabels) {
        // The tooltip is the tooltip2 text, then the colon string, a space, and the labels joined
        // by the comma-space string. For example, labels A and B give tooltip2, colon, space, then
        // "A", comma-space, "B".
        return Localization.getString("form.workitem.button.autofillOn.tooltip2") + Localization.getString("definition.colon") + " " + JSSharedUtil.join(autofillLabels, Localization.getString("definition.commaSpace"));
    }

    public boolean isAutofillEnabled() {
        // Autofill counts as enabled whenever the list is non-null, even when it is empty.
        if (accessor.getAutofillLabels() != null) {
            return true;
        }
        return false;
    }

    /**
     * Debug popup with a fixed size: applySize sets 600 high by 500 wide.
     */
    private class DebugWindow extends InfoWindow {
        public DebugWindow() {
            super();
        }

        @Override
        protected void applySize() {
            setHeight(600);
            setWidth(500);
        }
    }
}
