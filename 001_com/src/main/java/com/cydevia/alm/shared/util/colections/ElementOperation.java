/*
 * Callback that SimpleList.executeOnNotNull invokes once for each non-null element.
 */
package com.cydevia.alm.shared.util.colections;

import javax.validation.constraints.NotNull;

public interface ElementOperation<E extends Object> {

    void execute(@NotNull E element);

}
