/*
 * Assembles SQL text by appending fixed fragments to one StringBuilder, and each protected step
 * returns this so the steps can be chained. The from steps end on a bare column.
 * inGivenPlanAndProject completes that column with " in (", the inner query for the plan's project
 * and id, and a closing parenthesis.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.internal.queries.PlanQueryExpander;
import com.cydevia.alm.tracker.model.IPlan;

import org.jetbrains.annotations.NotNull;

public class PlanQueryBuilder {

    @NotNull
    protected final StringBuilder query;

    public PlanQueryBuilder() {
	query = new StringBuilder();
    }

    @NotNull
    protected PlanQueryBuilder select() {
	this.query.append("select\n");
	return this;
    }

    @NotNull
    protected PlanQueryBuilder fromWorkitemByUri() {

	this.query.append("\nfrom WORKITEM where WORKITEM.C_URI");
	return this;
    }

    @NotNull
    protected PlanQueryBuilder fromCydeviaWorkitemByPk() {
	this.query.append("\nfrom CYDEVIA.WORKITEM where WORKITEM.C_PK");
	return this;
    }

    @NotNull
    protected PlanQueryBuilder inGivenPlanAndProject(@NotNull IPlan plan) {
	this.query.append(" in (\n");
	String sqlInner = PlanQueryExpander.createPlansWorkitemsSqlQueryInner(plan.getProjectId(), plan.getId());
	this.query.append(sqlInner);
	this.query.append(")");
	return this;
    }

    @NotNull
    protected PlanQueryBuilder appendBuilder(@NotNull PlanQueryBuilder part) {
	// Copies the other builder's current text, so later appends to part do not reach this query.
	this.query.append(part.toString());
	return this;
    }

    @Override
    public String toString() {
	return this.query.toString();
    }
}
