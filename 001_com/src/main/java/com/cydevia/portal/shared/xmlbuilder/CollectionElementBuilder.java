/*
 * Callback that writes a single collection item; XMLBuilder.addCollection invokes it once per
 * element.
 */
package com.cydevia.portal.shared.xmlbuilder;

public interface CollectionElementBuilder<T>
{
    public void buildElement(T element);
}
