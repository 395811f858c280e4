/*
 * Sidebar section for switching outline numbering on or off and editing its prefix, saved through
 * an OutlineSubSaveRequest. initializeData captures the document's original flag and prefix, and
 * createWidget builds the inner OutlineNumberingWidgetsGrid and seeds it from those originals. The
 * getters read the live widget values, or fall back to the originals while no widget exists.
 * Toggling the switch or editing the prefix makes the sidebar refresh its save state and rebuilds
 * the table of contents. isChanged and createRequest compare the live values against the originals
 * to decide whether anything is saved.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSectionedSidebar;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebarSection;
import com.cydevia.alm.shared.dle.sidebar.SidebarSectionWidgetsGrid;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.CommonTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.DleTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocTree;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedInput;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class OutlineSection extends AbstractDleSidebarSection {

    private static final String outlineHelpContext = "docs_editing_outlineNum";

    /**
     * Values captured at initialization; they are the baseline for isChanged and the values the
     * widget is seeded and reset with.
     */
    private boolean isOutlineNumberEnabledOriginal;
    private String outlinePrefixOriginal;


    /**
     * Null until createWidget runs; being transient keeps it out of Java serialization.
     */
    private transient OutlineNumberingWidgetsGrid outlineNumberingWidget;

    private OutlineSection() {
    }

    public OutlineSection(@NotNull AbstractDleSectionedSidebar sidebar) {
        super(sidebar);
    }

    @Override
    public void initializeData(@NotNull InternalDocument document, @NotNull UiContext context) {
        isOutlineNumberEnabledOriginal = document.isOutlineNumberEnabled();
        outlinePrefixOriginal = document.getOutlineNumberPrefix();
    }

    @Override
    public boolean isChanged() {
        // Unchanged only when the flag matches and StringUtils.areEqualTrimmed accepts the two
        // prefixes; for example, switching off and back on with the same prefix reports no change.
        if (isOutlineNumberEnabledOriginal == isOutlineNumberEnabled() && StringUtils.areEqualTrimmed(outlinePrefixOriginal, getOutlinePrefix())) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    @Nullable
    public DleSubSaveRequest createRequest() {
        // Yields null when nothing differs from the originals, so no outline save happens;
        // otherwise the request carries the current widget values.
        return isChanged() ? new OutlineSubSaveRequest(isOutlineNumberEnabled(), getOutlinePrefix()) : null;
    }

    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        SharedPanel result = composite().verticalPanel();

        result.add(simple().htmlLabel(context.localization().getString("richtext.sidebar.businessRequirements.outlineInfoWithLink",
                 new String[] { getHelpLink(outlineHelpContext) })).setStylePrimaryName(shadowStyle()));

        outlineNumberingWidget = new OutlineNumberingWidgetsGrid(
                context,context.localization().getString("richtext.sidebar.businessRequirements.outlineStatusHTML"));

        // Must run after the field is assigned, because it writes the originals and the permission
        // state into the new widget.
        initializeWidget();
        result.add(outlineNumberingWidget.getUiProxy());
        return result;
    }

    @Override
    public void update(@NotNull AbstractDleSidebarSection abstractDleDocumentProperiesSidebarSection) {
        if (!(abstractDleDocumentProperiesSidebarSection instanceof OutlineSection)) {
            throw new IllegalArgumentException("Invalid document properties sidebar section type");
        }

        OutlineSection section = (OutlineSection) abstractDleDocumentProperiesSidebarSection;
        // Only the original values are copied from the other section; this section's widget, if
        // built, is then reset to them.
        isOutlineNumberEnabledOriginal = section.isOutlineNumberEnabledOriginal;
        outlinePrefixOriginal = section.outlinePrefixOriginal;
        if (outlineNumberingWidget != null) {
            initializeWidget();
        }

    }

    private void initializeWidget() {
        outlineNumberingWidget.setValue(isOutlineNumberEnabledOriginal);
        outlineNumberingWidget.setPrefixValue(outlinePrefixOriginal);
        // Both the switch and the prefix input are editable only when the permissions allow
        // managing the document.
        outlineNumberingWidget.setEnabled(getDleModel().getPermissions().canManageDocument());
    }

    public boolean isOutlineNumberEnabled() {
        // Before the widget exists these return the originals, so isChanged stays false and
        // createRequest returns null.
        return outlineNumberingWidget != null ? outlineNumberingWidget.getValue() : isOutlineNumberEnabledOriginal;
    }

    public String getOutlinePrefix() {
        return outlineNumberingWidget != null ? outlineNumberingWidget.getPrefixValue() : outlinePrefixOriginal;
    }
    
    private void updateTOC() {
        // Runs in the model's normal execution context and builds a fresh tree from the current
        // model. The cast requires the owning sidebar to be a DleDocumentPropertiesSidebar,
        // otherwise a ClassCastException is thrown.
        getDleModel().executeInContext().normal(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                TocTree tree = TocTree.createTree(getDleModel(),
                        new DleTocPart.ClientDleTocContext(context.getUiContext().localization(), 
                                (DleDocumentPropertiesSidebar)sidebar));
                // The tree is built even when the document has no TOC part; only an existing part
                // is updated, and that part is cast to DleTocPart.
                if (CommonTocPart.isTocExists(context)) {
                    CommonTocPart tocPart = ObjectUtils.notNull(CommonTocPart.findTocPart(context));
                    ((DleTocPart)tocPart).update(context.getUiContext(), getDleModel().getDocumentReference(), tree);
                }
            }
        });
    }
    
    /**
     * Inner (non-static) class so its handlers can reach the section's sidebar and updateTOC; it
     * adds a prefix row below the inherited on/off grid and wraps both in its own panel.
     */
    private class OutlineNumberingWidgetsGrid extends SidebarSectionWidgetsGrid {

        @NotNull
        private final SharedInput input;
        @NotNull
        private final SharedPanel composite;
        @NotNull
        private final SharedGrid fieldGrid;

        public OutlineNumberingWidgetsGrid(@NotNull UiContext context, @NotNull String statusMessage) {
            super(context, statusMessage);
            onButton.setTitle(localization().getString("richtext.sidebar.businessRequirements.outlineNumberingTooltip",
                    new String[] { localization().getString("richtext.sidebar.businessRequirements.onBig") })
            );
            offButton.setTitle(localization().getString("richtext.sidebar.businessRequirements.outlineNumberingTooltip",
                    new String[] { localization().getString("richtext.sidebar.businessRequirements.offBig") })
            );

            // One row with two cells: a localized prefix label followed by the plain text input.
            fieldGrid = composite().grid().resize(1, 2).setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-PrefixWidget-TextField");
            fieldGrid.getCell(0, 0).setWidget(simple().label(localization().getString("definition.prefix") + localization().getString("definition.colon")));
            // The final input field is assigned inline here, before the value change handler below
            // is attached to it.
            fieldGrid.getCell(0, 1).setWidget(input = context.create().input().plain()
                    .setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-PrefixWidget-TextField-Input"));

            composite = composite().verticalPanel()
                    .setStylePrimaryName("cydevia-dle-SidebarDocumentProperties-PrefixWidget");
            // grid is the inherited on/off grid, so the switch sits above the prefix row in the
            // composite.
            composite.add(grid).add(fieldGrid);

            // Each prefix edit re-evaluates whether the sidebar can save and rebuilds the TOC.
            input.setValueChangeHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    sidebar.refreshSaveState();
                    updateTOC();
                }
            });

        }

        public void setPrefixValue(String initialPrefix) {
            input.setValue(initialPrefix);
        }

        @Override
        public void setValue(boolean state) {
            super.setValue(state);
            // The prefix row is visible only while numbering is on.
            fieldGrid.setVisible(state);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            input.setEnabled(enabled);
        }

        @Override
        @NotNull
        public SharedWidget<?> getUiProxy() {
            // Returns the composite rather than the inherited widget so that whoever adds
            // getUiProxy also gets the prefix row.
            return composite;
        }

        public String getPrefixValue() {
            return input.getValue();
        }

        @Override
        protected void updateState() {
            // On a switch change, the base update runs first; then the save state is refreshed,
            // the prefix row is shown or hidden to match the new value, and the TOC is rebuilt.
            super.updateState();
            sidebar.refreshSaveState();
            fieldGrid.setVisible(getValue());
            updateTOC();
        }
    }

    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        return localization().getString("richtext.sidebar.businessRequirements.outlineNumbering");
    }

    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return "Outline";
    }

}
