/*
 * Adds the dynamic role "author" when the user name equals the id of the attachment's author.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IAttachment;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AttachmentDynamicRolesProvider implements IDynamicRolesProvider {


    @Override
    public void fillDynamicRoles(@NotNull Set<String> roles, @NotNull String userName, @NotNull IPObject pobject) {
        // The cast assumes this provider only receives attachments; any other object raises
        // ClassCastException.
        IAttachment attachment = (IAttachment) pobject;
        final IUser attachmentAuthor = attachment.getAuthor();
        // An attachment with no author grants no role.
        if (attachmentAuthor != null && userName.equals(attachmentAuthor.getId())) {
            roles.add("author");
        }
    }


}
