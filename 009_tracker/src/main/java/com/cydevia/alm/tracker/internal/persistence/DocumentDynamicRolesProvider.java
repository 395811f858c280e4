/*
 * Adds the dynamic role "document_author" when the user is the recorded author of the document;
 * the object is cast to IModule without a check.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DocumentDynamicRolesProvider implements IDynamicRolesProvider {

    @Override
    public void fillDynamicRoles(@NotNull Set<String> roles, @NotNull String userName, @NotNull IPObject pobject) {
        IModule module = (IModule) pobject;
        IUser moduleAuthor = module.getAuthor();
        // When there is no author, no role is added; otherwise the user name must equal the
        // author's ID exactly.
        if (moduleAuthor != null && userName.equals(moduleAuthor.getId())) {
            roles.add("document_author");
        }
    }
}
