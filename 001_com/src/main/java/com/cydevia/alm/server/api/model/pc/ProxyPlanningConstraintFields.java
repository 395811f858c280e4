/*
 * Holds the two named fields of a planning constraint, its date and its constraint option, which
 * read and write the underlying struct by name through IHasValues. The constructor builds each
 * field once, using the enum constant names as value ids, and the typed accessors return those
 * same instances. Lookup by name goes through PlanningConstraintFieldsEnum, so the accepted names
 * are exactly its constant names.
 */
package com.cydevia.alm.server.api.model.pc;

import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyDateField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.DateField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraint;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintFields;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public final class ProxyPlanningConstraintFields extends AbstractFields implements PlanningConstraintFields {

    @NotNull
    private final ProxyDateField date;
    @NotNull
    private final ProxyEnumOptionField constraint;

    ProxyPlanningConstraintFields(@NotNull PlanningConstraint workRecord, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        super(PlanningConstraintFieldsEnum.values());
        // The struct is fetched through getOldApi(), so the given constraint must already hold its
        // struct when this constructor runs. The container object is passed only to the option
        // field.
        IPlanningConstraintStruct planningConstraint = workRecord.getOldApi();
        this.date = new ProxyDateField(PlanningConstraintFieldsEnum.date.name(), (IHasValues) planningConstraint, transaction);
        this.constraint = new ProxyEnumOptionField(PlanningConstraintFieldsEnum.constraint.name(), (IHasValues) planningConstraint, containerObject, transaction);
    }

    @NotNull
    @Override
    public Field get(@NotNull String name) {
        try {
            // valueOf throws IllegalArgumentException for any name that is not an exact,
            // case-sensitive constant name, and that case returns an UndefinedField carrying the
            // name instead of failing. For example, "date" resolves but "Date" does not.
            PlanningConstraintFieldsEnum definition = PlanningConstraintFieldsEnum.valueOf(name);
            return definition.get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(name);
        }
    }

    @NotNull
    @Override
    public DateField date() {
        return this.date;
    }

    @NotNull
    @Override
    public EnumOptionField constraint() {
        return this.constraint;
    }
}
