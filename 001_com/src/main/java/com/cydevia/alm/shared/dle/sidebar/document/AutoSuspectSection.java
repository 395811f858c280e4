/*
 * Sidebar section that shows an on/off control for the document's auto-suspect setting and turns a
 * change of it into a save request. initializeData records the stored value from the document.
 * createWidget builds the info label and the control, then seeds the control through
 * initializeWidget. update copies the stored value from another section of the same type and
 * reseeds the control if it already exists. isChanged compares the stored value with the control,
 * and createRequest builds an AutoSuspectSubSaveRequest only when they differ; before the widget
 * exists, the stored value is reported as the current one.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSectionedSidebar;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebarSection;
import com.cydevia.alm.shared.dle.sidebar.SidebarSectionWidgetsGrid;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AutoSuspectSection extends AbstractDleSidebarSection {
    /**
     * Help context key passed to getHelpLink to build the link embedded in the info label.
     */
    private static final String suspectHelpContext = "docProperties_autoSuspect";
    
    /**
     * Value as loaded from the document, kept with the section when it is serialized; it is the
     * baseline that isChanged compares against.
     */
    private boolean isAutosuspectOnOriginal;
    /**
     * Transient: it is built by createWidget, so it is null before that and in a deserialized
     * copy, and reads other than initializeWidget check for null.
     */
    private transient SidebarSectionWidgetsGrid autoSuspectWidget;
    
    @SuppressWarnings("unused")
    private AutoSuspectSection() {
        // only for serialization purposes
    }
    
    public AutoSuspectSection(@NotNull AbstractDleSectionedSidebar sidebar) {
        super(sidebar);
    }
    
    @Override
    public void initializeData(@NotNull InternalDocument document, @NotNull UiContext context) {
        isAutosuspectOnOriginal = document.isAutosuspectOn();
    }
    
    @Override
    public void update(@NotNull AbstractDleSidebarSection abstractDleDocumentProperiesSidebarSection) {
        // Rejects sections of any other type so that the cast below cannot fail.
        if (!(abstractDleDocumentProperiesSidebarSection instanceof AutoSuspectSection)) {
            throw new IllegalArgumentException("Invalid document properties sidebar section type");
        }
        AutoSuspectSection section = (AutoSuspectSection) abstractDleDocumentProperiesSidebarSection;
        // Only the baseline is taken over, and the control is reset to it, so an unsaved toggle in
        // this section is replaced by the incoming value.
        this.isAutosuspectOnOriginal = section.isAutosuspectOnOriginal;
        if (autoSuspectWidget != null) {
            initializeWidget();
        }
    }
    
    /**
     * Precondition: autoSuspectWidget must be non-null; createWidget calls this right after
     * building it, and update calls it only behind a null check.
     */
    public void initializeWidget() {
        autoSuspectWidget.setValue(isAutosuspectOnOriginal);
        // The current value is still shown when the user lacks the manage-document permission, but
        // the control cannot be changed.
        autoSuspectWidget.setEnabled(getDleModel().getPermissions().canManageDocument());
    }
    
    @Override
    public boolean isChanged() {
        // XOR is true exactly when the two values differ, e.g. original true and control false
        // gives true; before the widget exists, both sides read the same field and the result is
        // false.
        return isAutosuspectOnOriginal ^ isAutosuspectOn();
    }
    
    public boolean isAutosuspectOn() {
        return autoSuspectWidget != null ? autoSuspectWidget.getValue() : isAutosuspectOnOriginal;
    }
    
    @Override
    @Nullable
    public DleSubSaveRequest createRequest() {
        // Null tells the caller that this section has nothing to save.
        return isChanged() ? new AutoSuspectSubSaveRequest(isAutosuspectOn()) : null;
    }
    
    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        final SharedPanel result = composite().verticalPanel();
        result.add(
            simple().htmlLabel(localization().getString("richtext.sidebar.businessRequirements.autoSuspectInfo", getHelpLink(suspectHelpContext))).setStylePrimaryName(shadowStyle()));
        // The anonymous subclass hooks updateState so that every change of the control also makes
        // the sidebar recompute whether saving is possible.
        autoSuspectWidget = new SidebarSectionWidgetsGrid(context,
                localization().getString("richtext.sidebar.businessRequirements.autoSuspectHTML")) {

            @Override
            protected void updateState() {
                super.updateState();
                sidebar.refreshSaveState();
            }

        };

        // Both buttons share one tooltip pattern, filled with the localized "on" or "off" word.
        autoSuspectWidget.getOnButton()
                .setTitle(localization().getString("richtext.sidebar.businessRequirements.autoSuspectButtonsTooltip",
                        context.localization().getString("richtext.sidebar.businessRequirements.onBig")));

        autoSuspectWidget.getOffButton()
                .setTitle(localization().getString("richtext.sidebar.businessRequirements.autoSuspectButtonsTooltip",
                        context.localization().getString("richtext.sidebar.businessRequirements.offBig")));

        // Sets the value and the enabled state before the control is added to the panel.
        initializeWidget();
        result.add(autoSuspectWidget.getUiProxy());
        return result;
    }
    
    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        return localization().getString("form.workitem.button.autoSuspect.label");
    }
    
    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return "AutoSuspect";
    }
  
}
