// Stand-in for the host's function that computes the index terms of a field.
package com.cydevia.subterra.index.config;

import com.cydevia.subterra.base.data.object.IDataObject;

public interface IIndexingFunction {

    String[] getIndexingData(IDataObject object, String fieldName, IFieldAttributes attribs);
}
