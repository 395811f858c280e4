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

    /** How many earlier test records the test execution panel reads for a test case. */
    int testExtensionRecordsLimit();

    /** The most test runs a search for runs to execute a test case in returns. */
    int testExecutionTestRunSearchLimit();

    /** The number of work items above which comparing documents or revisions warns first. */
    int getWorkItemsSoftLimitForCompare();

    /** The style of lists in exported and mailed pages: the CSS of the setting alm.ui.listStyle (default: indented lists). */
    default IListStyle listStyle() {
        final String css = System.getProperty("alm.ui.listStyle", "ul, ol { margin-top: 0; margin-bottom: 0; padding-left: 2em; }");
        return new IListStyle() {
            @Override
            public String getStyle() {
                return "<style type=\"text/css\">" + css + "</style>";
            }
        };
    }

    /** The style of lists. */
    interface IListStyle {

        /** A style element with the CSS. */
        String getStyle();
    }

    /** How many work items a bulk edit changes in one transaction: the setting alm.ui.bulkEditBatchSize (default 100). */
    default int getBulkEditBatchSize() {
        return Integer.getInteger("alm.ui.bulkEditBatchSize", 100);
    }

    /** Whether the connectors administration shows the DOORS connection: the setting alm.ui.showDoorsInConnectors (default no). */
    default boolean showDoorsInConnectors() {
        return Boolean.getBoolean("alm.ui.showDoorsInConnectors");
    }
}
