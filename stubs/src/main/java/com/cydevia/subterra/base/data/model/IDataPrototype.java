// Stand-in for the host's data prototype (the kind of a persistent object).
package com.cydevia.subterra.base.data.model;

import com.cydevia.subterra.base.SubterraURI;

public interface IDataPrototype {

    SubterraURI getId();

    String getName();
}
