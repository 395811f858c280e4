// Stand-in for the host's contribution of a persistence listener to the platform (collected by a Guice multibinding).
package com.cydevia.platform.persistence.internal.guice;

import com.cydevia.platform.persistence.events.IPersistenceListener;

public abstract class ListenerContribution {

    /** The listener the platform registers for persistence events. */
    public abstract IPersistenceListener createListener();
}
