/*
 * Exposes a project-group reference stored on an object as a read-only field. The field is empty
 * when the stored value is null. Rendering writes the group name as text only when the group
 * exists and its "name" key is readable; otherwise it writes nothing.
 */
package com.cydevia.alm.server.api.model.project;

import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.server.api.model.fields.ProxyField;
import com.cydevia.alm.server.api.model.fields.ProxyReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyProjectGroupField extends ProxyField<IHasValues> {

    protected ProxyProjectGroupField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @NotNull
    public ReadOnlyFieldStateAnalyzer is() {
        return new ProxyReadOnlyFieldStateAnalyzer(id, object) {
            @Override
            public boolean empty() {
                // Null is the only empty case; a group whose name can't be read still counts as
                // filled.
                return null == object.getValue(id);
            }
        };
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        return new EmptyRenderer<Renderer>(getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                IProjectGroup group = (IProjectGroup) object.getValue(id);
                // Without read access to the name key nothing is written, not a placeholder, so
                // the output is empty just as for a missing group.
                if (group != null && group.can().readKey("name")) {
                    builder.text(group.getName());
                }
            }
        };
    }
}
