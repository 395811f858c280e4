/*
 * Gives activity sources default history limits of 90 days and 5000 entries for every item.
 */
package com.cydevia.alm.ui.server.activity;

public abstract class AbstractActivitySource implements IActivitySourceInternal {

    @Override
    public Integer getHistoryLimitDays(String item) {
        return 3 * 30;
    }

    @Override
    public Integer getHistoryLimitCount(String item) {
        return 5000;
    }

}
