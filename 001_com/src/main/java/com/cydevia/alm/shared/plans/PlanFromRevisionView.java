/*
 * Shows a plan as it was at a revision the user picks. update reads the picker's revision and
 * remembers it as shownRevision. An empty value shows a hint. Otherwise a
 * PlanExistenceCheckRequest is sent to the server, and the reply either embeds the plan's wiki
 * page for that revision in the area or shows a does-not-exist error. The actions menu offers PDF
 * export and print for shownRevision. It is disabled at the start of every update and re-enabled
 * only when the server confirms the plan exists. setParameters and getParameters carry the
 * revision under the key "revision", so navigation can restore the view.
 */
package com.cydevia.alm.shared.plans;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.composite.SharedJ2JS2SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.picker.RevisionPicker;
import com.cydevia.alm.tracker.web.js.internal.PlanDetail;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.wiki.plans.PlanExistenceCheckRequest;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.HTMLPageWidget;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanFromRevisionView extends PlanHistoryViewBase {

    @NotNull
    private final RevisionPicker revisionPicker;
    @NotNull
    private final SharedMenuButton actionsButton;
    /**
     * Copied from the picker at each update. The menu actions read this field rather than the
     * picker, so they use the revision last shown even if the user has since typed a different
     * one.
     */
    private String shownRevision;

    public PlanFromRevisionView(@NotNull final PlanDetail aDetail, @NotNull UiContext aContext) {
        super(aDetail, aContext);

        PlanReference planReference = ObjectUtils.notNull(aDetail.getSelectedPlanReference());
        this.revisionPicker = new RevisionPicker(planReference, planReference.projectId(), localization().getString("form.plan.inRevision.revision"), getSearchTrigger());
        this.actionsButton = aContext.create().button().menuButton().withArrow();

        // initializeWidgets runs after both final fields are set because it configures
        // actionsButton and adds the toolbar to the panel.
        initializeWidgets();
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // A null map leaves the picker and the content unchanged. A map without the "revision" key
        // passes null to setRevision and then still runs update.
        if (parameters != null) {
            this.revisionPicker.setRevision(parameters.get("revision"));
            update();
        }
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        // Writes the same key that setParameters reads, so a restored view reopens at the same
        // revision.
        result.put("revision", this.revisionPicker.getRevision());
        return result;
    }

    @Override
    protected void update() {
        this.shownRevision = this.revisionPicker.getRevision();
        boolean empty = this.shownRevision.isEmpty();
        // The menu is disabled before every new lookup so its actions can never target a revision
        // that has not been confirmed. Only checkReqestReceived turns it back on.
        this.actionsButton.setEnabled(false);
        if (empty) {
            showInfo(localization().getString("form.plan.inRevision.initialHint", new String[] { getShowButtonLabel() }));
        } else {
            checkExistenceAndShow();
        }
    }

    private void checkExistenceAndShow() {
        // Pins the selected plan reference to the revision that is being shown, so the server
        // checks that exact revision.
        PlanReference referenceWithRevision = this.detail.getSelectedPlanReference().getWithRevision(this.shownRevision);
        // The server returns the same request type with its existence answer filled in. The
        // callback is tied to area, which is also where the result is rendered.
        context.service().universalService().initialize(new PlanExistenceCheckRequest(referenceWithRevision), new RPCWidgetCallback<PlanExistenceCheckRequest>(null, this.area, true) {

            @Override
            public void callback(PlanExistenceCheckRequest aResult) {
                checkReqestReceived(aResult);
            }
        });
    }

    private void checkReqestReceived(@Nullable PlanExistenceCheckRequest result) {
        // A null reply changes nothing, so the content stays as it was and the actions menu stays
        // disabled.
        if (result != null) {
            boolean resultExists = result.exists();
            if (resultExists) {
                // Embeds the plan's wiki page in "view" mode at shownRevision, replacing whatever
                // the area showed before.
                SharedJ2JS2SharedWidget wrapper = this.context.create().composite().j2js2SharedWidget(new HTMLPageWidget(this.detail.createWikiBasicUrl("view", this.shownRevision)));
                wrapper.setStylePrimaryName("cydevia-dle-Wrapper");
                this.area.setContent(wrapper);
            } else {
                String prototypeLabel = this.localization().getString("field.Plan._proto.label");
                showError(localization().getString("form.history.objectDoesNotExistInRevision", new String[] { prototypeLabel }));
            }
            // Sets the menu state to match the existence answer, so a missing revision leaves the
            // export and print actions unavailable.
            this.actionsButton.setEnabled(resultExists);
        }
    }

    private void initializeWidgets() {
        initActionsButton();
        // The toolbar is added before the area, so it sits above the content.
        this.panel.add(this.createToolbar());
        this.panel.add(this.area);
    }

    private void initActionsButton() {
        this.actionsButton.setLabel(this.context.localization().getString("definition.actions")).setStylePrimaryName("cydevia-MenuButtonWithBorder");
        this.actionsButton.addStyleNameForPopupWindow("cydevia-MenuButton-Menu-PopupWithIcons");
        addPdfExportItem();
        addPrintItem();
    }

    private void addPdfExportItem() {
        this.actionsButton.addMenuItem(this.context.create().button().menuItem(this.context.localization().getString("wiki.toolbar.menuItem.exportToPdf"))
                .setIcon("/cydevia/wiki/skins/sidecar/pdf.gif").setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                // The PDF URL is built in "pdf" mode from shownRevision at the moment of the
                // click, and the same revision is passed alongside it.
                Workbench.exportWikiPDF(detail.createWikiBasicUrl("pdf", shownRevision).toEncodedURL(), shownRevision, null);
            }
        }));
    }

    private void addPrintItem() {
        this.actionsButton.addMenuItem(this.context.create().button().menuItem(this.context.localization().getString("wiki.toolbar.menuItem.print"))
                .setIcon("/cydevia/wiki/skins/sidecar/print.gif").setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                // Printing uses the wiki URL in "print" mode for shownRevision, read at the moment
                // of the click.
                Workbench.getInstance().handleWikiPrintImpl(detail.createWikiBasicUrl("print", shownRevision));
            }
        }));
    }

    @Override
    protected void addActionsButton(@NotNull SharedPanel result) {
        result.add(this.actionsButton);
    }

    @Override
    public void updateFocus() {
        this.revisionPicker.setFocus();
    }

    @Override
    @NotNull
    protected RevisionPicker[] getPickers() {
        // This view has exactly one picker, the revision picker.
        return new RevisionPicker[] { this.revisionPicker };
    }

    @NotNull
    @Override
    protected String getShowButtonLabel() {
        return localization().getString("form.plan.inRevision.show");
    }

}
