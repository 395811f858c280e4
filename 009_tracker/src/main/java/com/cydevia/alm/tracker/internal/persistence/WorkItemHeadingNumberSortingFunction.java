/*
 * Chooses the value to sort heading numbers by: the splitter's first part when present, otherwise
 * its second part.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.SingleSlashSplitter;

public class WorkItemHeadingNumberSortingFunction extends AbstractWoriItemNumberSortingFunction {

    @Override
    protected String getValue(SingleSlashSplitter splitter) {
        if (splitter.getValue1() != null) {
            return splitter.getValue1();
        } else {
            return splitter.getValue2();
        }
    }

}
