/*
 * Sidebar section with a lazy-load on/off toggle for the document. It does not save the setting
 * through the sidebar; it reloads the current page with a lazyLoad parameter when the user flips
 * the toggle. initializeData reads the loaded flag from the model, and createWidget builds the
 * toggle and seeds it through initializeWidget. The toggle's updateState override sends each later
 * change to handleChange. initializeWidget, handleChange and changeState share the
 * afterInitialization flag so that value resets made by code do not trigger a reload.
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
import com.cydevia.portal.js.navigation.NavigationControler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LazyLoadSection extends AbstractDleSidebarSection {

    /**
     * Help context key passed to getHelpLink to build the link inside the info label.
     */
    @NotNull
    public static final String lazyLoadHelpContext = "docProperties_lazyLoad";

    /**
     * Flag as loaded from the model; the toggle is compared against it in isChanged and reset to
     * it after a reload is requested.
     */
    private boolean isLazyLoadEnabled;

    /**
     * Gate for handleChange: false until initializeWidget has run, and briefly false inside
     * changeState, so value changes in those windows do not navigate.
     */
    private boolean afterInitialization = false;

    /**
     * Created by createWidget; while it is null, isLazyLoadOn falls back to the loaded flag. Being
     * transient keeps it out of Java serialization.
     */
    private transient SidebarSectionWidgetsGrid lazyLoadWidget;

    private LazyLoadSection() {
    }

    public LazyLoadSection(@NotNull AbstractDleSectionedSidebar sidebar) {
        super(sidebar);
    }

    @Override
    public void initializeData(@NotNull InternalDocument document, @NotNull UiContext context) {
        isLazyLoadEnabled = getDleModel().getLazyLoadParams().isDocumentLazyLoad();
    }

    @Override
    public boolean isChanged() {
        // XOR is true only when the toggle differs from the loaded flag, e.g. loaded false and
        // toggle on gives true; before the widget exists both operands are the same field, so the
        // result is false.
        return isLazyLoadEnabled ^ isLazyLoadOn();
    }

    @Override
    @Nullable
    public DleSubSaveRequest createRequest() {
        // The setting is never persisted through a save request; handleChange applies it by
        // reloading the page instead.
        return null;
    }

    @Override
    @Nullable
    protected String getDisclosurePanelLabel() {
        return localization().getString("form.workitem.button.lazyLoad.label");
    }

    @Override
    @Nullable
    protected String getDisclosurePanelDataKey() {
        return "Lazy-load";
    }

    @Override
    @NotNull
    protected SharedWidget<?> createWidget() {
        SharedPanel result = composite().verticalPanel();

        result.add(simple().htmlLabel(localization().getString("richtext.sidebar.businessRequirements.lazyLoadInfo",
                new String[] { getHelpLink(lazyLoadHelpContext) })).setStylePrimaryName(shadowStyle()));

        lazyLoadWidget = new SidebarSectionWidgetsGrid(context, localization().getString("richtext.sidebar.businessRequirements.lazyLoadHTML")) {
            @Override
            protected void updateState() {
                super.updateState();
                handleChange();
            }
        };
        lazyLoadWidget.getOnButton().setTitle(localization().getString("richtext.sidebar.businessRequirements.lazyLoadButtonsTooltip",
                new String[] { context.localization().getString("richtext.sidebar.businessRequirements.onBig") }));
        lazyLoadWidget.getOffButton().setTitle(localization().getString("richtext.sidebar.businessRequirements.lazyLoadButtonsTooltip",
                new String[] { context.localization().getString("richtext.sidebar.businessRequirements.offBig") }));

        initializeWidget();
        result.add(lazyLoadWidget.getUiProxy());
        return result;
    }

    @Override
    public void update(@NotNull AbstractDleSidebarSection abstractSidebarSection) {
        // Only another LazyLoadSection can supply state; any other section type is rejected.
        if (!(abstractSidebarSection instanceof LazyLoadSection)) {
            throw new IllegalArgumentException("Invalid document properties sidebar section type");
        }

        LazyLoadSection section = (LazyLoadSection) abstractSidebarSection;
        // Only the loaded flag is copied; if this section's toggle is already built, it is
        // re-synced to that flag.
        isLazyLoadEnabled = section.isLazyLoadEnabled;
        if (lazyLoadWidget != null) {
            initializeWidget();
        }
    }

    /**
     * Requires lazyLoadWidget to be non-null: createWidget calls this right after building the
     * toggle, and update checks for null first. The toggle is enabled only when the permissions
     * allow reading the document.
     */
    public void initializeWidget() {
        lazyLoadWidget.setValue(isLazyLoadEnabled);
        lazyLoadWidget.setEnabled(getDleModel().getPermissions().canReadDocument());
        afterInitialization = true;
    }

    public boolean isLazyLoadOn() {
        return lazyLoadWidget != null ? lazyLoadWidget.getValue() : isLazyLoadEnabled;
    }

    private void handleChange() {
        // Skips changes made before the first initializeWidget completes and the reset performed
        // in changeState.
        if (!afterInitialization) {
            return;
        }
        // Reload first so the navigation carries the toggled value, then put the toggle back to
        // the loaded value so the section does not report itself as changed.
        reloadDocument();
        changeState();
    }

    private void reloadDocument() {
        NavigationControler instance = NavigationControler.getInstance();
        // Single entry: lazyLoad mapped to the string true or false taken from the current toggle
        // value.
        Map<String, String> newParams = new LinkedHashMap<String, String>();
        newParams.put("lazyLoad", Boolean.toString(isLazyLoadOn()));
        instance.navigateToCurrentPageWithParameters(newParams);
    }

    // Resets the widget to the loaded value without triggering another reload
    private void changeState() {
        afterInitialization = false;
        lazyLoadWidget.setValue(isLazyLoadEnabled);
        afterInitialization = true;
    }
}
