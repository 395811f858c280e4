/*
 * Builds the shared frame for plan history views: a flow panel holding a toolbar and a content
 * area whose content is swapped out. Subclasses supply the revision pickers, the Show button
 * label, the focus target and the update logic. A picker change or a Show click goes through
 * handleChanges, which notifies the navigation listener and then calls update. Update fills the
 * area through showError, showInfo or its own content. The constructor leaves the panel empty, so
 * a subclass must add createToolbar() and the area itself, and only after its pickers exist.
 */
package com.cydevia.alm.shared.plans;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.input.picker.RevisionPicker;
import com.cydevia.alm.shared.widget.simple.SharedHtmlLabel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.js.internal.PlanDetail;
import com.cydevia.alm.ui.client.importer.ExcelImportPage1;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlanHistoryViewBase implements INavigationAwareWidget {
    @NotNull
    protected final PlanDetail detail;
    @NotNull
    protected final UiContext context;
    /**
     * Outer container returned by getWidget; it stays empty until a subclass adds the toolbar and
     * the area.
     */
    @NotNull
    protected final SharedCompositePanel panel;
    /**
     * Holds the current result of update, such as a comparison, an error label or the info
     * message; each setContent replaces whatever was there.
     */
    @NotNull
    protected final SharedRpcAwarePanel area;
    /**
     * Set by the navigation framework through setParametersChangedCallback and may stay null, in
     * which case handleChanges only calls update.
     */
    protected IJSCallback callback;

    public PlanHistoryViewBase(@NotNull final PlanDetail detail, @NotNull final UiContext context) {
        this.detail = detail;
        this.context = context;
        this.panel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-PlanningPage-Compare-Main");
        this.area = context.create().composite().rpcAwarePanel().setPanelBackground(SharedRpcAwarePanelBackground.White).setStylePrimaryName(
                "cydevia-PlanningPage-Compare-Area");
    }

    @NotNull
    protected final SharedLocalization localization() {
        return context.localization();
    }

    @NotNull
    public final SharedWidget getWidget() {
        // Focus is reapplied on every retrieval, before the panel is returned, so the subclass's
        // focus target is focused each time the view is fetched.
        updateFocus();
        return panel;
    }

    public abstract void updateFocus();

    @Override
    public final void setParametersChangedCallback(final IJSCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call returns a new handler; subclasses pass it to their pickers so that a picker change
     * takes the same path as the Show button.
     */
    @NotNull
    protected SharedEventHandler getSearchTrigger() {
        return new SharedEventHandler() {

            public void handle(@Nullable final SharedEvent event) {
                handleChanges();
            }
        };
    }

    protected void handleChanges() {
        // The listener is notified first and the content is refreshed afterwards; with no listener
        // registered, only update runs.
        if (callback != null) {
            callback.callBack();
        }
        update();
    }

    protected abstract void update();

    @NotNull
    protected final SharedButton createBackToHistoryButton() {
        @NotNull
        final SharedButton result = context.create().button().tableBased().setIcon("/cydevia/ria/images/control/arrow_left.gif").setLabel(
                context.localization().getString("definition.history")).setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-Toolbar-Button")
                .addClickHandler(new SharedEventHandler() {

            public void handle(@Nullable final SharedEvent event) {
                detail.showHistory();
            }
        });
        return result;
    }

    @NotNull
    protected final SharedButton createShowCurrentButton() {
        @NotNull
        final SharedButton result = context.create().button().tableBased().setIcon("/cydevia/ria/images/control/history.png").setStylePrimaryName(
                "cydevia-PlanningPage-HistoryViewBase-Toolbar-ShowReport")
                .addClickHandler(new SharedEventHandler() {

            public void handle(@Nullable final SharedEvent event) {
                detail.showOverview();
            }
        });
        return result;
    }

    /**
     * Extended parameters play no part in this view: setting ignores its input.
     */
    @Override
    public final void setExtednedParameters(final PortalSiteContext context, final Map<String, IExtendedParameter> parameters) {
        // nothing
    }

    @Override
    public final Map<String, IExtendedParameter> getExtendedParameters() {
        // A fresh empty map is returned on each call.
        return new HashMap<String, IExtendedParameter>();
    }

    @Override
    public final boolean checkDiscardChanges() {
        // The view never holds edits, so leaving it is never blocked and no unsaved-changes prompt
        // arises.
        return true;
    }

    @Override
    public final boolean areThereUnsavedChanges() {
        return false;
    }

    protected final void showError(@NotNull final String errors) {
        // The text is rendered as HTML in a label and replaces the area's current content.
        area.setContent(context.create().simple().htmlLabel(errors).setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-Response"));
    }

    protected final void showInfo(@NotNull final String info) {
        area.setContent(createInfoWidget(context, info));
    }

    /**
     * Static so that other views can show the same message widget without an instance; the message
     * is wrapped in HTML built by ExcelImportPage1 together with the bearMessage image.
     */
    @NotNull
    public static SharedWidget createInfoWidget(@NotNull final UiContext context, @NotNull final String info) {
        final String html = ExcelImportPage1.createBearWidgetHtml(info, "/cydevia/ria/images/bearMessage.png");
        final SharedLabel widget = context.create().simple().htmlLabel(html).setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-BearWithMessage");
        return widget;
    }

    @NotNull
    protected SharedWidget<?> createToolbar() {
        final SharedPanel result = context.create().composite().horizontalPanel();
        result.setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-Toolbar");
        result.add(createBackToHistoryButton());
        addActionsButton(result);
        final SharedWidget<?> compareWidgets = createCompareWidgets(getPickers());
        result.add(compareWidgets);
        result.setSize(compareWidgets, "100%");
        result.add(createShowCurrentButton());
        return result;
    }

    /**
     * Hook for subclasses to insert buttons after the back button; by default it adds nothing.
     */
    @SuppressWarnings("unused")
    protected void addActionsButton(@NotNull final SharedPanel result) {
        // nothing
    }

    @NotNull
    protected SharedWidget<?> createCompareWidgets(@NotNull final RevisionPicker... pickers) {
        @NotNull
        final SharedPanel result = context.create().composite().horizontalPanel();
        result.setStylePrimaryName("cydevia-PlanningPage-HistoryViewBase-Toolbar-ComparePanel");
        for (final RevisionPicker revisionPicker : pickers) {
            result.add(revisionPicker.getUiProxy(context));
        }
        result.add(createShowButton());
        final SharedHtmlLabel separator = context.create().simple().htmlLabel("");
        result.add(separator);
        result.setSize(separator, "100%");
        return result;
    }

    @NotNull
    protected abstract RevisionPicker[] getPickers();

    @NotNull
    private SharedButton createShowButton() {
        @NotNull
        final SharedButton result = context.create().button().tableBased().setLabel(getShowButtonLabel()).setStylePrimaryName(
                "cydevia-PlanningPage-HistoryViewBase-Toolbar-Button")
                .addClickHandler(new SharedEventHandler() {

            public void handle(@Nullable final SharedEvent event) {
                handleChanges();
            }
        });
        return result;
    }

    @NotNull
    protected abstract String getShowButtonLabel();
}
