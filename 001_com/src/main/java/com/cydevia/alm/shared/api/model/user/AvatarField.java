/*
 * A string field for a user's avatar that also gives the avatar as a non-null URL and HtmlLink.
 */
package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;

import org.jetbrains.annotations.NotNull;

public interface AvatarField extends StringField {

    @NotNull
    String url();
    
    @NotNull
    HtmlLink link();
    
}
