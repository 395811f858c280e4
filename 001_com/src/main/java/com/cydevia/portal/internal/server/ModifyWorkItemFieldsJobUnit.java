/*
 * Declares a job unit that receives a collection of work item URIs and one JSWorkItem holding the
 * field values to apply to them.
 */
package com.cydevia.portal.internal.server;

import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.platform.jobs.IJobUnit;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface ModifyWorkItemFieldsJobUnit extends IJobUnit {

    void setWorkItemUris(@NotNull Collection<String> workItems);

    void setData(@NotNull JSWorkItem data);

}
