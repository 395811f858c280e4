/*
 * Compares two text-like fields by their rendered output and shows each side as a diff built by
 * TextFieldDifferencesRenderer. Callers check isUsableFor on the other field first, and each diff
 * renderer gets the shared context passed at construction.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.PlainTextField;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class TextFieldDifferences extends FieldDifferencesBase {

    @NotNull
    private final SharedContext context;

    public static boolean isUsableFor(@NotNull Field rightField) {
        // Only the right field's type is checked: a plain text or string field qualifies, and
        // anything else returns false.
        if (!(rightField instanceof PlainTextField) && !(rightField instanceof StringField)) {
            return false;
        }
        return true;
    }

    public TextFieldDifferences(@NotNull Field leftField, @NotNull Field rightField, @NotNull SharedContext context) {
        super(leftField, rightField);
        this.context = context;
    }

    @Override
    public boolean isEmpty() {
        return StringUtils.areEqual(leftField.render().htmlFor().gwt(), rightField.render().htmlFor().gwt());
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> renderLeft() {
        // The arguments are swapped here, so the left side treats the right field as old and the
        // left as new, while renderRight uses the opposite order.
        return new TextFieldDifferencesRenderer(rightField, leftField, context);
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> renderRight() {
        return new TextFieldDifferencesRenderer(leftField, rightField, context);
    }
}
