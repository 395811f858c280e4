/*
 * Base for one editor area's share of a document save; DleSaveRequest calls resolveChangedObjects,
 * then possibly check, then persist on each instance, and the first two do nothing by default.
 */
package com.cydevia.alm.shared.dle.persist;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.dle.DlePersistContext;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public abstract class DleSubSaveRequest implements IsSerializable, Serializable {

    public void resolveChangedObjects(@NotNull ResolvedObjectsHolder objectHolder) {

    }

    public void check( @NotNull DlePersistContext context) {

    }

    public abstract void persist( @NotNull  DlePersistContext context);

}
