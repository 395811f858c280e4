// Stand-in for the host's listener on a configuration (by id and prefix) of a context that changed.
package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IConfigListener {

    void configurationChanged(String configId, String prefix, IContextId context);
}
