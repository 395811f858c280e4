package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.shared.oslc.OslcPreviewPopup;
import com.cydevia.alm.shared.rt.attachments.FullScreenAttachmentPreview;
import com.cydevia.alm.shared.rt.attachments.SingleModelObjectAttachments;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.alm.ui.client.forms.extensions.executetest.ExecuteTestExtensionWidget;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.BulkEditData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Preview and edit form for work items. It also serves bulk mode, where several work item URIs are
 * shown and saved together.
 */
public class WorkItemPreview extends PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> implements
        ICustomFieldAccesor {

    /**
     * GWT binds each method to a class selector of the same name in WorkItemPreview.css, so
     * renaming a method means renaming the selector.
     */
    public static interface CSS extends CssResource {
        String DescriptionPreview();

        String Description();

        String Css();

        String WIInfo();

        String ToolbarPopUpButton();

        String MenuContainer();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("WorkItemPreview.css")
        CSS css();
    }

    /**
     * Reset to null on every bulk refresh before the displayed URIs are shown again.
     */
    protected Set<String> requestedUris;

    private BulkEditData bulkData;

    @Override
    protected void refresh() {
        if (!bulkMode) {
            super.refresh();
        } else {
            this.requestedUris = null;
            // requestedUris is cleared first, so the bulk display starts with no URIs recorded as
            // requested.
            displayBulk(getDisplayedUris());
        }
    }

    @Override
    protected String getConfirmSaveMessage(int size) {
        if (bulkMode) {
            return Localization.getString("form.workitem.message.saveFieldsInWI",
                    new StringBuilder().append(size).toString(),
                    new StringBuilder().append(bulkData.editableUris.size()).toString());
        }
        // A type change on an item linked from external modules puts a layout-change warning, then
        // a blank line, before the usual message.
        if (typeChange && data.externalLinkingModules.size() > 0) {
            return new StringBuilder(String.valueOf(Localization
                    .getString("form.workitem.message.moduleLayoutChange"))).append("\n\n")
                    .append(super.getConfirmSaveMessage(size)).toString();
        }

        return super.getConfirmSaveMessage(size);
    }

    public ContextSubMenu linkedSubmenu2;
    public ContextSubMenu linkingSubmenu2;
    private ToolbarButton customEditButton;
    private boolean typeChange;
    private boolean userWarned;

    protected WorkItemFormActionsDelegate actionsDelegate;

    protected final PObjectDataServiceAsync dataService = (PObjectDataServiceAsync) CydeviaRPCRB
            .setTo((PObjectDataServiceAsync) GWT.create(PObjectDataService.class));

    private ToolbarButton filterButton;

    /**
     * Read once per form from InitData. copyIds refuses to copy more IDs than this.
     */
    private final int COPY_IDS_LIMIT = InitData.getInstance().maxReferencedWorkItemsForInsert;

    @Nullable
    private transient OslcPreviewPopup oslcPopupPanel;

    /**
     * Each ExecuteTestExtensionWidget gets this map object when it registers. A later
     * updateExecuteTestParameters replaces the field, so widgets registered earlier still hold the
     * map object they were given.
     */
    @Nullable
    private Map<String, String> executeTestParameters = new HashMap<>();

    /**
     * Writes nothing when there is no data. Create mode writes a "title:" label. Otherwise it
     * writes the icon and ID link plus " - ", so the title can follow.
     */
    public void renderIconIdLink(IHTMLBuilder builder) {
        if (data != null) {
            if (isCreateMode()) {
                builder.appendHTML(new StringBuilder(String.valueOf(Localization.getString("definition.title")))
                        .append(Localization.getString("definition.colon")).toString());
            } else {
                data.idTitleIconRenderer(builder).withTitle(false).withLink(true).render();

                builder.appendHTML(" - ");
            }
        }
    }

    public void renderIconIdTitleLink(IHTMLJsBuilder builder, boolean noWrap) {
        // The span opened here for a fixed revision is paired with the appendElementEnd in
        // renderIconIdTitleLinkInternal. Both are keyed on data.revision, so keep the two checks
        // in step.
        if (data.revision != null) {
            builder.appendElementStart("span", null, null, null);
            builder.appendImage(
                    "/cydevia/ria/images/fixed_revision.gif",
                    null,
                    "vertical-align:middle",
                    new StringBuilder(String.valueOf(Localization.getString("definition.revision")))
                            .append(Localization.getString("definition.colon")).append(" ")
                            .append(data.revision).toString());
        }

        UiContext context = UiContextFactory.getInstance();
        // The title is rendered into a separate GWT builder and inserted as HTML. The cast expects
        // gwt() to return an HtmlBuilder that is also an IHTMLJsBuilder.
        HtmlBuilder titleBuilder = (HtmlBuilder) context.createHtmlBuilderFor().gwt();
        renderIconIdTitleLinkInternal((IHTMLJsBuilder) titleBuilder, noWrap);

        builder.appendElementStart("span", null, null, null, true, null);
        builder.appendHtml(titleBuilder.toString());
        builder.appendElementEnd("span");
    }

    private void renderIconIdTitleLinkInternal(@NotNull IHTMLJsBuilder builder, boolean noWrap) {
        data.idTitleIconRenderer(builder).withLink(true).noWrap(noWrap).render();
        if (data.revision != null) {
            builder.appendElementEnd("span");
        }

    }

    @Override
    protected void displayEditor(String fieldId) {
        // The lossy-format warning comes after the editor is shown, and only for the description
        // field.
        super.displayEditor(fieldId);
        if ("description".equals(fieldId)) {
            warnLossyDescr();
        }
    }

    @Override
    public void edit() {
        // The filter is switched off before the attachment check, so it stays off even when
        // editing is refused.
        this.layouter.getModel().setFilterEnabled(false);
        if (!checkAddedOrUpdatedAttachments()) {
            return;
        }
        super.edit();
    }

    /**
     * An attachment is pending when it was added with a filename and has no uploadedFileId yet, or
     * when it replaces an existing one. No save values, or no "attachments" entry, means nothing
     * is pending.
     */
    public boolean hasAddedOrUpdatedAttachments() {
        Map<String, Object> valuesForSave = getValuesForSave();
        if ((valuesForSave == null) || (valuesForSave.get("attachments") == null)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        List<JSAttachment> atts = (List<JSAttachment>) valuesForSave.get("attachments");
        for (JSAttachment att : atts) {

            boolean added = (att.isAdded()) && (att.getFilename() != null)
                    && (att.uploadedFileId == null);
            boolean updated = att.isUpdateExisting();
            if ((added) || (updated)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Alerts the user and returns false while uploads are pending. Callers then abandon their
     * action.
     */
    public boolean checkAddedOrUpdatedAttachments() {
        if (hasAddedOrUpdatedAttachments()) {
            JSSharedUtil.alert(Localization
                    .getString("form.workitem.message.cannotContinueBecauseOfAttachmentUploads"));
            return false;
        }
        return true;
    }

    /**
     * Warns at most once per form instance, because of userWarned. Duplicate mode uses its own
     * message.
     */
    private void warnLossyDescr() {
        JSText value = (JSText) data.getValue("description");

        if ((value != null) && (value.isLossy()) && (!userWarned)) {
            userWarned = true;
            if (duplicate) {
                JSSharedUtil
                        .alert(Localization
                                .getString("form.workitem.message.duplicate.descriptionUnsupportedFormat"));
            } else {
                JSSharedUtil.alert(Localization
                        .getString("form.workitem.message.descriptionUnsupportedFormat"));
            }

        }
    }

    private void warnLossyDescrDuplicate(JSText value) {
        if ((scope.getDSPath() != null) && (value != null) && (value.isLossy())) {
            JSSharedUtil
                    .alert(Localization
                            .getString("form.workitem.message.duplicate.descriptionUnsupportedFormat"));
        }
    }

    @Override
    public String getPrototypeName() {
        return "WorkItem";
    }

    @Override
    protected boolean firstLoadReadOnly() {
        return true;
    }

    @Override
    protected boolean supportsDelete() {
        return false;
    }

    @Override
    public void renderScalarField(IHTMLBuilder builder, String fieldId) {
        if ("plannedTo".equals(fieldId)) {
            JSDate start = (JSDate) data.getValue("plannedStart");
            JSDate end = (JSDate) data.getValue("plannedEnd");

            if ((start != null) && (end != null)) {
                builder.appendText(start.formatDateOnly());
                builder.appendText(" - ");
                builder.appendText(end.formatDateOnly());
            }
        } else if ("project".equals(fieldId)) {
            data.renderProjectName(builder);
        } else if ("_document".equals(fieldId)) {
            data.renderDocumentName(builder);
        } else if ("_space".equals(fieldId)) {
            data.renderSpaceName(builder);
        } else {
            // The description is wrapped in a div carrying the DescriptionPreview class. The
            // opening and closing checks must match.
            if ("description".equals(fieldId)) {
                builder.appendElementStart(
                        "div",
                        css2().DescriptionPreview(),
                        null,
                        null);
            }
            super.renderScalarField(builder, fieldId);
            if ("description".equals(fieldId)) {
                builder.appendElementEnd("div");
            }
        }
    }

    @Override
    public void handleOverField(String fieldId) {
        // plannedTo and project are rendered here rather than as plain fields, so they skip the
        // inherited hover handling.
        if ((!"plannedTo".equals(fieldId)) && (!"project".equals(fieldId))) {
            super.handleOverField(fieldId);
        }
    }

    @Override
    public boolean isFieldVisible(String fieldId) {

        // Votes are hidden while creating.
        if ((isCreateMode()) && ("votes".equals(fieldId))) {
            return false;
        }
        return super.isFieldVisible(fieldId);
    }

    protected void showCreateLinked(Element element) {
        // Hidden before activation. It is registered as a child only the first time.
        linkedSubmenu2.setHide(true);
        if (!linkedSubmenu2.isRegisteredWithParents()) {
            registerChild(linkedSubmenu2);
        }
        linkedSubmenu2.activate(element);
    }

    protected void showCreateLinking(Element element) {
        linkingSubmenu2.setHide(true);
        if (!linkingSubmenu2.isRegisteredWithParents()) {
            registerChild(linkingSubmenu2);
        }
        linkingSubmenu2.activate(element);
    }

    public String getTypeIconUrl() {
        return this.data != null ? this.data.getIconUrl() : null;
    }

    @Override
    protected void handleKeyboardShortcut(Event event) {

        // Alt alone with this key code starts editing, but only when the custom edit button exists
        // and is enabled. The event is consumed either way.
        if ((event.getAltKey()) && (!event.getShiftKey()) && (!event.getCtrlKey())) {
            switch (event.getKeyCode()) {
            case 69:
                if ((customEditButton != null) && (!customEditButton.isDisabled())) {
                    edit();
                }
                JSUtil.stopEventPropagation(event);
                return;
            }
        }
        // With Ctrl and Alt held, each key code moves focus to one field. A matched code stops
        // propagation and returns, so the inherited handler never sees it.
        if ((event.getAltKey()) && (!event.getShiftKey()) && (event.getCtrlKey())) {
            switch (event.getKeyCode()) {
            case 84:
                focusField("title");
                JSUtil.stopEventPropagation(event);
                return;
            case 82:
                focusField("resolution");
                JSUtil.stopEventPropagation(event);
                return;
            case 80:
                focusField("timePoint");
                JSUtil.stopEventPropagation(event);
                return;
            case 71:
                focusField("categories");
                JSUtil.stopEventPropagation(event);
                return;
            case 67:
                focusField("comments");
                JSUtil.stopEventPropagation(event);
                return;
            case 68:
                focusField("description");
                layouter.scrollOnField(getScrollingArea(), "description");
                JSUtil.stopEventPropagation(event);
                return;
            case 69:
                // The same key code focuses the initial estimate in create mode and the remaining
                // estimate otherwise.
                if (isCreateMode()) {
                    focusField("initialEstimate");
                } else {
                    focusField("remainingEstimate");
                }
                JSUtil.stopEventPropagation(event);
                return;
            case 86:
                focusField("severity");
                JSUtil.stopEventPropagation(event);
                return;
            case 89:
                focusField("priority");
                JSUtil.stopEventPropagation(event);
                return;
            case 78:
                focusField("timeSpent");
                JSUtil.stopEventPropagation(event);
                return;
            case 65:
                focusField("assignee");
                JSUtil.stopEventPropagation(event);
                return;
            case 75:
                focusField("linkedWorkItems");
                JSUtil.stopEventPropagation(event);
                return;

            case 76:
                focusField("linkedWorkItems");
                JSUtil.stopEventPropagation(event);
                return;
            case 87:
                focusField("status");
                JSUtil.stopEventPropagation(event);
                return;
            }
        }
        // Ctrl alone with this key code prints the work item. Every unmatched combination falls
        // through to the inherited handler.
        if ((!event.getAltKey()) && (!event.getShiftKey()) && (event.getCtrlKey()))
            switch (event.getKeyCode()) {
            case 80:
                printWorkItem();
                JSUtil.stopEventPropagation(event);
                return;
            }
        super.handleKeyboardShortcut(event);
    }

    public void setSortingAccessor(WorkItemFormActionsDelegate.SortingAccessor sortingAccessor) {
        this.actionsDelegate.setSortingAccessor(sortingAccessor);
    }

    public FormModel getModel() {
        return model;
    }

    public IScope getScope() {
        return scope;
    }

    private Element getExtLinksContainer() {
        return Document.get().getElementById("FIELD_linkedWorkItems");
    }

    public boolean isExternalLinkingEnabled() {
        return data.isExternalLinkingEnabled;
    }

    /**
     * Nothing happens unless the user confirms.
     */
    public void delete(final Set<String> uris) {
        if (!JSSharedUtil.confirm(deteteConfirmMessage(uris), true)) {
            return;
        }

        startProgressWindow();

        this.dataService.deleteInstances(uris, new RPCExtendedCallback<String>() {
            @Override
            public void callback(String cannotDeleteMsg) {
                // A non-null message from the service means the deletion failed, and the message
                // is shown as an alert.
                if (cannotDeleteMsg != null) {
                    progressWindow.stopProgress(Localization.getString("form.message.deletion.error"));
                    JSSharedUtil.alert(cannotDeleteMsg);
                } else {
                    progressWindow.stopProgress(Localization.getString("form.message.deletion.ok"));
                    displayContent(Localization.getString("form.message.deletion.ok"));
                    fireInstancesDeleted(uris);
                    // After a successful delete, data is cleared before the button states are
                    // recomputed.
                    WorkItemPreview.this.data = null;

                    WorkItemPreview.this.updateButtonStatesAfterDataLoaded();
                    WorkItemPreview.this.cancelButton.setDisabled(true);
                }
            }

            @Override
            public boolean handleError(Throwable error) {
                // Returning false once the form is unregistered leaves the error to the default
                // handling.
                if (!isRegisteredWithParents())
                    return false;
                progressWindow.displayError(error);
                return true;
            }
        });
    }

    @Override
    protected String deteteConfirmMessage() {
        return deteteConfirmMessage(getDisplayedUris());
    }

    protected String deteteConfirmMessage(Set<String> uris) {
        int urisCount = uris.size();
        // Exactly one URI gets the singular message. Any other count gets the plural message, so 4
        // URIs pass "4".
        if (urisCount == 1) {
            return Localization.getString("form.workitem.message.deleteWorkItemConfirmation");
        }
        return Localization.getString("form.workitem.message.deleteWorkItemsConfirmation",
                new StringBuilder().append(urisCount).toString());
    }

    private void turnLiteForm(boolean on) {
        // Toggling is refused while uploads are pending. Otherwise the button, the model filter
        // and the navigation filtering change together.
        if (checkAddedOrUpdatedAttachments()) {
            this.filterButton.setToggle(on);
            layouter.getModel().setFilterEnabled(on);
            NavigationControler.getInstance().setPDIFiltering(on);
        }
    }

    public void openInModule() {
        String openUrl = createUrlForOpenInModule();
        if (openUrl != null) {
            NavigationControler.getInstance().navigate(openUrl);
        }
    }

    @Nullable
    public String createUrlForOpenInModuleWithParams(@Nullable Map<String, String> params) {
        if (data == null) {
            return null;
        }
        if (isNewModule()) {
            return data.getNewModuleOpenLink(params, false, BaselineHelper.getBaseline());
        } else {
            return data.getModuleInMultiEditUrlHash();
        }
    }

    @Nullable
    private String createUrlForOpenInModule() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // For unreferenced items the link opens the "unreferenced" sidebar.
        if ((data != null) && (data.unreferenced)) {
            params.put("sidebar", "unreferenced");
        }
        return createUrlForOpenInModuleWithParams(params);
    }

    public DSPathScope getModuleScope() {
        DSPathScope resultScope = null;
        // Precedence: first the shared document path of a same-document bulk selection, then the
        // item's module path, then the current scope if it is a DSPathScope. If none applies, the
        // result is null.
        if ((isBulkMode()) && (bulkData != null) && (bulkData.areFromSameDocument)) {
            return new DSPathScope(getWIProjectId(), bulkData.documentDSPath, false, false);
        }
        if ((getData() != null) && (getData().moduleDSPath != null)) {
            resultScope = new DSPathScope(getWIProjectId(), getData().moduleDSPath, false, false);
        }
        if ((resultScope == null) && ((scope instanceof DSPathScope))) {
            resultScope = (DSPathScope) scope;
        }
        return resultScope;
    }

    @Override
    public boolean canReRender() {
        return checkAddedOrUpdatedAttachments();
    }

    @Override
    public void layoutChanged() {
        showContent(true, true);
    }

    public void copyIds(@Nullable Set<String> uris) {
        // Copies a query such as "id:(WI-1 WI-2)". Above COPY_IDS_LIMIT it alerts and copies
        // nothing.
        Set<String> sortedUris = extractUris(uris);
        if (sortedUris.size() > COPY_IDS_LIMIT) {
            JSSharedUtil.alert(Localization.getString("form.workitem.button.copyids.warning",
                    String.valueOf(COPY_IDS_LIMIT)));
        } else {
            ClipboardTool.copyTextToClipBoard(createIds(sortedUris, new StringBuilder()));
        }
    }

    public void copyLink(@Nullable Set<String> uris) {
        final UiContext context = UiContextFactory.getInstance();
        String currentProjectId = context.currentProjectId();
        String idsQuery = createIds(extractUris(uris), new StringBuilder());
        // Keeps the current baseline. Links into the current project when there is one, otherwise
        // into the repository.
        PortalLinkBuilder portalLink = context.createPortalLink().baseline(context.baselineRevision());
        WorkItemsLinkBuilder wiBuilder;
        if (currentProjectId != null) {
            wiBuilder = portalLink.project(currentProjectId).workItems();
        } else {
            wiBuilder = portalLink.repository().workItems();
        }

        String fullUrl = wiBuilder.query(idsQuery).toEncodedAbsoluteUrlWithRedirect();

        // A URL longer than 2000 characters is not copied. The user gets a warning instead.
        if (fullUrl.length() > 2000) {
            JSSharedUtil.alert(Localization.getString("form.workitem.button.copylink.warning"));
        } else {
            ClipboardTool.copyTextToClipBoard(fullUrl);
        }
    }

    @NotNull
    private String createIds(@NotNull Set<String> uris, @NotNull StringBuilder sb) {
        sb.append("id:(");
        for (Iterator<String> iterator = uris.iterator(); iterator.hasNext();) {
            final String uri = iterator.next();
            sb.append(JSWorkItem.getObjectIDFromSubterraURI(uri));

            if (iterator.hasNext()) {
                sb.append(" ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    @NotNull
    private Set<String> extractUris(@Nullable Set<String> uris) {
        Set<JTreeModelNode> nodesForURIs;
        if (uris == null) {
            nodesForURIs = new LinkedHashSet<JTreeModelNode>(getTableSelectionModifier().getQueryTable().getNodesForURIs(
                    BaselineHelper.isInBaseline() ? bulkData.uris : getDisplayedUris()));
        } else {
            nodesForURIs = getTableSelectionModifier().getQueryTable().getModel().getSelectedNodes();
        }
        final Set<String> sortedUris = new LinkedHashSet<String>();
        for (final JTreeModelNode node : nodesForURIs) {
            sortedUris.add(node.getLabel());
        }
        return sortedUris;
    }

    @Override
    public void registerExtension(FormExtensionWidget widget) {
        // Test-execution widgets receive the current parameter map before they join the registered
        // extensions.
        if (widget instanceof ExecuteTestExtensionWidget) {
            ExecuteTestExtensionWidget extension = (ExecuteTestExtensionWidget) widget;
            extension.setParameters(this.executeTestParameters);
        }
        this.registeredExtensions.add(widget);
    }

    @NotNull
    public OslcPreviewPopup getOslcPopupPanel() {
        // Created lazily on first use and reused afterwards.
        if (this.oslcPopupPanel == null) {
            this.oslcPopupPanel = new OslcPreviewPopup(ClientUiContext.getInstance());
        }
        return ObjectUtils.notNull(this.oslcPopupPanel);
    }

    @NotNull
    public String getSafeUrl() {
        return ClientUiContext.getInstance().createPortalLink()
                .project(data.projectId)
                .workItem(data.id)
                .revision(data.revision)
                .toEncodedAbsoluteUrlWithRedirect();
    }

    public void updateExecuteTestParameters(@NotNull Map<String, String> parameters) {
        this.executeTestParameters = parameters;
    }

    @Override
    protected void handleClick(Event event) {
        Element target = event.getTarget();
        // Only image clicks are handled. An image whose source matches an attachment opens a
        // full-screen preview.
        if (ImageElement.is(target)) {
            ImageElement imageElement = ImageElement.as(target);
            String src = imageElement.getSrc();
            // An absolute src is cut so it starts at "/cydevia". This drops the scheme and host
            // so it can match the relative attachment URLs.
            if (src.contains("/cydevia")) {
                src = src.substring(src.indexOf("/cydevia"));
            }
            Attachments attachments = getAttachments();
            JSAttachment attachment = attachments.getAttachmentByUrl(src);
            if (attachment != null) {
                (new FullScreenAttachmentPreview(ClientUiContext.getInstance(), attachment)).show(null);
                return;
            }
        }
    }

    @NotNull
    public Attachments getAttachments() {
        // Copies the item's attachments into a new list, so adding the document's attachments
        // leaves data's list unchanged.
        List<JSAttachment> atts = new ArrayList<>(data.getAttachments());
        SingleModelObjectAttachments<DocumentReference> moduleAttachmentReferences = data.moduleAttachemnts;
        if (moduleAttachmentReferences != null) {
            List<JSAttachment> moduleAttachments = moduleAttachmentReferences.attachments();
            atts.addAll(moduleAttachments);
        }
        return new Attachments(atts);
    }

}
