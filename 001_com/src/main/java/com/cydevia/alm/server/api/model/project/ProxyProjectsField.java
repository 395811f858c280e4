/*
 * Presents a field holding old-API projects as an iterable of Project proxies. getIterable takes
 * the stored value as a strict list and wraps each element through the transaction's object
 * lookup. renderImpl renders that iterable, and the shared compare delegate supplies the key that
 * IterableFieldDifferences uses to match elements.
 */
package com.cydevia.alm.server.api.model.project;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectsField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyProjectsField extends ProxyIterableField<IHasValues, Project> implements ProjectsField {
    public ProxyProjectsField(@NotNull String fieldId, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(fieldId, object, transaction);
    }

    @Override
    @NotNull
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<Project>(getUiContext(), this);
    }

    @Override
    @NotNull
    protected IterableWithSize<Project> getIterable() {
        @SuppressWarnings("unchecked")
        final StrictList<IProject> items = new StrictListImpl<IProject>((Iterable<? extends IProject>) object.getValue(id));
        return new LazyWrappingIterable<IProject, Project>(items) {
            @Override
            @NotNull
            protected Project wrap(@NotNull IProject element) {
                // The transaction maps the old-API object to its model object, which is then cast
                // to Project.
                return (Project) transaction.objects().getForOldApiObject(element);
            }
        };
    }

    public static final IterableFieldDifferences.Delegate<Project> compareDelegate = new IterableFieldDifferences.Delegate<Project>() {
        @Override
        @NotNull
        public Object getCompareKey(@NotNull Project element) {
            // Keying by id value means two Project proxies with the same project id count as the
            // same element.
            return element.fields().id().get();
        }
    };

    @Override
    @NotNull
    protected IterableFieldDifferences.Delegate<Project> createCompareDelegate() {
        // All instances share the one static delegate, which holds no state.
        return compareDelegate;
    }
}
