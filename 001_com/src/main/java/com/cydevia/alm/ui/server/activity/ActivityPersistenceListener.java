package com.cydevia.alm.ui.server.activity;

import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.platform.persistence.internal.events.EventPropertiesManager;

/**
 * Persistence listener that skips events marked as having no user notification
 * and passes all other events to {@link #handleEventInternal(IPersistenceEvent)}.
 */
public abstract class ActivityPersistenceListener implements IPersistenceListener {

    @Override
    public final void handleEvent(final IPersistenceEvent event) {
        // Events flagged for no user notification produce no activity at all.
        if (EventPropertiesManager.isWithNoUserNotification(event)) {
            return;
        }
        handleEventInternal(event);
    }

    protected abstract void handleEventInternal(final IPersistenceEvent event);

}
