/*
 * Adapts the generic object lock provider to rich pages: lock ids combine the reference's
 * prototype name and path, lock-conflict messages are localized with the holder's user name and
 * time difference, and revision checking is switched off.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.rt.actions.AbstractObjectLockProvider;
import com.cydevia.alm.shared.util.ICydeviaLock;

import org.jetbrains.annotations.NotNull;

public abstract class RichPageLockProvider extends AbstractObjectLockProvider<ModelObjectReference> {

    public RichPageLockProvider(@NotNull final String userId, @NotNull final UiContext context) {
        super(userId, context);
    }

    @Override
    protected @NotNull String computeObjectId(@NotNull final ModelObjectReference object) {
        // Putting the prototype name before the path keeps ids of different object kinds apart
        // even when their paths are the same.
        return object.prototype().name() + ":" + object.toPath();
    }

    @Override
    protected @NotNull String getStealableMessage(@NotNull final ICydeviaLock lock) {
        return context.localization().getString("dialog.richpageEditor.pageLocked.stealable", new String[] {lock.getUserName(), lock.getTimeDifference()});
    }

    @Override
    protected @NotNull String getLockedMessage(@NotNull final ICydeviaLock lock) {
        return context.localization().getString("dialog.richpageEditor.pageLocked", new String[] {lock.getUserName(), lock.getTimeDifference()});
    }

    @Override
    protected boolean checkRevision() {
        // With revision checking disabled here, getNotLatestRevisionMessage below throws instead
        // of returning text.
        return false;
    }

    @Override
    protected @NotNull String getNotLatestRevisionMessage() {
        throw new IllegalStateException("Rich Page lock provider has not revision support");
    }

}
