/*
 * Renderer for a signature. It is parameterized with itself, so chained renderer calls keep this
 * type.
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.cydevia.alm.shared.api.model.Renderer;

public interface SignatureRenderer extends Renderer<SignatureRenderer> {

}
