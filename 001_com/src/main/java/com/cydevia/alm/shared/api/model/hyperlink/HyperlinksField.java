/*
 * A field that holds a sized, iterable collection of hyperlinks, each of which can render itself.
 */
package com.cydevia.alm.shared.api.model.hyperlink;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

public interface HyperlinksField extends Field, IterableWithSize<Hyperlink> {
}
