/*
 * Server-side request that finds the revision in effect at a given date. It returns that
 * revision's id only when the referenced object can be resolved at that revision. `initialize`
 * fills `resultRevision` with a read-only transaction, and `getRevision` reads it afterwards. The
 * result stays null when either the date's revision or the object in it cannot be resolved. The
 * whole lookup runs through `executeOutsideBaseline`.
 */
package com.cydevia.alm.shared.widget.input.picker;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.reina.web.js.util.JSDate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RevisionByDateRequest implements CanBeInitializedOnServer
{
    private ModelObjectReference objectReference;
    private JSDate date;
    @Nullable
    private String resultRevision;

    /**
     * GWT RPC needs a no-argument constructor to deserialize the request. Fields stay null until
     * filled from the wire.
     */
    @SuppressWarnings("unused")
    private RevisionByDateRequest()
    {
    }

    public RevisionByDateRequest(@NotNull ModelObjectReference objectReference, @NotNull JSDate date)
    {
        this.objectReference = objectReference;
        this.date = date;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction)
    {
        resultRevision = transaction.utils().executeOutsideBaseline(new RunnableWithResult<String>()
        {
            @Override
            @Nullable
            public String run()
            {
                // If no resolvable revision exists for the date, the method returns null without
                // looking up the object.
                Revision revision = transaction.revisions().getRevision(date);
                if (!revision.isUnresolvable())
                {
                    String revisionValue = revision.fields().id().get();
                    // Loads the object as it was in that revision. If it does not resolve there,
                    // the revision is rejected and null is returned, so callers only get revisions
                    // in which the object exists.
                    ModelObject planWithRevision = objectReference.getFromRevision(transaction, revisionValue);
                    if (!planWithRevision.isUnresolvable())
                    {
                        return revisionValue;
                    }
                }
                return null;
            }
        });
    }

    @Nullable
    public String getRevision()
    {
        return resultRevision;
    }
}
