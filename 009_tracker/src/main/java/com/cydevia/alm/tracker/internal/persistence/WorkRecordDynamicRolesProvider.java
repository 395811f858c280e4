/*
 * Adds the "author" dynamic role when the user name equals the id of the work record's user; a
 * record with no user adds no role. The object is cast to IWorkRecord, so it must be one.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkRecordDynamicRolesProvider implements IDynamicRolesProvider {

    @Override
    public void fillDynamicRoles(@NotNull Set<String> roles, @NotNull String userName, @NotNull IPObject pobject) {
        IWorkRecord workRecord = (IWorkRecord)pobject;
        IUser workRecordUser = workRecord.getUser();
        if (workRecordUser != null) {
           if (userName.equals(workRecordUser.getId())) {
                roles.add("author");
            }
        }
    }

}
