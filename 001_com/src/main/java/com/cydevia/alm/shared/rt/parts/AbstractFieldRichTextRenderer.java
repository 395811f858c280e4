/*
 * Base renderer for field rich text whose initialize step does nothing.
 */
package com.cydevia.alm.shared.rt.parts;

public abstract class AbstractFieldRichTextRenderer implements FieldRichTextRenderer {
    @Override
    public void initialize() {
    }
}
