/*
 * Provides the rich-text editor's per-image actions: for a resizable image, an edit action when
 * its src converts to a diagram, and always a resize action. The provider keeps per-diagram lock
 * records and repeating pinger tasks, keyed by diagram id and shared with the EditAction instances
 * it creates. Editing first asks the locking service for any existing lock, offers to steal it or
 * alerts when it belongs to someone else, and otherwise acquires a fresh lock, starts a pinger and
 * opens the diagram dialog. Saving updates the attachments and the image src, while closing
 * without edits destroys the lock. Resizing opens a size dialog, registered on the toolbar, that
 * writes pixel sizes into the image's inline style and can restore the old values.
 */
package com.cydevia.portal.js.editors.richtext.objectactions;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.shared.util.ICydeviaLockPackage;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.ui.client.diagrams.DiagramDialog;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.LockingService;
import com.cydevia.alm.ui.client.tracker.LockingServiceAsync;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.diagrams.Diagram;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.js.editors.richtext.JSRichTextToolbar;
import com.cydevia.portal.js.editors.richtext.ModuleHomeMacroUtil;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.JSImageSizeDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves a single editor; its maps are keyed by the id from EditAction.getDiagramId,
 * so every EditAction built by getActions reads and writes lock state through this provider.
 */
public class ImageActionsProvider implements IObjectActionsProvider {

    private final JSRichTextEditor editor;

    /**
     * Mutable per-diagram record: the lock this editor holds (null when none) and whether the
     * dialog saved changes, which decides whether closing the dialog releases the lock.
     */
    public class LockData {
        public ICydeviaLock lock;
        public boolean wasEdited;
    }

    /**
     * Entries are created lazily by getLockData and removed only all at once by releaseLocks;
     * setLock(id, null) keeps the entry.
     */
    private Map<String, LockData> diagramLocks = new HashMap<String, LockData>();
    /**
     * Repeating tasks that keep acquired locks alive, one map entry per diagram id.
     */
    private Map<String, SharedTask> diagramPingers = new HashMap<String, SharedTask>();

    /**
     * Dialog currently open for editing; set by openEditDialog and cleared by either of its
     * callbacks, and used by closeDiagramDialog.
     */
    private DiagramDialog diagramDialog;

    public ImageActionsProvider(JSRichTextEditor editor) {
        this.editor = editor;
    }

    /**
     * Returns 1 when running in Firefox and 0 otherwise.
     */
    @Override
    public int getOffset() {
        return JSUtil.isFF ? 1 : 0;
    }

    /**
     * Returns null, not an empty list, for elements that are not resizable images; otherwise the
     * edit action comes first and only when the src converts to a Diagram, and the resize action
     * is always added.
     */
    @Override
    public List<IObjectAction> getActions(Element objectElement) {
        if (ModuleHomeMacroUtil.isResizableImage(objectElement)) {
            List<IObjectAction> actions = new ArrayList<IObjectAction>();

            Diagram diagram = Diagram.fromImageUrl(ClientUiContext.getInstance(), objectElement.getAttribute("src"), this.editor.getAttachmentsManager(), null);
            if (diagram != null) {
                actions.add(new EditAction(objectElement, editor, diagram, this));
            }
            actions.add(new ResizeAction(objectElement, editor));

            return actions;
        }
        return null;
    }

    /**
     * Lookup-or-create: a missing id gets a new record with wasEdited false and no lock, so the
     * getters below never read from a null record; even a read such as wasEdited inserts an entry.
     */
    private LockData getLockData(String diagramId) {
        if (diagramLocks.containsKey(diagramId)) {
            return diagramLocks.get(diagramId);
        } else {
            LockData lockData = new LockData();
            lockData.wasEdited = false;
            diagramLocks.put(diagramId, lockData);
            return lockData;
        }
    }

    public ICydeviaLock getLock(String diagramId) {
        return getLockData(diagramId).lock;
    }

    public boolean wasEdited(String diagramId) {
        return getLockData(diagramId).wasEdited;
    }

    public void setEdited(String diagramId, boolean edited) {
        getLockData(diagramId).wasEdited = edited;
    }

    public void setLock(String diagramId, ICydeviaLock lock) {
        getLockData(diagramId).lock = lock;
    }

    public void setEditorDirty(boolean dirty) {
        editor.setDirty(dirty);
    }

    public void setDiagramDialog(DiagramDialog diagramDialog) {
        this.diagramDialog = diagramDialog;
    }

    /**
     * Forgets the local lock records and cancels pingers; it makes no locking-service call itself.
     */
    public void releaseLocks() {
        diagramLocks.clear();
        stopPingers();
    }

    protected void setLockPinger(String diagramId, SharedTask pinger) {
        diagramPingers.put(diagramId, pinger);
    }

