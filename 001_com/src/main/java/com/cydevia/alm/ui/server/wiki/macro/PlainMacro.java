/*
 * A macro as written: its name and its raw parameters, iterable with a known size.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

public interface PlainMacro {
    public String getName();

    public IterableWithSize<PlainMacroParameter> getParameters();
}
