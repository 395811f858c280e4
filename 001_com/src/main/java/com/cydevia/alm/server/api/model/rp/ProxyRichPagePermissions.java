/*
 * Adds the rich-page-specific widget permission to the common object permissions. Widgets may be
 * changed only when the page itself can be modified and the transaction's global rich page
 * permissions also allow widget changes.
 */
package com.cydevia.alm.server.api.model.rp;

import com.cydevia.alm.server.api.model.ProxyModelObjectPermissions;
import com.cydevia.alm.shared.api.model.rp.RichPagePermissions;
import com.cydevia.alm.shared.api.model.rp.RichPagesPermissions;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public final class ProxyRichPagePermissions
    extends ProxyModelObjectPermissions
    implements RichPagePermissions
{

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    public ProxyRichPagePermissions(@NotNull IPObject object, @NotNull InternalReadOnlyTransaction transaction)
    {
        super(object);
        this.transaction = transaction;
    }

    @Override
    public final boolean modifyWidgets()
    {
        // Both checks must pass; the global check is reached only when the page itself is
        // modifiable.
        if (object.can().modify())
        {
            RichPagesPermissions globalPermissions = this.transaction.richPages().can();
            if (globalPermissions.modifyWidgets())
            {
                return true;
            }
        }
        return false;
    }

}
