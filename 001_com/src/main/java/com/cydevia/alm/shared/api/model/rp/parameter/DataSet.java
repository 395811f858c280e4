/*
 * Result of a data query: an item count, the items, an optional link to a table view and an
 * optional query string to display.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataSet {

    int size();

    @NotNull
    <T extends ModelObject> IterableWithSize<T> items();

    /**
     * @return link to the same items shown in a table
     */
    @Nullable
    PortalLink openInTableLink();

    /**
     * @return query to display
     */
    @Nullable
    String queryToShow();

    /**
     * Shared constant for no data: size 0, an empty immutable item list, and null for both the
     * link and the query text. As an interface field it is implicitly public, static and final.
     */
    DataSet empty = new DataSet() {
        @Override
        public int size() {
            return 0;
        }

        @Override
        @NotNull
        public IterableWithSize<? extends ModelObject> items() {
            return ImmutableStrictList.EMPTY;
        }

        @Override
        @Nullable
        public PortalLink openInTableLink() {
            return null;
        }

        @Override
        @Nullable
        public String queryToShow() {
            return null;
        }
    };

}
