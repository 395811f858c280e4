/*
 * Provides a GWT widget where the user enters a single work item id with an optional revision, or
 * a bulk query, by typing, pasting or picking from popups. The text box's paste and key-up
 * callbacks classify the input, and toggleBulkInsert then switches the layout between single-item
 * mode and a full-width query field with the revision controls hidden. The two icons open a work
 * item search popup through WorkItemPickerHandler and a revision picker; each turns off the parent
 * dialog's modality while it is open and turns it back on in its callbacks. getResult reads the
 * final state and passes a JSPickerWorkItemData, or null, to the caller, asking the work item RPC
 * service whether the item exists when needed.
 */
package com.cydevia.alm.tracker.web.js.internal.wipicker;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.dle.toolbar.DleInsertExternalWorkItemProcessor;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSRevisionPicker;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.IconAction;
import com.cydevia.alm.ui.client.widgets.CydeviaTextBox;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSPickerWorkItemData;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.DynURL;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemPicker extends Composite {
    private static final String DEBUG_ID_WI_ID = "wi-picker-id";
    private static final String DEBUG_ID_WI_REVISION = "wi-picker-revision";

    public interface IWorkItemCallback {
        void callback(JSWorkItem workItem);
    }

    private static final String PROJECT_URL_PART = "/project/";
    /**
     * RPC proxy created with GWT.create and passed through CydeviaRPCRB.setTo; both the revision
     * picker and getResult use it to resolve work item URIs.
     */
    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB
            .setTo(GWT.create(WorkItemDataService.class));
    private EasyDialog.Dialog parentDialog;
    private IScope scope;
    private Set<String> allowedTypes;
    private HorizontalPanel container;
    private CydeviaTextBox textBox;
    private IconAction iconAction;
    private CydeviaTextBox revisionTextBox;
    private IconAction revisionIconAction;
    /**
     * True while the text box holds a bulk query; only toggleBulkInsert and the paste reset change
     * it.
     */
    private boolean isIdQuery = false;
    /**
     * Set only when a pasted link was converted into a query; key-up does not clear it, so bulk
     * mode stays on until the next paste.
     */
    private boolean isArbitraryQuery = false;
    /**
     * Project id taken from a pasted link and passed on in the bulk result of getResult.
     */
    private String urlProjectId = null;

    /**
     * Widgets are added to the panel left to right (id box, picker icon, revision box, revision
     * icon), and initWidget runs only after the panel is complete.
     */
    public WorkItemPicker(IScope scope, Set<String> allowedTypes) {
        this.scope = scope;
        this.allowedTypes = allowedTypes;

        this.container = new HorizontalPanel();
        this.container.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

        addTextBox();
        addPickerIcon();

        addRevisionTextBox();
        addRevisionPickerIcon();

        initWidget(this.container);
    }

    public void setParentDialog(EasyDialog.Dialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    /**
     * A null work item is ignored and leaves both boxes as they are.
     */
    public void setWorkItem(JSWorkItem workItem) {
        if (workItem != null) {
            setWorkItemId(workItem.getObjectId());
            setRevision(workItem.getRevision());
        }
    }

    private void setWorkItemId(JSObjectId workItemId) {
        // Dereferences scope without a null check, unlike createPickerHandler and
        // getWorkItemObjectId, which allow a null scope.
        textBox.setText(workItemId.toNormalizedString(scope.getProjectId()));
    }

    private void setRevision(String revision) {
        // A null revision clears the revision box.
        revisionTextBox.setText(revision != null ? revision : "");
    }

    public void setFocus() {
        textBox.setFocus(true);
    }

    private void addTextBox() {
        textBox = new CydeviaTextBox();
        textBox.ensureDebugId(DEBUG_ID_WI_ID);
        textBox.setWidth("200px");
        textBox.setAfterPasteCallback(new IJSCallback() {
            @Override
            public void callBack() {
                // Resets all paste-derived state first, so a project id or query mode left from an
                // earlier paste does not carry over.
                urlProjectId = null;
                isArbitraryQuery = false;
                isIdQuery = false;
                String text = StringUtils.getNotNullTrimmed(textBox.getValue());
                // "%0A" is an encoded line feed, so pasted multi-line text is rejected before any
                // parsing.
                if (text.contains("%0A")) {
                    JSSharedUtil.alert(Localization.getString("dialog.workItemPicker.message.notSupportedQuery"));
                    return;
                }

                // The link's text replaces the box content only when it converts cleanly; a broken
                // link leaves the pasted text in place and shows an alert.
                if (isCopyLink(text)) {
                    // a pasted link to a work item list is converted into a query
                    text = getIdQueryFromLink(text);

                    if (text == null) {
                        JSSharedUtil.alert(Localization.getString("dialog.workItemPicker.message.insertedLinkBroken"));
                        return;
                    }

                    textBox.setValue(text);
                    isArbitraryQuery = true;
                }

                // Runs after the text may have been replaced, so a converted link switches the
                // widget into bulk mode through isArbitraryQuery.
                toggleBulkInsert();

                // Only single-item input is parsed; a recognized id fills the id box in normalized
                // form and moves any revision into the revision box.
                if (isIdQuery == false && isArbitraryQuery == false) {
                    JSRevisionObjectId objectId = JSSharedUtil.tryGetWorkItemIdFromText(
                            textBox.getValue(), scope.getProjectId());
                    if (objectId != null) {
                        setWorkItemId(objectId.getJSObjectId());
                        setRevision(objectId.getRevision());
                    }
                }
            }
        });
        // Typing re-evaluates the layout on each key release, but it does not parse ids or reset
        // the link state as paste does.
        textBox.setOnKeyUpCallback(new IJSCallback() {
            @Override
            public void callBack() {
                toggleBulkInsert();
            }
        });
        container.add(textBox);
    }

    private boolean isCopyLink(@NotNull String text) {
        return (DleInsertExternalWorkItemProcessor.isIdQuery(text) == false) &&
               text.contains(getBaseUrl().substring(getBaseUrl().indexOf("/") + 2));
    }

    @NotNull
    private String getBaseUrl() {
        return UiContextFactory.getInstance().baseUrl();
    }

    @Nullable
    private String getIdQueryFromLink(@NotNull String url) {
        final String decodedUrl = decodeUrl(url);

        final int workItemsPartIndex = decodedUrl.indexOf("/workitems");
        if (workItemsPartIndex == -1) {
            return null;
        }

        final int projectPartIndex = decodedUrl.indexOf(PROJECT_URL_PART);
        if (projectPartIndex != -1) {
            if (workItemsPartIndex <= projectPartIndex) {
                return null;
            }
            // check if there is forward slash (/) between projectId (until character '/') and "workItems" substring
            if (decodedUrl.indexOf("/", projectPartIndex + PROJECT_URL_PART.length()) != workItemsPartIndex) {
                return null;
            }

            urlProjectId = decodedUrl.substring(projectPartIndex + PROJECT_URL_PART.length(), workItemsPartIndex);
            if (StringUtils.isEmptyTrimmed(urlProjectId)) {
                return null;
            }
        }

        // Match-all default used when the link carries no query or only a blank one.
        String query = "*:*";
        final int queryIndex = decodedUrl.indexOf("?query=");
        if (queryIndex > -1) {
            if (queryIndex < workItemsPartIndex) {
                return null;
            }

            // Everything after "?query=" to the end of the string becomes the query.
            String queryPart = decodedUrl.substring(queryIndex + "?query=".length());
            if (StringUtils.isEmptyTrimmed(queryPart) == false) {
                query = queryPart;
            }
        }

        // A "/workitems?query=" link has no type segment; only the "/workitems/<type>" form adds a
        // type clause, with the type ending at "?query=" or at the end of the string.
        if (!decodedUrl.contains("workitems?query=")) {
            final int workItemsSlashIndex = decodedUrl.indexOf("/workitems/");
            if (workItemsSlashIndex > -1) {
                final int startIndex = workItemsSlashIndex + "/workitems/".length();
                final String type;
                if (queryIndex > -1) {
                    type = decodedUrl.substring(startIndex, queryIndex);
                }
                else {
                    type = decodedUrl.substring(startIndex);
                }

                query = "(" + query + ") AND type:" + type;
            }
        }

        return query;
    }

    @NotNull
    private String decodeUrl(@NotNull String url) {
        // Decodes in three steps: URL.decode, then DynURL.decodeQueryValue, then the lowercase
        // "%2b" into "+"; replaceAll treats "%2b" as a regex, but it has no special characters.
        String decodedUrl = URL.decode(url);
        decodedUrl = DynURL.decodeQueryValue(decodedUrl);
        decodedUrl = decodedUrl.replaceAll("%2b", "+");
        return decodedUrl;
    }

    /**
     * Bulk mode applies when the text is an id query or came from a link. It widens the panel and
     * box to 100% and hides the picker icon and both revision controls; otherwise the widths go
     * back to 200px and the controls are shown.
     */
    private void toggleBulkInsert() {
        if (DleInsertExternalWorkItemProcessor.isIdQuery(textBox.getValue()) || isArbitraryQuery) {
            isIdQuery = true;
            container.setWidth("100%");
            textBox.setWidth("100%");
        }
        else {
            isIdQuery = false;
            container.setWidth("200px");
            textBox.setWidth("200px");
        }

        iconAction.setVisible(!isIdQuery);
        revisionTextBox.setVisible(!isIdQuery);
        revisionIconAction.setVisible(!isIdQuery);
    }

    private void addPickerIcon() {
        iconAction = new IconAction("/cydevia/ria/images/control/select_wi.gif");
        iconAction.setTitle(Localization.getString("form.workItemPicker.tooltip"));
        iconAction.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Modality is turned off so the popup can be used, and the handler's callback
                // turns it back on.
                if (parentDialog != null) {
                    parentDialog.setModal(false);
                }
                // A new handler is built on each click, so the popup always starts from the id
                // currently in the box.
                createPickerHandler().open();
            }
        });
        SinglePanel singlePanel = new SinglePanel(iconAction);
        singlePanel.setPadding(0, 8, 0, 2);
        container.add(singlePanel);
    }

    private void addRevisionTextBox() {
        revisionTextBox = new CydeviaTextBox();
        revisionTextBox.ensureDebugId(DEBUG_ID_WI_REVISION);
        revisionTextBox.setWidth("60px");
        container.add(revisionTextBox);
    }

    private void addRevisionPickerIcon() {
        revisionIconAction = new IconAction("/cydevia/ria/images/actions/select_revision.gif");
        revisionIconAction.setTitle(Localization.getString("form.revisionPicker.tooltip"));
        revisionIconAction.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    if (parentDialog != null) {
                        parentDialog.setModal(false);
                    }
                    openRevisionPicker();
                }
            });
        SinglePanel singlePanel = new SinglePanel(revisionIconAction);
        singlePanel.setPadding(0, 0, 0, 2);
        container.add(singlePanel);
    }

    /**
     * The callback also runs with null when the popup is closed through
     * WorkItemPickerHandler.close, so modality comes back either way. Only a non-null item
     * replaces the id text, and the revision box is left alone.
     */
    private WorkItemPickerHandler createPickerHandler() {
        return new WorkItemPickerHandler(
                scope,
                allowedTypes,
                getEnteredWorkItemId(),
                new IWorkItemCallback() {
                    @Override
                    public void callback(JSWorkItem workItem) {
                        if (parentDialog != null) {
                            parentDialog.setModal(true);
                        }
                        if (workItem != null) {
                            String defaultProjectId = (scope != null ? scope.getProjectId() : null);
                            textBox.setText(workItem.getObjectId().toNormalizedString(defaultProjectId));
                        }
                    }
                }
        );
    }

    /**
     * Works in two steps: first it resolves the URI of the entered item through RPC, then it opens
     * the revision picker on that URI. A null URI means the failure has already been reported, so
     * no picker opens.
     */
    private void openRevisionPicker() {
        getWorkItemUriWithoutRevision(new IStringCallback() {

            @Override
            public void callback(final String workItemURI) {
                if (workItemURI != null) {
                    final JSRevisionPicker picker = new JSRevisionPicker(true, false, false);
                    
                        // The picker is registered with the top-level window here and unregistered
                        // in both listener methods.
                        JWindow.getTopLevelWindow().registerChild(picker);
                        picker.setWIUriForSearch(workItemURI);
                        picker.addListener(new JSRevisionPicker.Listener() {
                            @Override
                            public void revisionClicked(JSRevision revision) {
                                if (parentDialog != null) {
                                    parentDialog.setModal(true);
                                }
                                JWindow.getTopLevelWindow().unRegisterChild(picker);
                                // The chosen revision's name goes into the revision box; the id
                                // box is not changed.
                                revisionTextBox.setValue(revision.getName());
                            }

                            @Override
                            public void dialogClosed() {
                                if (parentDialog != null) {
                                    parentDialog.setModal(true);
                                }
                                JWindow.getTopLevelWindow().unRegisterChild(picker);
                            }
                        });

                        picker.show();
                }
            }
        });

    }

    /**
     * Resolves the URI with a null revision, because the revision picker needs the item itself. An
     * empty id box or an unknown item shows an alert and calls back with null.
     */
    private void getWorkItemUriWithoutRevision(final IStringCallback callback) {

        final JSRevisionObjectId workItemId = getWorkItemObjectId();

        if (workItemId == null) {
            JSSharedUtil.alert(Localization.getString("dialog.workItemPicker.message.workItemNotSelected"));
            callback.callback(null);
            return;
        }

        service.getWorkItemURI(workItemId.getProjectId(), workItemId.getId(), null,
                new RPCCallback<String>() {
                    @Override
                    public void callback(String workItemURI) {
                        if (workItemURI == null) {
                            JSSharedUtil.alert(Localization.getString(
                                    "dialog.workItemPicker.message.workItemNotFound",
                                    workItemId.getJSObjectId().toNormalizedString(scope.getProjectId())));
                            callback.callback(null);
                            return;
                        }
                        callback.callback(workItemURI);
                    }
                });
    }

    protected String getEnteredWorkItemId() {
        return this.textBox.getText();
    }

    /**
     * A blank revision becomes null, so JSRevisionObjectId sees no revision instead of an empty
     * string.
     */
    protected String getEnteredRevision() {
        String revision = this.revisionTextBox.getText();
        if (revision != null && revision.trim().isEmpty()) {
            revision = null;
        }
        return revision;
    }

    /**
     * Gives one of three results. In bulk mode it returns the raw query text and urlProjectId with
     * no id. An id without a revision is returned at once, without a server call, unless
     * checkExistsIfNoRevision is set. Otherwise the item, at its revision if any, is checked
     * through RPC, and a missing item shows an alert and returns null.
     */
    public void getResult(final boolean checkExistsIfNoRevision, @NotNull final IJSPickerDataCallback pickerDataCallback) {
        final String value = textBox.getValue();
        if (DleInsertExternalWorkItemProcessor.isIdQuery(value) || isArbitraryQuery) {
            // The query text is passed as entered, untrimmed; the bulk test is made again here
            // instead of reading isIdQuery.
            pickerDataCallback.callback(new JSPickerWorkItemData(null, value, urlProjectId));
            return;
        }

        final JSRevisionObjectId workItemId = getWorkItemObjectId();

        if (workItemId == null) {
            JSSharedUtil.alert(Localization.getString("dialog.workItemPicker.message.workItemNotSelected"));
            pickerDataCallback.callback(null);
            return;
        }

        if (workItemId.getRevision() == null && checkExistsIfNoRevision == false) {
            pickerDataCallback.callback(new JSPickerWorkItemData(workItemId, null, null));
        }
        else {
            service.getWorkItemURI(workItemId.getProjectId(), workItemId.getId(), workItemId.getRevision(),
                    new RPCCallback<String>() {
                        @Override
                        public void callback(String workItemURI) {
                            if (workItemURI == null) {
                                WorkItemPicker.alertWorkItemNotFound(workItemId);
                                pickerDataCallback.callback(null);
                                return;
                            }
                            pickerDataCallback.callback(new JSPickerWorkItemData(workItemId, null, null));
                        }
                    });
            }
    }

    /**
     * Static so callers outside this widget can show the same message; the label is normalized
     * with no default project id, and the message chosen depends on whether a revision was given.
     */
    public static void alertWorkItemNotFound(JSRevisionObjectId workItemId) {
        String workItemLabel = workItemId.getJSObjectId().toNormalizedString(null);
        String message;
        if (workItemId.getRevision() == null) {
            message = Localization.getString("dialog.workItemPicker.message.workItemNotFound", workItemLabel);
        }
        else {
            message = Localization.getString("dialog.workItemPicker.message.workItemNotFoundAtRevision",
                                             workItemLabel,
                                             workItemId.getRevision());
        }
        JSSharedUtil.alert(message);
    }

    /**
     * Returns null for a blank id box. Otherwise it parses the id against the scope's project, if
     * a scope exists, and attaches the revision box's value. It does not check bulk mode.
     */
    public JSRevisionObjectId getWorkItemObjectId() {
        String enteredWorkItemId = getEnteredWorkItemId();
        if (enteredWorkItemId == null || enteredWorkItemId.trim().length() == 0) {
            return null;
        }
        String defaultProjectId = (scope != null ? scope.getProjectId() : null);
        JSObjectId jsObjectId = JSObjectId.createFromNormalizedString(defaultProjectId, enteredWorkItemId);
        return new JSRevisionObjectId(jsObjectId, getEnteredRevision());
    }

    /**
     * Callback for a single string; null means the failure was already shown to the user.
     */
    private interface IStringCallback {
        void callback(String value);
    }
}
