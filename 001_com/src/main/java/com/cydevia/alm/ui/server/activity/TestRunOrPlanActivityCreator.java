/*
 * Turns persistence events into ChangeInfo objects for a TestRunOrPlanActivitySource. The
 * constructor registers the source with the activity stream service, which is how the source
 * receives that service. Each event is handled inside TransactionExecuter.execute, walking
 * created, modified and deleted objects in that order. Subclasses decide through isRelevant which
 * objects count and supply getName for log messages.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.notifications.ChangeInfo;

import java.util.Iterator;

import javax.inject.Inject;

public abstract class TestRunOrPlanActivityCreator extends ActivityPersistenceListener {

    private final TestRunOrPlanActivitySource source;

    @Inject
    public TestRunOrPlanActivityCreator(TestRunOrPlanActivitySource source, IActivityStreamService activityService) {
        this.source = source;
        activityService.registerSource(source);
    }

    @Override
    protected void handleEventInternal(final IPersistenceEvent event) {
        TransactionExecuter.execute(new RunnableWEx<Object>() {
            @Override
            public Object runWEx() throws Exception {
                handleEventTx(event);
                return null;
            }
        });
    }

    /**
     * The flags select which states ChangeInfo loads: created objects only after, deleted only
     * before, modified both.
     */
    private void handleEventTx(IPersistenceEvent event) {
        handleEventObjects(event.getCreated(), event, false, true);
        handleEventObjects(event.getModified(), event, true, true);
        handleEventObjects(event.getDeleted(), event, true, false);
    }

    private void handleEventObjects(IPObjectList objects, IPersistenceEvent event, boolean before, boolean after) {
        Iterator iter = objects.iterator();
        while (iter.hasNext()) {
            IPObject obj = (IPObject) iter.next();
            if (isRelevant(obj)) {
                // A failure on one object is logged and the loop goes on, so the remaining objects
                // still produce activities.
                try {
                    handleChange(obj, event, before, after);
                } catch (Exception ex) {
                    Logger.getLogger(this).error("Error while creating activity", ex); //$NON-NLS-1$
                }
            }
        }
    }

    private void handleChange(IPObject target, IPersistenceEvent event, boolean before, boolean after) {
        String rev = event.getRevision();
        String prevRev = event.getPreviousRevision();

        ChangeInfo change = ChangeInfo.create(target, rev, prevRev, before, after);
        // When neither state could be loaded, the change is logged as a warning with id, change
        // kind, revisions and revision metadata instead of being passed on.
        // TestRunActivitySource.processChange would throw on such a pair.
        if (change.before == null && change.after == null) {
            String type = before && after ? "modified" : before ? "deleted" : "created"; //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
            String format = getName() + " before and after is null: " + getName() + "=%s, was %s, rev=%s, prevRev=%s, revMeta=%s"; //$NON-NLS-1$ //$NON-NLS-2$
            String id = (target instanceof IUniqueObject) ? ((IUniqueObject) target).getId() : "?"; //$NON-NLS-1$
            Logger.getLogger(this).warn(String.format(format, new Object[] { id, type, rev, prevRev, change.revMeta }));
        } else {
            source.processChange(change);
        }
        // forget runs on both paths once the change has been handled or logged.
        change.forget();
    }

    protected abstract String getName();

    protected abstract boolean isRelevant(IPObject object);

}
