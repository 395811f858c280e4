/*
 * Node of a serializable layout tree whose sections can be filtered into new sections, visited,
 * and copied before use.
 */
package com.cydevia.alm.portal.web.shared.layouts;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface ILayoutSection extends IsSerializable {
    void accept(IVisitor visitor);

    boolean isEmpty();

    ISharedLayouter getUsedLayouter();

    void setUsedLayouter(ISharedLayouter usedLayouter);

    ILayoutSection getProcessed(ILayoutFilter filter, ICustomFieldAccesor accesor);

    interface IVisitor {
        /**
         * GridSection descends into its columns only when this returns true.
         */
        boolean visit(ILayoutSection section);
    }

    ILayoutSection cloneBeforeUse();
}
