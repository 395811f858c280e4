// Stand-in for the host's user interface settings.
package com.cydevia.core.config;

public interface IUiConfiguration {

    /** Whether approving needs the user's password. */
    boolean secureApprovals();

    /** Whether a document save checks first whether only comments changed. */
    boolean wereOnlyCommentsChangedOptimized();

    /** Whether calls from the web client are refused when the client's version differs from the server's. */
    boolean checkGWTClientVersion();

    /** The query shown when a tracker view opens without one. */
    String defaultQuery();

    /** Whether read-only work runs in a read-only transaction (not committed). */
    boolean optimizeReadOnlyTransactions();
}
