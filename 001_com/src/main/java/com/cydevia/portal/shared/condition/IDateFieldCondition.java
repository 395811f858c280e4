/*
 * Extends interval conditions with a relative 'in last' operator, which pairs a count with one of
 * four time units such as day(s) or month(s).
 */
package com.cydevia.portal.shared.condition;

public interface IDateFieldCondition extends IIntervalFieldCondition {
    public final static String OPERATOR_IN_LAST = "in last";
    public final static String TIME_UNIT_DAYS = "day(s)";
    public final static String TIME_UNIT_WEEKS = "week(s)";
    public final static String TIME_UNIT_MONTHS = "month(s)";
    public final static String TIME_UNIT_YEARS = "year(s)";

    /**
     * Number of time units used by the 'in last' operator.
     */
    public Integer getCount();

    public void setCount(Integer count);

    public String getTimeUnit();

    public void setTimeUnit(String timeUnit);
}
