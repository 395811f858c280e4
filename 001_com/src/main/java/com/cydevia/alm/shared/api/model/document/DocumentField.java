package com.cydevia.alm.shared.api.model.document;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

/**
 * Field holding a document.
 */
public interface DocumentField extends ScalarField<Document>
{
}
