/*
 * Typed view over a planning-constraint structure. The getters and setters read and write the
 * "constraint" and "date" entries through the generic value storage of Structure. The getters cast
 * on the way out, so a stored value of another type fails with a ClassCastException when read.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPlanningConstraintOpt;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Date;
import java.util.Map;

public class PlanningConstraintStruct extends Structure implements IPlanningConstraintStruct {

    public PlanningConstraintStruct(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public IPlanningConstraintOpt getConstraint() {
        return (IPlanningConstraintOpt) getValue("constraint");
    }

    @Override
    public Date getDate() {
        return (Date) getValue("date");
    }

    @Override
    public void setConstraint(IPlanningConstraintOpt newConstraint) {
        setValue("constraint", newConstraint);
    }

    @Override
    public void setDate(Date newDate) {
        setValue("date", newDate);
    }
}