    /**
     * Cancels and removes only the task for the given id; ids without a pinger are ignored.
     */
    protected void stopLockPinger(String diagramId) {
        SharedTask pinger = diagramPingers.get(diagramId);
        if (pinger != null) {
            pinger.cancel();
            diagramPingers.remove(diagramId);
        }
    }

    /**
     * Every pinger is cancelled before the map is cleared, so no task keeps running after it is
     * forgotten.
     */
    public void stopPingers() {
        for (SharedTask pinger : diagramPingers.values()) {
            pinger.cancel();
        }
        diagramPingers.clear();
    }

    /**
     * Does nothing when no dialog is recorded.
     */
    public void closeDiagramDialog() {
        if (diagramDialog != null) {
            diagramDialog.getDialog().handleClose();
        }
    }

    /**
     * Opens the diagram editor for one image, obtaining a lock from the locking service first
     * unless the checks in execute skip locking.
     */
    static class EditAction implements IObjectAction {

        final Element image;
        final JSRichTextEditor editor;
        final Diagram diagram;
        /**
         * Each action builds its own async locking-service proxy through GWT.create.
         */
        final LockingServiceAsync lockingService = (LockingServiceAsync) CydeviaRPCRB.setTo(GWT.create(LockingService.class));
        ImageActionsProvider provider;
        /**
         * Cached by getDiagramId; stays null when the editor has no work item, because
         * computeDiagramId then returns null.
         */
        String diagramId;

        public EditAction(Element image, JSRichTextEditor editor, Diagram diagram, ImageActionsProvider provider) {
            this.image = image;
            this.editor = editor;
            this.diagram = diagram;
            this.provider = provider;
        }

        @Override
        public String getLabel() {
            return Localization.getString("richtext.objectActions.image.edit");
        }

        @Override
        public void execute() {
            // In Internet Explorer the caret is first moved past the image.
            if (JSUtil.isMSIE) {
                editor.getSelectionHelper().moveCursorAfterNode(image);
            }
            // Locking is skipped and the dialog opened directly when the data attachment URL ends
            // in tmp, or when the work item exists but has no URI; with no work item at all the
            // lock path is still taken.
            if (!diagram.getDataAttachmentUrl().endsWith("tmp") && (editor.getWorkItem() == null || editor.getWorkItem().getUri() != null)) {
                lockingService.getLock(getDiagramId(diagram), new RPCCallback<ICydeviaLock>() {
                    @Override
                    public void callback(final ICydeviaLock result) {
                        // A lock that exists but is not among the editor's own locks belongs to
                        // someone else: a stealable one may be taken over after confirmation, any
                        // other only produces an alert and no dialog.
                        if (result != null && !editor.getLocks().contains(result)) {
                            if (result.isStealable()) {
                                if (JSSharedUtil.confirm(Localization.getString("dialog.diagramEditor.diagramLocked.stealable", result.getUserName(), result.getTimeDifference()), true)) {
                                    // Stealing destroys the foreign lock, clears the local record
                                    // and then acquires a new lock; declining the confirmation
                                    // ends the action with no dialog.
                                    lockingService.destroyLock(result, new RPCCallback<Boolean>() {
                                        @Override
                                        public void callback(Boolean result) {
                                            provider.setLock(getDiagramId(diagram), null);
                                            lockingService.acquireLock(Workbench.getInstance().getInitData().user.getId(), getDiagramId(diagram), true, true, new RPCCallback<ICydeviaLockPackage>() {
                                                @Override
                                                public void callback(ICydeviaLockPackage result) {
                                                    handleLockResult(result);
                                                }
                                            });
                                        }
                                    });
                                }
                            } else {
                                JSSharedUtil.alert(Localization.getString("dialog.diagramEditor.diagramLocked", result.getUserName(), result.getTimeDifference()));
                            }
                        } else {
                            // Here the lock is absent or already held by this editor; an owned
                            // lock is destroyed, its pinger stopped and the lock removed from the
                            // editor before a fresh one is acquired, so the dialog opens only
                            // after a new acquisition.
                            final ICydeviaLock lock = result;
                            if (lock != null) {
                                lockingService.destroyLock(lock, new RPCCallback<Boolean>() {
                                    @Override
                                    public void callback(Boolean result) {
                                        provider.stopLockPinger(getDiagramId(diagram));
                                        provider.setLock(getDiagramId(diagram), null);
                                        editor.removeLock(lock);
                                        acquireLock(lock);
                                    }
                                });
                            } else {
                                acquireLock(lock);
                            }
                        }
                    }
                });
            } else {
                openEditDialog(diagram);
            }
        }

