// Stand-in for the host's listener of committed changes of persistent objects.
package com.cydevia.platform.persistence.events;

public interface IPersistenceListener {

    void handleEvent(IPersistenceEvent event);
}
