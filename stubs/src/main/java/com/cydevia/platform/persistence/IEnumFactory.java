// Stand-in for the host's factory of the enumeration with an id in a context.
package com.cydevia.platform.persistence;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IEnumFactory {

    IEnumeration getEnumeration(String enumId, IContextId contextId);
}