        /**
         * The lock argument is not read; the request uses the current user's id and the diagram id
         * with both flags true, and its result goes to handleLockResult.
         */
        final void acquireLock(ICydeviaLock lock) {
            lockingService.acquireLock(Workbench.getInstance().getInitData().user.getId(), getDiagramId(diagram), true, true, new RPCCallback<ICydeviaLockPackage>() {
                @Override
                public void callback(ICydeviaLockPackage result) {
                    handleLockResult(result);
                }
            });
        }

        /**
         * Message id 1 stores the returned lock in both provider and editor, starts a pinger and
         * opens the dialog; message id 2 shows the not-latest-revision alert; any other id does
         * nothing.
         */
        final void handleLockResult(final ICydeviaLockPackage result) {
            if (result.getMessageId() == 1) {
                provider.setLock(getDiagramId(diagram), result.getLock());
                editor.addLock(result.getLock());

                // The pinger repeats with an interval of 60000 and pings the lock; the ping result
                // is ignored.
                provider.setLockPinger(getDiagramId(diagram), ClientUiContext.getInstance().browserProxy().scheduleRepeating(60000, new Runnable() {
                    @Override
                    public void run() {
                        lockingService.pingLock(result.getLock(), new RPCCallback<Boolean>() {
                            @Override
                            public void callback(Boolean result) {
                            }
                        });
                    }
                }));
                openEditDialog(diagram);
            } else if (result.getMessageId() == 2) {
                // Exceptions from the alert are swallowed so the callback completes.
                try {
                    JSSharedUtil.alert(Localization.getString("dialog.diagramEditor.notLatestRevision"));
                } catch (Exception e) {
                    // dont handle
                }
            }
        }

        /**
         * The editor is marked dirty before the dialog opens; the first callback handles a save
         * and the second the dialog closing.
         */
        private void openEditDialog(Diagram diagram) {
            editor.setDirty(true);
            provider.setDiagramDialog((DiagramDialog) ClientUiContext.getInstance().service().diagrams().editDialog(diagram, new ICallback<Diagram>() {
                @Override
                public void callback(Diagram d) {
                    AttachmentsManager attachmentsManager = editor.getAttachmentsManager();

                    // The snapshot is taken before the attachments and src change, so undo can
                    // return to the previous image.
                    if (editor.undoRedoHandler != null) {
                        editor.undoRedoHandler.snapshot();
                    }

                    // The data attachment is updated first, then the image attachment, whose
                    // returned URL becomes the image element's new src.
                    attachmentsManager.updateAttachment(d.getDataAttachmentUrl(), d.getDataAttachmentFileName(), null, d.getDataTemporaryFile());
                    String imageUrl = attachmentsManager.updateAttachment(d.getImageAttachmentUrl(), d.getImageAttachmentFileName(), null, d.getImageTemporaryFile());
                    image.setAttribute("src", imageUrl);

                    // Marking the diagram edited makes the close callback keep its lock.
                    provider.setEdited(getDiagramId(d), true);
                    provider.setDiagramDialog(null);
                }
            }, new ICallback<Diagram>() {
                @Override
                public void callback(final Diagram d) {
                    provider.setDiagramDialog(null);
                    // Only an unedited diagram releases its lock on close, and then the dirty flag
                    // set by openEditDialog is cleared; an edited diagram keeps its lock, pinger
                    // and dirty editor.
                    if (!provider.wasEdited(getDiagramId(d))) {
                        final ICydeviaLock lock = provider.getLock(getDiagramId(d));
                        if (lock != null) {
                            lockingService.destroyLock(provider.getLock(getDiagramId(d)), new RPCCallback<Boolean>() {
                                @Override
                                public void callback(Boolean result) {
                                    // The pinger is looked up through the cached diagramId field
                                    // rather than by recomputing from d.
                                    provider.stopLockPinger(diagramId);
                                    editor.setDirty(false);
                                    editor.removeLock(lock);
                                    provider.setLock(getDiagramId(d), null);
                                }
                            });
                        }
                    }
                }
            }));
        }

        /**
         * Lazy and cached per action: the first Diagram passed decides the id, and later calls
         * return it even for another Diagram object.
         */
        final String getDiagramId(Diagram diagram) {
            if (diagramId == null) {
                diagramId = computeDiagramId(diagram);
            }
            return diagramId;
        }

        /**
         * Example: work item object id 42, filename a.png, revision 3 gives
         * "wi:42/a.png?revision=3"; revision -1 gives "wi:42/a.png"; without a work item the
         * result is null.
         */
        private String computeDiagramId(Diagram diagram) {
            String filename = diagram.getFilename();
            int revision = diagram.getRevision();
            String revisionString = "";
            if (revision != -1) {
                revisionString = "?revision=" + String.valueOf(revision);
            }
            if (editor.getWorkItem() != null) {
                String objectId = editor.getWorkItem().getObjectId().toString();
                return ("wi:" + objectId + "/" + filename + revisionString);
            }
            return null;
        }
    }

