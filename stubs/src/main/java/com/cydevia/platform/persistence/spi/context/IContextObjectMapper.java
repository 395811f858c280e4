// Stand-in for the host's mapping from a context to the object that stands for it (project or project group).
package com.cydevia.platform.persistence.spi.context;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

public interface IContextObjectMapper {

    SubterraURI getContextObjectURI(IContextId contextId);
}
