/*
 * Gives the generic object lock provider diagram-specific parts: localized lock messages, revision
 * checking and a lock key for each diagram. Both lock messages pass the holder's user name and
 * time difference as parameters to their localization keys. The key comes from the diagram's
 * container, filename and revision. Containers other than a work item or document are rejected.
 */
package com.cydevia.alm.shared.dle.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.rt.actions.AbstractObjectLockProvider;
import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.ui.shared.diagrams.Diagram;

import org.jetbrains.annotations.NotNull;

/**
 * Lock/unlock provider for opened diagrams. Used for diagram editor specific
 * logic.
 * 
 */
public abstract class AbstractDiagramLockProvider extends AbstractObjectLockProvider<Diagram> {

    public AbstractDiagramLockProvider(@NotNull String userId, @NotNull UiContext context) {
        super(userId, context);
    }

    @Override
    @NotNull
    protected String getStealableMessage(@NotNull ICydeviaLock lock) {
        // The parameters fill the message in order: the lock holder's user name first, then the
        // time difference.
        return context.localization().getString("dialog.diagramEditor.diagramLocked.stealable", new String[]{lock.getUserName(), lock.getTimeDifference()});
    }

    @Override
    @NotNull
    protected String getLockedMessage(@NotNull ICydeviaLock lock) {
        return context.localization().getString("dialog.diagramEditor.diagramLocked", new String[]{lock.getUserName(), lock.getTimeDifference()});
    }

    @Override
    @NotNull
    protected String getNotLatestRevisionMessage() {
        return context.localization().getString("dialog.diagramEditor.notLatestRevision");

    }

    @Override
    protected boolean checkRevision() {
        // Revision checking is always turned on for diagrams.
        return true;
    }

    @Override
    @NotNull
    protected String computeObjectId(@NotNull Diagram diagram) {
        String filename = diagram.getFilename();
        int revision = diagram.getRevision();
        String revisionString = "";
        // A revision of -1 adds no suffix, so the key has no revision part.
        if (revision != -1) {
            revisionString = "?revision=" + String.valueOf(revision);
        }
        ModelObjectReference reference = diagram.getContainerReference();
        if (reference instanceof WorkItemReference) {
            // For example, project "P", work item "P-1", file "d.svg" and revision 5 give
            // "wi:P/P-1/d.svg?revision=5", and revision -1 gives "wi:P/P-1/d.svg".
            return "wi:" + reference.projectId() + "/" + ((WorkItemReference)reference).id() + "/" + filename + revisionString;
        } else if (reference instanceof DocumentReference) {
            // Document containers use their path form, giving a key such as "module:" + path +
            // "/d.svg" plus any revision suffix.
            return "module:" + reference.toPath() + "/" + filename + revisionString;
        } else {
            // Any other container type, or a null reference, fails at once instead of producing a
            // key.
            throw new IllegalArgumentException("Container reference " + reference + " of current diagram is not supported. WorkItemReference and DocumentReference are currently supported.");
        }
    }
}
