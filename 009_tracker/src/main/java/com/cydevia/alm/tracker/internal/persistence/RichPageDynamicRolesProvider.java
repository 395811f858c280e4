/*
 * Adds the dynamic role "author" to the caller's role set when the user name equals the id of the
 * rich page's author; a page with no author adds nothing. The object is cast to IRichPage, so it
 * must be one.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RichPageDynamicRolesProvider implements IDynamicRolesProvider {

    @Override
    public void fillDynamicRoles(@NotNull Set<String> roles, @NotNull String userName, @NotNull IPObject pobject) {
        IRichPage richPage = (IRichPage)pobject;
        IUser author = richPage.getAuthor();
        if (author != null) {
            if (userName.equals(author.getId())) {
                roles.add("author");
            }
        }
    }
}
