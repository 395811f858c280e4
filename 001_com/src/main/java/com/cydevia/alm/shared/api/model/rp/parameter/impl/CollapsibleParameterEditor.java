/*
 * Forms the abstract base for parameter editors whose content sits in a disclosure panel, with an
 * arrow image in the header showing whether the panel is open. The constructor creates the panel
 * open unless collapsedByDefault() says otherwise, sets rpcContentWrapper as its content, and then
 * builds the header. The header and the arrow-swapping handlers are installed only when the
 * parameter label is not empty. collapsedByDefault() is called while this constructor runs, before
 * any subclass constructor body, so overrides may rely only on state set by the superclass, such
 * as parameter.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedDisclosurePanel;
import com.cydevia.alm.shared.widget.simple.SharedImage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CollapsibleParameterEditor<T extends ParameterImplBase> extends ParameterEditor<T> {

    public static final String expandedArrow = "/cydevia/ria/images/control/arrowExpanded.png";
    public static final String collapsedArrow = "/cydevia/ria/images/control/arrowCollapsed.png";
    public static final String keyArrowImageID = "cydevia-CollapsibleParameter-ArrowImg";

    @NotNull
    private final SharedDisclosurePanel disclosurePanel;

    private SharedImage arrowImage;

    @SuppressWarnings("nls")
    public CollapsibleParameterEditor(@NotNull T parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        // The first argument is the open state, so collapsedByDefault() returning true creates a
        // closed panel.
        disclosurePanel = context.create().composite().disclosurePanel(!collapsedByDefault(), null).ensureDebugId("cydevia-ParameterEditor-mainPanel");
        contentPanel.setStylePrimaryName("cydevia-rpe-ParameterEditor-collapsibleContentPanel");
        disclosurePanel.setContent(rpcContentWrapper);
        outerPanel.add(disclosurePanel);
        initHeader();
    }

    protected boolean collapsedByDefault() {
        return false;
    }

    @SuppressWarnings("nls")
    private void initHeader() {
        // The initial arrow matches the initial open state, for example collapsedArrow when the
        // panel starts closed.
        arrowImage = context.create().simple().image(collapsedByDefault() ? collapsedArrow : expandedArrow).ensureDebugId(keyArrowImageID);
        // With an empty label, no arrow or header is added to the disclosure panel and no open or
        // close handlers are registered.
        if (!getParameterLabel().isEmpty()) {
            // Inserting at index 0 puts the arrow before the existing header content.
            headerPanel.insert(arrowImage, 0);
            headerPanel.setStyleNameFor(arrowImage, "cydevia-rpe-CollapsibleParameterEditor-collapsibleArrow");
            disclosurePanel.setHeader(headerPanel);
            // The open and close handlers only swap the arrow image URL; the panel itself handles
            // showing and hiding the content.
            disclosurePanel.addOpenHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    arrowImage.setUrl(expandedArrow);
                }
            });
            disclosurePanel.addCloseHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    arrowImage.setUrl(collapsedArrow);
                }
            });
        }
    }
}