    /**
     * Opens an image size dialog for one image, registered on the editor's toolbar while it is
     * shown.
     */
    static class ResizeAction implements IObjectAction {
        final Element image;
        private final JSRichTextEditor editor;
        JSRichTextToolbar toolbar;
        /**
         * Dialog shown by the latest execute; set to null when the page's callback runs.
         */
        Dialog<JSImageSizeDialogPage> imageResizeDialog;

        public ResizeAction(Element imageElement, JSRichTextEditor editor) {
            this.image = imageElement;
            this.editor = editor;
            this.toolbar = editor.getToolbar();
        }

        @Override
        public String getLabel() {
            return Localization.getString("richtext.objectActions.image.resize");
        }

        @Override
        public void execute() {
            // A dialog left from a previous execute is unregistered from the toolbar before a new
            // one replaces it.
            if (imageResizeDialog != null) {
                toolbar.unRegisterChild(imageResizeDialog);
            }
            // Inline style strings as they were before the dialog, possibly empty, kept so
            // rollback can restore them exactly.
            final String oldWidth = image.getStyle().getWidth();
            final String oldHeight = image.getStyle().getHeight();

            JSImageSizeDialogPage.ImageResizer imageResizer = new JSImageSizeDialogPage.ImageResizer() {

                // Captured once when the resizer is built; getHeight and getWidth keep reporting
                // these rendered sizes after apply changes the style.
                private int originalHeightInPX = image.getClientHeight();
                private int originalWidthInPX = image.getClientWidth();

                @Override
                public int getHeight() {
                    return originalHeightInPX;
                }

                @Override
                public int getWidth() {
                    return originalWidthInPX;
                }

                // Writes both sizes as pixel values into the inline style; the silent flag is not
                // read here.
                @Override
                public void apply(int height, int width, boolean silent) {
                    image.getStyle().setHeight(height, Style.Unit.PX);
                    image.getStyle().setWidth(width, Style.Unit.PX);
                }

                // Example: original 200 wide by 100 high, nearest ancestor wider than 50 is 400
                // wide; ratio 0.5 gives height 200, so apply(200, 400, false) runs.
                @Override
                public void fitToWidth() {
                    Element parentElement = image.getParentElement();
                    // Ancestors 50 pixels wide or less are skipped; if none is wider, nothing is
                    // applied.
                    while (parentElement != null && parentElement.getClientWidth() <= 50) {
                        parentElement = parentElement.getParentElement();
                    }
                    if (parentElement != null) {
                        int width = parentElement.getClientWidth();
                        // this is needed in order to set the aspect ratio to be exactly like the original one (we need consideration of height/width
                        // mistake)
                        double ratioWithOutMistake = originalHeightInPX / (double) originalWidthInPX;
                        // The cast truncates, so a computed 199.9 becomes 199.
                        int heightValue = (int) (width * ratioWithOutMistake);
                        // Heights below 5 are not applied, leaving the image unchanged.
                        if (heightValue >= 5) {
                            apply(heightValue, width, false);
                        }
                    }
                }

                @Override
                public void rollback() {
                    image.getStyle().setProperty("height", oldHeight);
                    image.getStyle().setProperty("width", oldWidth);
                }

                @Override
                public void reset() {
                    // Clearing the inline sizes leaves the image at whatever size other styles or
                    // the image itself give it.
                    image.getStyle().clearWidth();
                    image.getStyle().clearHeight();
                }
            };

            // The page callback unregisters the dialog from the toolbar and clears the field, so
            // the next execute finds nothing left to unregister.
            final JSImageSizeDialogPage page = new JSImageSizeDialogPage(false, imageResizer, new IJSCallback() {
                @Override
                public void callBack() {
                    toolbar.unRegisterChild(imageResizeDialog);
                    imageResizeDialog = null;
                }
            });

            imageResizeDialog = new Dialog<JSImageSizeDialogPage>(page, Localization.getString("dialog.resizeimage.title"), true);
            imageResizeDialog.setWidth(250);
            imageResizeDialog.setHeight(300);

            // Closing the dialog through its own close control runs the page's cancel callback,
            // the same path as cancelling in the page.
            imageResizeDialog.setCloseCallback(new IJSCallback() {
                @Override
                public void callBack() {
                    page.getCancelCallBack().callBack();
                }
            });

            if (JSUtil.isMSIE) {
                editor.getSelectionHelper().moveCursorAfterNode(image);
            }

            // Registered on the toolbar before it is shown; the page callback, or the next
            // execute, unregisters it.
            toolbar.registerChild(imageResizeDialog);
            imageResizeDialog.show();
        }
    }
}
