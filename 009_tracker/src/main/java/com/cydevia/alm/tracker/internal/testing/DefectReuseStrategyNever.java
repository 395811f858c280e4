/*
 * Reuse strategy that never reuses a defect: findDefectToReuse returns null for every record.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;

public class DefectReuseStrategyNever implements DefectReuseStrategy {

    @Override
    public IWorkItem findDefectToReuse(@NotNull ITestRecord record) {
        return null;
    }

}
