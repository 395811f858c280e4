/*
 * Button that links to a URL, with nullable setters for href and target.
 */
package com.cydevia.alm.shared.widget.button;

import org.jetbrains.annotations.Nullable;

public interface SharedLinkButton extends SharedButton {

    SharedLinkButton setHref(@Nullable String href);

    SharedLinkButton setTarget(@Nullable String newWindow);

}
