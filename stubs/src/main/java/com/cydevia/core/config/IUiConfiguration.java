// Stand-in for the host's user interface settings.
package com.cydevia.core.config;

public interface IUiConfiguration {

    /** Whether approving needs the user's password. */
    boolean secureApprovals();

    /** Whether a document save checks first whether only comments changed. */
    boolean wereOnlyCommentsChangedOptimized();
}
