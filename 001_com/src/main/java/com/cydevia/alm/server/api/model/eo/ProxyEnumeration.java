/*
 * Read-only view of one enumeration, tied to a transaction and to an EnumerationReference giving
 * id, type, scope and optional project. Every public method first checks that the transaction is
 * still running, either directly or, for isDefined, through options(). Option lists come from
 * getAvailableOptions for the reference type. Each option is wrapped in a ProxyEnumOption that
 * shares this reference and transaction. Most option lookups turn an IllegalArgumentException from
 * the enumeration layer into an UnresolvableObjectException. The label and optional field name
 * come from an object factory that may be absent.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.server.api.model.ModelEntityImpl;
import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumeration;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumerationItem;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.project.internal.InternalProject;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.UnresolvableObjectException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyEnumeration extends ModelEntityImpl implements InternalEnumeration {
    @NotNull
    private final IEnumeration enumeration;
    /**
     * May be null. Then label() falls back to the reference id and optionalFieldName() returns
     * null.
     */
    private final IEnumObjectFactory enumObjectFactory;
    @NotNull
    private final EnumerationReference reference;
    @NotNull
    private final InternalReadOnlyTransaction transaction;
    
    public ProxyEnumeration(@NotNull IEnumeration enumeration, @Nullable IEnumObjectFactory enumObjectFactory, @NotNull EnumerationReference reference, @NotNull InternalReadOnlyTransaction transaction) {
        // Building a proxy on a finished transaction fails at once rather than on first use.
        transaction.checkNotFinished();
        this.enumeration = enumeration;
        this.enumObjectFactory = enumObjectFactory;
        this.reference = reference;
        this.transaction = transaction;
    }

    @Override
    public boolean isUnresolvable() {
        transaction.checkNotFinished();
        try {
            // A project-scoped reference is unresolvable whenever its project is.
            String projectId = reference.projectId();
            if (projectId != null) {
                InternalProject project = transaction.projects().getBy().id(projectId);
                if (project.isUnresolvable())
                    return true;
            }
            // The reference id is reduced to its object-based prefix before the special-case check
            // and the defined lookup.
            String enumId = EnumerationReference.getObjectBasedEnumIdPrefix(reference.id());
            // These two ids count as resolvable without asking whether they are defined for the
            // type and scope.
            if ("work-item-type".equals(enumId) || "wi-link-role".equals(enumId))
                return false;
            Boolean isDefined = transaction.enumerations().isDefined(enumId).forType(reference.type()).forScope(reference.scope());
            return !isDefined.booleanValue();
        } catch (IllegalArgumentException illegalArgumentException) {
            return true;
        }
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> render() {
        transaction.checkNotFinished();
        // The renderer writes only the label, as plain text.
        return new EmptyRenderer<Renderer>(transaction.context()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder htmlBuilder) {
                htmlBuilder.text(label());
            }
        };
    }

    @Override
    @NotNull
    public EnumerationReference getReference() {
        transaction.checkNotFinished();
        return reference;
    }

    @Override
    @NotNull
    public EnumOption byId(@NotNull String optionId) {
        transaction.checkNotFinished();
        try {
            // Searches the options available for the reference type for an exact id match.
            List<IEnumOption> options = enumeration.getAvailableOptions(reference.type());
            for (IEnumOption option : options) {
                if (optionId.equals(option.getId()))
                    return new ProxyEnumOption(option, getReference(), transaction);
            }
            // An id not among the available options still yields an option built by wrapOption, so
            // unknown ids do not end the lookup with an error here.
            return new ProxyEnumOption(enumeration.wrapOption(optionId), getReference(), transaction);
        } catch (IllegalArgumentException e) {
            throw new UnresolvableObjectException(e);
        }
    }

    @Override
    @Nullable
    public EnumOption defaultOption() {
        transaction.checkNotFinished();
        try {
            return new ProxyEnumOption(enumeration.getDefaultOption(reference.type()), getReference(), transaction);
        } catch (IllegalArgumentException e) {
            throw new UnresolvableObjectException(e);
        }
    }

    @Override
    @NotNull
    public IterableWithSize<EnumOption> options() {
        transaction.checkNotFinished();
        try {
            return transformOptions(enumeration.getAvailableOptions(reference.type()));
        } catch (IllegalArgumentException e) {
            throw new UnresolvableObjectException(e);
        }
    }

    @NotNull
    private IterableWithSize<EnumOption> transformOptions(@NotNull List<IEnumOption> options) {
        StrictListImpl<EnumOption> result = new StrictListImpl<EnumOption>();
        for (IEnumOption option : options) {
            result.add(new ProxyEnumOption(option, getReference(), transaction));
        }
        return result.toImmutable();
    }

    @Override
    @NotNull
    public IterableWithSize<EnumOption> options(@Nullable EnumOption currentValue) {
        transaction.checkNotFinished();
        try {
            // currentValue must be a ProxyEnumOption or null. Any other EnumOption implementation
            // fails with a ClassCastException.
            ProxyEnumOption current = (ProxyEnumOption) currentValue;
            // The current option's underlying object, or null, is passed on so the enumeration can
            // take it into account when listing options.
            List<IEnumOption> options = enumeration.getAvailableOptions(reference.type(), current != null ? current.object : null);
            return transformOptions(options);
        } catch (IllegalArgumentException e) {
            throw new UnresolvableObjectException(e);
        }
    }

    @Override
    @NotNull
    public IterableWithSize<EnumOption> options(@Nullable String... currentValueIds) {
        transaction.checkNotFinished();
        try {
            // The list is copied into an ArrayList because ids missing from it are inserted at the
            // front below.
            ArrayList<IEnumOption> availableOptions = new ArrayList<IEnumOption>(enumeration.getAvailableOptions(reference.type(), null));

            // The LinkedHashSet drops duplicate ids and keeps first-seen order. A null array or
            // null entries add nothing.
            Set<String> currentValues = new LinkedHashSet<String>();
            if (currentValueIds != null) {
                currentValues.addAll(Arrays.asList(currentValueIds));
                currentValues.remove(null);
            }

            // After this loop only ids that are not among the available options remain.
            for (IEnumOption option : availableOptions) {
                currentValues.remove(option.getId());
            }
            for (String id : currentValues) {
                // Each id is inserted at index 0, so missing ids end up ahead of the available
                // ones in reverse of the given order. With available [a, b] and missing ids x, y,
                // the result is [y, x, a, b].
                availableOptions.add(0, enumeration.wrapOption(id));
            }

            return transformOptions(availableOptions);
        } catch (IllegalArgumentException e) {
            throw new UnresolvableObjectException(e);
        }
    }

    @Override
    @NotNull
    public String label() {
        transaction.checkNotFinished();
        // Without a factory, or with a blank or whitespace-only factory name, the reference id is
        // used as the label.
        if (enumObjectFactory == null) {
            return reference.id();
        }
        String name = enumObjectFactory.getName();
        return StringUtils.isEmptyTrimmed(name) ? reference.id() : name;
    }

    @Override
    @Nullable
    public String optionalFieldName() {
        transaction.checkNotFinished();
        return (enumObjectFactory != null) ? enumObjectFactory.getOptionalFieldName() : null;
    }

    @Override
    @NotNull
    public SharedEnumerationItem asSharedItem() {
        transaction.checkNotFinished();
        // Snapshot of the reference, label and optional field name at call time.
        return new SharedEnumerationItem(reference)
            .setLabel(label())
            .setOptionalFieldName(optionalFieldName());
    }

    @Override
    @NotNull
    public ModelPermissions can() {
        transaction.checkNotFinished();
        // Permissions follow resolvability alone: DENIED only when isUnresolvable() is true.
        if (isUnresolvable())
            return ModelPermissions.DENIED;
        return ModelPermissions.ALLOWED;
    }

    @Override
    @NotNull
    public ReadOnlyTransaction transaction() {
        transaction.checkNotFinished();
        return transaction;
    }

    @Override
    public boolean isDefined(@Nullable String optionId) {
        // A null id is never defined.
        if (optionId == null)
            return false;
        // Linear scan that rebuilds the full option list on each call. Failures surface as
        // UnresolvableObjectException through options().
        for (EnumOption option : options()) {
            if (optionId.equals(option.id()))
                return true;
        }
        return false;
    }
}
