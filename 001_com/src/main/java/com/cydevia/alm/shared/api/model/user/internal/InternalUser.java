/*
 * Extends User with internal access to rich-page home content and content reset, plus a dashboard
 * wiki that can be checked for, read as HTML, which may be null, and removed.
 */
package com.cydevia.alm.shared.api.model.user.internal;

import com.cydevia.alm.shared.api.model.rp.internal.InternalCanResetPageContent;
import com.cydevia.alm.shared.api.model.rp.internal.InternalWithRichPageHomeContent;
import com.cydevia.alm.shared.api.model.user.User;

import org.jetbrains.annotations.Nullable;

public interface InternalUser extends User, InternalWithRichPageHomeContent, InternalCanResetPageContent {
    boolean hasDashboardWiki();
    
    @Nullable
    String getDashboardWikiContentHtml();

    void removeDashboardWiki();
}
