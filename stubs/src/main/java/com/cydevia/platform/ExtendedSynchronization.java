// Stand-in for the host's transaction synchronization that also hears of the commit before it happens (while changes may still be made).
package com.cydevia.platform;

import javax.transaction.Synchronization;

public interface ExtendedSynchronization extends Synchronization {

    /** Called before the transaction commits, before {@link #beforeCompletion()}. */
    void beforeCommit();
}
