/*
 * Sort key for outline numbers: the splitter's second part when a first part exists, otherwise
 * "0".
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.core.util.SingleSlashSplitter;

public class WorkItemOutlineNumberSortingFunction extends AbstractWoriItemNumberSortingFunction {

    @Override
    protected String getValue(SingleSlashSplitter splitter) {
	if (splitter.getValue1() != null) {
	    return splitter.getValue2();
	} else {
	    return "0";
	}
    }

}
