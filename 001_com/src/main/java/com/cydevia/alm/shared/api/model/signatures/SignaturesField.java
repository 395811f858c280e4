/*
 * An iterable field of Signature elements, the type returned by
 * WorkflowSignatureFields.signatures().
 */
package com.cydevia.alm.shared.api.model.signatures;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface SignaturesField extends IterableField<Signature> {

}
