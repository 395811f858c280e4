/*
 * Adds a "link" action to work item decorations and runs a linking session in which one source
 * work item collects links to other work items, shown in a LinkPanelPopup. Every model change goes
 * through setNewModel, which updates or creates the popup, refreshes decorations and publishes the
 * model to LinkStorage. LinkStorage echoes models and created ids from other windows back through
 * the storage listener. The window that started the session (isSourceWindow) keeps raw ids and
 * runs the save through the LinkDecorationContext, while other windows translate ids with
 * ExtemporaryIdsManager.getUniqueId. init must be called before storage changes are received, and
 * dispose runs on window close or when the context reports disposal.
 */
package com.cydevia.alm.shared.tracker.linking;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.decorators.BaseAction;
import com.cydevia.alm.shared.tracker.decorators.BaseDecoration;
import com.cydevia.alm.shared.tracker.decorators.BaseDecorator;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.shared.tracker.linking.LinkPanel.LinkRoleData;
import com.cydevia.alm.shared.tracker.linking.LinkStorage.LinkStorageListener;
import com.cydevia.alm.shared.tracker.linking.LinkingModel.Link;
import com.cydevia.alm.shared.tracker.linking.LinkingModel.Status;
import com.cydevia.alm.shared.tracker.linking.LinkingModel.WorkItemData;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSRevisionObjectId;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkingDecorator extends BaseDecorator {

    public static final String LINK_ICON_URL = "/cydevia/ria/images/linking/link.png";
    /**
     * Keys in the UI user data that remember the last chosen link role and its backlink flag;
     * written by saveDefaultRole and read back in createLinkingModel for each new session.
     */
    private static final String USER_DATA_LINKING_ROLE = "linking.role";
    private static final String USER_DATA_LINKING_ROLE_BACKLINK = "linking.role.backlink";

    private final LinkDecorationContext decorationContext;
    private final UiContext uiContext;
    private LinkPanelPopup linkPanelPopup;
    /**
     * Set to true only when handleActionInternal starts a new session here. Reset when the model
     * is cleared or a model with another session id arrives, so at most the starting window saves
     * and uses untranslated ids.
     */
    private boolean isSourceWindow = false;      // window in which was the work item from which making link originaly selected 
    private LinkDecoratorCallback linkDecoratorCallback;
    private LinkStorageListener linkStorageListener;
    private LinkStorage linkStorage;
    /**
     * Auto-close task scheduled whenever a SAVED model is set; cancelled when a later non-SAVED
     * model arrives so the new session is not closed under the user.
     */
    private SharedTask closeTask;
    private boolean initialized = false;
    /**
     * Remembers a discard confirmed by the user between two checkDiscardChanges calls; cleared on
     * the following call and in dispose.
     */
    private boolean discardChangesConfirmed;
    private boolean disposed;

    public interface LinkDecoratorCallback {
        void roleChanged(LinkRoleItem role);

        void save();

        void confirm();

        void cancel();
    }

    public interface LinkDecorationContext {
        JSUtil.Point getReferencePoint();

        void setListener(LinkDecorationContextListener listener);

        String getTitle(String subteraUri);

        JSEnumOption getType(String subteraUri);

        void isReadOnly(String subteraUri, ICallback<JSWorkItem> callback);

        String getProjectId();

        /**
         * @return structure link role id, or <code>null</code>
         */
        @Nullable
        String getStructureLinkRoleId();

        /**
         * @return label of current page, or <code>null</code> if there is no such notion
         */
        @Nullable
        String getSourceDocumentLabel();

        void linkingModeChanged(boolean linking);

        void save(LinkingModel model, ICallback<Boolean> callback);

        boolean isFullSave();

        void updateSavedLinkRole(Link old, Link newLast, LinkingModel model);

        void newIdsCreated(CreatedIdsMap createdIdsMap);

        boolean hasExternalUnsavedLinks();

    }

    public interface LinkDecorationContextListener {

        void onResize();

        void onDispose();

    }

    public LinkingDecorator(@NotNull LinkDecorationContext decorationContext, @NotNull UiContext uiContext) {
        super(1);
        this.decorationContext = decorationContext;
        this.uiContext = uiContext;
        linkStorage = new LinkStorage(uiContext);

        // Relays changes made in other windows; setNewModel ignores a model equal to the current
        // one, so this window's own writes echoing back cause no loop.
        linkStorageListener = new LinkStorageListener() {

            @Override
            public void linkingModelChanged(LinkingModel newModel) {
                setNewModel(getModel(), newModel);
            }

            @Override
            public void createdIdsChanged(CreatedIdsMap createdIDs) {
                newIdsCreated(createdIDs);
            }

        };

        decorationContext.setListener(new LinkDecorationContextListener() {
            public void onResize() {
                // Repositions only while a popup exists and its panel is actually shown.
                if (linkPanelPopup != null && linkPanelPopup.getLinkPanel() != null && linkPanelPopup.getLinkPanel().isShown()) {
                    linkPanelPopup.updateLinkPanelPosition();
                }
            }

            public void onDispose() {
                dispose();
            }
        });

        linkDecoratorCallback = new LinkDecoratorCallback() {

            // Ignored when no popup is open. Otherwise the last link is rebuilt for the same
            // target with the new role and direction, and the role becomes both the model default
            // and the stored user default for later sessions.
            public void roleChanged(LinkRoleItem role) {
                if (linkPanelPopup == null) {
                    return;
                }

                final LinkingModel oldModel = linkPanelPopup.getModel();
                LinkingModel.Link lastLink = oldModel.getLastLink();
                LinkingModel newModel = oldModel.getClone();

                if (lastLink != null) {
                    Link link = new Link(lastLink.getTargetWorkItem(), role.getRole(), role.isBacklink());
                    newModel.removeLink(lastLink);
                    newModel.addLink(link);
                }
                newModel.setDefaultLinkRole(role.getRole().getId(), role.isBacklink());

                saveDefaultRole(role.getRole().getId(), role.isBacklink());

                setNewModel(oldModel, newModel);
            }

            public void confirm() {
                LinkingDecorator.this.confirm();
            }

            public void save() {
                LinkingDecorator.this.save();
            }

            public void cancel() {
                if (linkPanelPopup != null) {
                    // Closes without asking when there is nothing to save or the session is
                    // already SAVED; otherwise it closes only after the user confirms discarding.
                    if (!hasSomethingToSave() || linkPanelPopup.getModel().getStatus().equals(LinkingModel.Status.SAVED)) {
                        LinkingDecorator.this.cancel();
                        return;
                    }
                    if (JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                        LinkingDecorator.this.cancel();
                    }
                }
            }
        };

        // Closing the browser window disposes the decorator, which cancels a session started here.
        uiContext.browserProxy().window().addCloseHandler(windowCloseHandler);
    }

    public void init() {
        // Idempotent, so repeated calls register the storage listener only once.
        if (!initialized) {
            linkStorage.registerListener(linkStorageListener);
            initialized = true;
        }
    }

    public LinkDecorationContext getContext() {
        return decorationContext;
    }

    @Override
    public Decoration getDecoration(@NotNull final String uri, @Nullable DecoratorReference reference) {
        BaseDecoration linkDecoration = new BaseDecoration();
        String tooltip = uiContext.localization().getString("linking.linkPanel.linkAction.tooltip");
        // The CSS class marks items already present as links in the current model, which is why
        // setNewModel fires decoration changes after each model update.
        String className = isLinked(uri) ? "cydevia-LinkAction-linked" : "cydevia-LinkAction";

        BaseAction action = linkDecoration.addAction().setId("link");

        action.setIcon(LINK_ICON_URL).setTooltip(tooltip).setClassName(className);
        action.setClickHandler(new SharedEventHandler() {

            public void handle(@Nullable SharedEvent event) {
                // Ctrl (platform) click passes continueLinking=true, which keeps the session open
                // instead of auto-confirming after the link is added.
                handleAction(uri, event != null && event.metaKeys().isPlatformCtrlOnly());
            }

        });

        return linkDecoration;
    }

    /**
     * Replaces temporary ids with created ones. The source window's model holds raw ids and is
     * updated with the original map, while other windows hold window-unique ids and need the
     * translated keys. The translated map, tagged with this window id, is then shared through
     * storage and passed to the context.
     */
    public void newLocalIdsCreated(Map<JSObjectId, JSObjectId> createdIdsMap) {

        Map<JSObjectId, JSObjectId> createdIdsUniqueMap = new HashMap<JSObjectId, JSObjectId>();
        for (java.util.Map.Entry<JSObjectId, JSObjectId> entry : createdIdsMap.entrySet()) {
            createdIdsUniqueMap.put(ExtemporaryIdsManager.getUniqueId(entry.getKey()), entry.getValue());
        }
        CreatedIdsMap createdIdsUnique = new CreatedIdsMap(ExtemporaryIdsManager.getWindowId(), createdIdsUniqueMap);

        LinkPanelPopup popup = getLinkPanelPopup();
        if (popup != null) {
            LinkingModel model = popup.getModel();
            if (model != null) {
                LinkingModel newModel;
                if (isSourceWindow) {
                    newModel = model.newIdsCreated(createdIdsMap);
                } else {
                    newModel = model.newIdsCreated(createdIdsUniqueMap);
                }
                setNewModel(model, newModel);
            }
        }

        linkStorage.setCreatedIDs(createdIdsUnique);

        newIdsCreated(createdIdsUnique);
    }

    private CreatedIdsMap lastCreatedIds = null;

    private void newIdsCreated(CreatedIdsMap createdIdsExtended) {
        // Drops a map equal to the last one handled, such as the copy echoed back from
        // LinkStorage. The context is told only for non-full saves.
        if (JSSharedUtil.areEqual(createdIdsExtended, lastCreatedIds)) {
            return;
        }
        lastCreatedIds = createdIdsExtended;

        if (!decorationContext.isFullSave()) {
            decorationContext.newIdsCreated(createdIdsExtended);
        }

    }

    public void addNewId(@NotNull JSObjectId id) {

        // Ignores new items while the popup is still loading.
        if (linkPanelPopup != null) {
            if (!linkPanelPopup.isLoaded()) {
                return;
            }
        }

        // Applies only during an unsaved session. A newly created item is linked automatically
        // with continueLinking=true, so the popup stays open.
        if (linkPanelPopup != null && !linkPanelPopup.getModel().hasStatus(LinkingModel.Status.SAVED)) {
            if (!checkNewId(id)) {
                return;
            }

            String uri = JSWorkItem.getSubteraURI(id);
            if (!isLinked(uri)) {
                handleAction(uri, true);
            }
        }
    }

    public void removeNewId(@NotNull JSObjectId id) {

        if (linkPanelPopup != null) {
            if (!linkPanelPopup.isLoaded()) {
                return;
            }
        }

        if (linkPanelPopup != null && !linkPanelPopup.getModel().hasStatus(LinkingModel.Status.SAVED)) {

            String uri = JSWorkItem.getSubteraURI(id);
            if (isLinked(uri)) {

                // Built without a revision. Non-source windows translate it to the unique form
                // their model stores.
                JSRevisionObjectId fullId = new JSRevisionObjectId(id, null);

                if (!isSourceWindow) {
                    fullId = ExtemporaryIdsManager.getUniqueId(fullId);
                }

                LinkingModel model = linkPanelPopup.getModel();
                LinkingModel newModel = linkPanelPopup.getModel().getClone();

                // Removing the session's source item cancels the whole session; removing any other
                // item drops every link pointing to it.
                if (!model.getSourceWorkItemId().equals(fullId)) {

                    model.getLinks();

                    List<Link> toRemove = new ArrayList<Link>();
                    for (Link link : model.getLinks()) {
                        if (link.getId().equals(fullId)) {
                            toRemove.add(link);
                        }
                    }
                    for (Link link : toRemove) {
                        newModel.removeLink(link);
                    }

                    setNewModel(model, newModel);
                } else {
                    cancel();
                }
            }
        }

    }

    private boolean checkNewId(JSObjectId id) {
        if (id.isTemporary()) {
            // Refuses a temporary item in a non-source window when the save is not full and the
            // context reports unsaved external links, and tells the user why.
            if (!decorationContext.isFullSave() && decorationContext.hasExternalUnsavedLinks() && !isSourceWindow) {
                uiContext.browserProxy().alert(uiContext.localization().getString("linking.linkPanel.newItemWillNotBeAdded"));
                return false;
            }
        }
        return true;
    }

    private boolean isLinked(String uri) {
        if (linkPanelPopup == null) {
            return false;
        }
        JSRevisionObjectId id = JSWorkItem.getRevisionObjectIDFromSubterraURI(uri);
        if (!isSourceWindow) {
            id = ExtemporaryIdsManager.getUniqueId(id);
        }
        return linkPanelPopup.getModel().isLinked(id);
    }

    public void handleAction(final String uri, final boolean continueLinking) {

        // Read-only state is resolved asynchronously. A null work item counts as read-only, so the
        // action then proceeds as if linkedWorkItems were not editable.
        decorationContext.isReadOnly(uri, new ICallback<JSWorkItem>() {

            public void callback(JSWorkItem workItem) {
                boolean isReadOnly = workItem == null || workItem.isReadOnly("linkedWorkItems");
                handleActionInternal(uri, continueLinking, isReadOnly);
            }
        });

    }

    private void handleActionInternal(final String uri, final boolean continueLinking, boolean isReadOnly) {
        // Clicks are ignored while the popup is still loading.
        if (linkPanelPopup != null) {
            if (!linkPanelPopup.isLoaded()) {
                return;
            }
        }

        LinkingModel oldModel = null;
        LinkingModel newModel;
        JSRevisionObjectId workItemId = JSWorkItem.getRevisionObjectIDFromSubterraURI(uri);
        // No popup or a SAVED session starts a new session with this item as source. A read-only
        // source is rejected with an alert. Otherwise the old popup is closed and storage cleared
        // before the new model is built.
        if (linkPanelPopup == null || linkPanelPopup.getModel().hasStatus(LinkingModel.Status.SAVED)) {
            WorkItemData workItem = new WorkItemData(workItemId, decorationContext.getTitle(uri), decorationContext.getType(uri), isReadOnly);
            if (workItem.isReadOnly()) {
                uiContext.browserProxy().alert(
                        uiContext.localization().getString("linking.linkPanel.sourceWorkItemNotEditableAlert",
                                new String[] { workItem.getId().getJSObjectId().getId() }));
                return;
            } else {
                if (linkPanelPopup != null) {
                    linkPanelPopup.closePopup();
                    linkPanelPopup = null;
                }
                linkStorage.setLinkingModel(null);
                isSourceWindow = true;
                linkStorage.removePanelFade();

                newModel = createLinkingModel(workItem);
            }
        } else {
            // An open, unsaved session gets a new link instead. Ids are translated in non-source
            // windows to match their model.
            if (!isSourceWindow) {
                workItemId = ExtemporaryIdsManager.getUniqueId(workItemId);
            }
            WorkItemData workItem = new WorkItemData(workItemId, decorationContext.getTitle(uri), decorationContext.getType(uri), isReadOnly);
            oldModel = linkPanelPopup.getModel();

            // A DONE session (full-save confirm) must be saved with its document before more links
            // are added.
            if (oldModel.hasStatus(LinkingModel.Status.DONE)) {
                uiContext.browserProxy().alert(uiContext.localization().getString("linking.linkPanel.saveLinkingBeforeStartingNewAlert"));
                return;
            }

            newModel = oldModel.getClone();

            if (workItem.getId().isTemporary() && !checkNewId(workItem.getId().getJSObjectId())) {
                return;
            }

            // The link uses the role and direction currently selected in the panel.
            LinkRoleData roleData = linkPanelPopup.getLinkRoleData();
            Link link = new Link(workItem, roleData.role, roleData.backlink);
            Link lastLink = newModel.getLastLink();
            // An unvalidated last link is replaced rather than kept, so the model holds at most
            // one unvalidated link, always at the end.
            if (lastLink != null && !linkPanelPopup.isValidated()) {
                newModel.removeLink(lastLink);
            }
            newModel.addLink(link);
        }

        setNewModel(oldModel, newModel);

        // A plain click auto-confirms once the session has at least one link and the panel reports
        // it valid.
        if (!continueLinking && !linkPanelPopup.getModel().getLinks().isEmpty() && linkPanelPopup.isValidated()) {
            confirm();
        }
    }

    private LinkingModel createLinkingModel(WorkItemData workItem) {
        LinkingModel model = new LinkingModel(workItem, decorationContext.isFullSave());
        model.setSourceDocumentLabel(decorationContext.getSourceDocumentLabel());
        model.setSourceDocumentStructureRoleId(decorationContext.getStructureLinkRoleId());
        model.setSourceProjectId(decorationContext.getProjectId());
        // The session id lets setNewModel detect a session started by another window.
        model.createSessionId();

        String roleId = uiContext.uiData().getString(USER_DATA_LINKING_ROLE);
        if (roleId != null) {
            boolean backlink = uiContext.uiData().getBoolean(USER_DATA_LINKING_ROLE_BACKLINK);
            model.setDefaultLinkRole(roleId, backlink);
        }

        return model;
    }

    private void saveDefaultRole(String roleId, boolean backlink) {
        uiContext.uiData().setString(USER_DATA_LINKING_ROLE, roleId);
        uiContext.uiData().setBoolean(USER_DATA_LINKING_ROLE_BACKLINK, backlink);
    }

    /**
     * Central update path. A null model ends the session everywhere. A model equal to the old one
     * is ignored. Otherwise the popup, decorations and shared storage are updated in that order
     * before status transitions are acted on.
     */
    private void setNewModel(final LinkingModel oldModel, final LinkingModel newModel) {

        if (closeTask != null && newModel != null && !newModel.hasStatus(LinkingModel.Status.SAVED)) {
            closeTask.cancel();
        }

        if (newModel == null) {
            linkStorage.setLinkingModel(null);
            if (linkPanelPopup != null) {
                linkPanelPopup.closePopup();
                linkPanelPopup = null;
            }
            isSourceWindow = false;
            fireDecorationChanged(null);
            return;
        }
        if (JSSharedUtil.areEqual(oldModel, newModel)) {
            return;
        }

        // A different session id means another window started a session, so this window stops
        // being the source.
        if (oldModel != null && !JSSharedUtil.areEqual(oldModel.getSessionId(), newModel.getSessionId())) {
            isSourceWindow = false;
        }

        if (linkPanelPopup == null) {
            linkPanelPopup = createLinkPanelPopup(newModel);
        } else {
            linkPanelPopup.setModel(newModel);
        }

        fireDecorationChanged(null);

        linkStorage.setLinkingModel(newModel);

        Status oldStatus = oldModel != null ? oldModel.getStatus() : null;
        Status newStatus = newModel.getStatus();

        // Saves only on the transition into SAVING and only in the source window, so windows
        // receiving SAVING through storage do not save again. The callback sets SAVED on success
        // or LINKING on failure, and re-enters here.
        if (oldStatus != newStatus && newStatus == Status.SAVING && isSourceWindow) {

            decorationContext.save(newModel, new ICallback<Boolean>() {

                public void callback(Boolean success) { // true save was saved to the server 
                    LinkingModel savedModel = newModel.getClone();
                    savedModel.setStatus(success ? Status.SAVED : Status.LINKING);
                    setNewModel(newModel, savedModel);
                }
            });
        }

        // A SAVED-to-SAVED update whose last link keeps the same target comes from roleChanged
        // after saving, so for non-full saves the context is asked to update the saved role.
        if (oldStatus == Status.SAVED && newStatus == Status.SAVED && isSourceWindow && !decorationContext.isFullSave()) {

            boolean isRoleChange = oldModel.getLastLink().getId().equals(newModel.getLastLink().getId());

            if (isRoleChange) {
                decorationContext.updateSavedLinkRole(oldModel.getLastLink(), newModel.getLastLink(), newModel);
            }
        }

        // Every SAVED model schedules a fade and close after 10000 ms (10 seconds), unless the
        // decorator was disposed in the meantime.
        if (newStatus == Status.SAVED) {
            closeTask = uiContext.browserProxy().createTask(new Runnable() {

                public void run() {
                    if (!disposed) {
                        linkStorage.setPanelFade();
                        cancel();
                    }
                }
            });
            closeTask.schedule(10000);
        }

    }

    private LinkPanelPopup createLinkPanelPopup(LinkingModel model) {
        return new LinkPanelPopup(model, decorationContext, uiContext, linkDecoratorCallback);
    }

    public boolean areThereUnsavedChanges() {
        // Only a session started in this window and not yet SAVED counts as unsaved here.
        if (isSourceWindow && isOpen() && !getModel().hasStatus(Status.SAVED)) {
            return true;
        }
        return false;
    }

    public boolean checkDiscardChanges() {
        // Works in two calls. With unsaved changes, the first call asks the user: OK sets the flag
        // and returns true, and Cancel returns false. The second call sees the flag, clears it,
        // cancels the session and returns true.
        if (!areThereUnsavedChanges()) {
            discardChangesConfirmed = false;
            return true;
        }

        if (discardChangesConfirmed) {
            discardChangesConfirmed = false;
            cancel();
            return true;
        }

        if (uiContext.browserProxy().confirm(uiContext.localization().getString("linking.linkPanel.discardChanges"))) {
            discardChangesConfirmed = true;
        }

        return discardChangesConfirmed;
    }

    public boolean isDiscardChangesConfirmed() {
        return discardChangesConfirmed;
    }

    /**
     * Expects an open popup, as it is reached only through the popup callback. A model with
     * temporary ids is refused because the document must be saved first. An unvalidated last link
     * is dropped before moving to SAVING, which setNewModel turns into a server save.
     */
    private void save() {

        LinkingModel oldModel = linkPanelPopup.getModel();
        LinkingModel newModel = oldModel.getClone();
        if (newModel.containsNewId()) {
            uiContext.browserProxy().alert(uiContext.localization().getString("linking.linkPanel.saveDocumentWithUnsavedWorkItemsFirstAlert"));
            return;
        }

        if (!newModel.getLinks().isEmpty() && !linkPanelPopup.isValidated()) {
            newModel.removeLink(newModel.getLastLink());
        }

        newModel.setStatus(Status.SAVING);
        setNewModel(oldModel, newModel);
    }

    /**
     * A full-save model only becomes DONE and is saved with the document. Otherwise an unvalidated
     * last link is dropped and the status goes to SAVING. With nothing to save, the session simply
     * closes.
     */
    private void confirm() {
        LinkingModel oldModel = linkPanelPopup.getModel();
        LinkingModel newModel = oldModel.getClone();

        if (hasSomethingToSave()) {

            if (newModel.isFullSave()) {
                newModel.setStatus(Status.DONE);
            } else {
                if (!linkPanelPopup.isValidated()) {
                    newModel.removeLink(newModel.getLastLink());
                }
                newModel.setStatus(Status.SAVING);
            }
        } else {
            newModel = null;
        }
        setNewModel(oldModel, newModel);
    }

    /**
     * Expects an open popup. An unvalidated last link does not count, so one link that fails
     * validation gives false, while two links give true because the earlier one was already
     * validated.
     */
    private boolean hasSomethingToSave() {
        LinkingModel model = linkPanelPopup.getModel();
        if (model.getLinks().isEmpty()) {
            return false; // source work item is just selected, no links
        }
        if (!linkPanelPopup.isValidated()) {
            if (model.getLinks().size() > 1) {
                return true; // source work item selected and links created
            }
            return false;
        }
        return true; // all links are valid
    }

    public void cancel() {
        // Passing a null model closes the popup, clears shared storage and resets isSourceWindow.
        setNewModel(linkPanelPopup != null ? linkPanelPopup.getModel() : null, null);
    }

    public boolean isOpen() {
        if (getModel() != null) {
            return true;
        }
        return false;
    }

    public boolean isLinking() {
        LinkingModel model = getModel();
        if (model != null && model.hasStatus(LinkingModel.Status.LINKING)) {
            return true;
        }
        return false;
    }

    private SharedEventHandler windowCloseHandler = new SharedEventHandler() {

        public void handle(@Nullable SharedEvent event) {
            dispose();
        }
    };

    private void dispose() {
        // Idempotent. Only the source window cancels the session, which also clears it for other
        // windows. Every window unregisters from storage and closes its own popup.
        if (!disposed) {
            disposed = true;
            if (windowCloseHandler != null) {
                uiContext.browserProxy().window().removeCloseHandler(windowCloseHandler);
                windowCloseHandler = null;
            }
            if (isSourceWindow) {
                cancel();
            }
            discardChangesConfirmed = false;
            linkStorage.unregisterListener(linkStorageListener);
            if (linkPanelPopup != null) {
                linkPanelPopup.closePopup();
                linkPanelPopup = null;
            }
        }
    }

    @Nullable
    public LinkingModel getModel() {
        return linkPanelPopup != null ? linkPanelPopup.getModel() : null;
    }

    @Nullable
    public LinkPanelPopup getLinkPanelPopup() {
        return linkPanelPopup;
    }
}
