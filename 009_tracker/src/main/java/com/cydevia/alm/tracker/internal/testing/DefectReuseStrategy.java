/*
 * Contract for choosing a defect to reuse for a test record; a null result means no defect is
 * reused.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DefectReuseStrategy {

    @Nullable
    IWorkItem findDefectToReuse(@NotNull ITestRecord testRecord);

}
