// Stand-in for the host index's conversion of values to texts whose order is the values' order.
package com.cydevia.subterra.index;

public interface IIndexStringConvertor {

    String convertToSortString(Object value);
}
