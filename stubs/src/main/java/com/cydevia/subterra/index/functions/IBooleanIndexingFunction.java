// Stand-in for the host's index function whose terms are "true" or "false"; it reads other objects through the accessor.
package com.cydevia.subterra.index.functions;

import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.config.IIndexingFunction;

public interface IBooleanIndexingFunction extends IIndexingFunction {

    void setObjectAccesor(IObjectAccessor accessor);
}
