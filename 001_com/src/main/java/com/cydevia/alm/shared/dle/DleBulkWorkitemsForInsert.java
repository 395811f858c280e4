/*
 * Server-side batch check of work items to insert into a document. initialize builds and
 * initializes a DleWorkItemForInsert for each reference, keeps those without errors in
 * workItemsForInsert and counts outcomes by kind in errors.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleWorkItemForInsert.Message;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class DleBulkWorkitemsForInsert implements CanBeInitializedOnServer {
    private DocumentReference documentReference;
    public StrictList<WorkItemReference> wiReferences;
    public StrictList<DleWorkItemForInsert> workItemsForInsert;
    /**
     * Maps each outcome to how many references had it, including INSERTED for successes; kinds
     * that never occur have no entry.
     */
    public HashMap<Message, Integer> errors = new HashMap<>();

    @SuppressWarnings("UnusedDeclaration")
    private DleBulkWorkitemsForInsert() {
    }

    public DleBulkWorkitemsForInsert(@NotNull DocumentReference documentReference, @NotNull StrictList<WorkItemReference> workitems) {
        this.documentReference = documentReference;
        this.wiReferences = workitems;
    }


    /**
     * Excluded from GWT client compilation, so it only runs on the server.
     */
    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            workItemsForInsert = new StrictListImpl<>();
            // Each counter starts at 1 and is post-incremented into the map, so the stored value
            // is the running count: three not-found references store 1, then 2, then 3.
            int notFound = 1;
            int heading = 1;
            int manage = 1;
            int inserted = 1;

            for (WorkItemReference wiReference : wiReferences) {
                DleWorkItemForInsert workItemInfo = new DleWorkItemForInsert(documentReference, wiReference, true);
                workItemInfo.initialize(transaction);

                // An error whose message is none of the three single kinds is neither inserted nor
                // counted.
                if (workItemInfo.hasError()) {
                    if (workItemInfo.getMessageEnum() == Message.NOT_FOUND_SINGLE) {
                        errors.put(Message.NOT_FOUND, notFound++);
                    } else if (workItemInfo.getMessageEnum() == Message.HEADING_SINGLE) {
                        errors.put(Message.HEADING, heading++);
                    } else if (workItemInfo.getMessageEnum() == Message.MANAGE_SINGLE) {
                        errors.put(Message.MANAGE, manage++);
                    }
                } else {
                    workItemsForInsert.add(workItemInfo);
                    errors.put(Message.INSERTED, inserted++);
                }
            }
    }
}
