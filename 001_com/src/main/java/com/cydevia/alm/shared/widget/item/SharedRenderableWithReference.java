/*
 * Combines Renderable and HasReference for objects that render themselves and hold a reference of
 * type R, serializable for Java and GWT RPC.
 */
package com.cydevia.alm.shared.widget.item;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.HasReference;
import com.cydevia.alm.shared.api.model.ModelEntityReference;
import com.cydevia.alm.shared.render.Renderable;

import java.io.Serializable;

public interface SharedRenderableWithReference<R extends ModelEntityReference>
        extends Renderable, HasReference<R>, IsSerializable, Serializable {

}
