// Stand-in for the host's type of a field holding a list of values of one item type.
package com.cydevia.subterra.base.data.model;

public interface IListType extends IType {

    IType getItemType();
}
