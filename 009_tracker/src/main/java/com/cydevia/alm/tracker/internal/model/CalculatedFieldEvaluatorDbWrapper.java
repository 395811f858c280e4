/*
 * Produces SQL text fragments for aggregating calculated field values, and chooses each fragment
 * by the evaluator type in the wrapped config. They combine as begin(), then values each wrapped
 * by coalesce() and separated by connection(), then end(). For fields a and b, sum gives
 * "coalesce(a,0)\n+coalesce(b,0)" and max gives "GREATEST(a\n,b)". Sum, product, max, min and
 * average are handled. For any other evaluator, every method except explicitCastForProduct and end
 * throws IllegalStateException.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.persistence.calcfields.eval.AverageEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.IEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MaxEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MinEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.MultiplyEvaluator;
import com.cydevia.platform.persistence.calcfields.eval.SumEvaluator;

import org.jetbrains.annotations.NotNull;

public class CalculatedFieldEvaluatorDbWrapper {

    @NotNull
    private final CalculatedFieldsConfig.CalculatedFieldConfig config;

    public CalculatedFieldEvaluatorDbWrapper(@NotNull CalculatedFieldsConfig.CalculatedFieldConfig config) {
        this.config = config;
    }

    /**
     * Name of the SQL aggregate applied across rows. Product maps to a qualified function name,
     * because SQL has no built-in product aggregate.
     */
    @NotNull
    public String getAggregateParameter() {
        IEvaluator agg = config.getEvaluator();
        if (agg instanceof SumEvaluator) {
            return "SUM";
        } else if (agg instanceof MultiplyEvaluator) {
            return "CYDEVIA.PRODUCT";
        } else if (agg instanceof MaxEvaluator) {
            return "MAX";
        } else if (agg instanceof MinEvaluator) {
            return "MIN";
        } else if (agg instanceof AverageEvaluator) {
            return "AVG";
        } else {
            throw new IllegalStateException("No other calculated field relationships!");
        }
    }

    /**
     * Returns "::numeric" only for product, as a cast suffix to append to an expression. Every
     * other evaluator gets an empty string.
     */
    @NotNull
    public String explicitCastForProduct() {
        IEvaluator agg = config.getEvaluator();
        if (agg instanceof MultiplyEvaluator) {
            return "::numeric";
        } else {
            return "";
        }
    }

    /**
     * The trailing default is the identity of the aggregate: 0 for sum, 1 for product.
     * Max, min and average get no default, so missing values stay null and are left out.
     */
    @NotNull
    public String coalesceAllCfValues() {
        IEvaluator agg = config.getEvaluator();
        if (agg instanceof MaxEvaluator || agg instanceof MinEvaluator || agg instanceof AverageEvaluator) {
            return "coalesce(c_long_value, c_float_value, c_currency_value,c_durationtime_value)";
        } else if (agg instanceof SumEvaluator) {
            return "coalesce(c_long_value, c_float_value, c_currency_value,c_durationtime_value,0)";
        } else if (agg instanceof MultiplyEvaluator) {
            return "coalesce(c_long_value, c_float_value, c_currency_value,c_durationtime_value,1)";
        } else {
            throw new IllegalStateException("No other calculated field relationships!");
        }
    }

    /**
     * Wraps one value so that a null contributes the identity: 0 for sum and average, 1 for
     * product, e.g. "x" becomes "coalesce(x,1)". Max and min return the value unchanged, so a null
     * stays null inside GREATEST or LEAST. Here average gets a 0 default, unlike in
     * coalesceAllCfValues.
     */
    @NotNull
    public String coalesce(@NotNull String value) {
        IEvaluator agg = config.getEvaluator();
        if (agg instanceof MaxEvaluator || agg instanceof MinEvaluator) {
            return value;
        } else if (agg instanceof SumEvaluator || agg instanceof AverageEvaluator) {
            return "coalesce(" + value + ",0)";
        } else if (agg instanceof MultiplyEvaluator) {
            return "coalesce(" + value + ",1)";
        } else {
            throw new IllegalStateException("No other calculated field relationships!");
        }
    }

    /**
     * Separator placed between values. Sum, average and product get an arithmetic operator. Max
     * and min get a comma, because their values become arguments of a single GREATEST or LEAST
     * call. Each separator starts with a newline.
     */
    @NotNull
    public String connection() {
        IEvaluator agg = config.getEvaluator();
        if (agg instanceof SumEvaluator) {
            return "\n+";
        } else if (agg instanceof MultiplyEvaluator) {
            return "\n*";
        } else if (agg instanceof MaxEvaluator) {
            return "\n,";
        } else if (agg instanceof MinEvaluator) {
            return "\n,";
        } else if (agg instanceof AverageEvaluator) {
            return "\n+";
        } else {
            throw new IllegalStateException("No other calculated field relationships!");
        }
    }

    /**
     * Opens the function call for max and min. end() closes it with ")", so both must be emitted
     * together or the parentheses do not balance.
     */
    @NotNull
    public String begin() {
        IEvaluator agg = config.getEvaluator();
        if (agg instanceof SumEvaluator) {
            return "";
        } else if (agg instanceof MultiplyEvaluator) {
            return "";
        } else if (agg instanceof MaxEvaluator) {
            return "GREATEST(";
        } else if (agg instanceof MinEvaluator) {
            return "LEAST(";
        } else if (agg instanceof AverageEvaluator) {
            return "";
        } else {
            throw new IllegalStateException("No other calculated field relationships!");
        }
    }

    @NotNull
    public String end() {
        IEvaluator agg = config.getEvaluator();
        if (agg instanceof MaxEvaluator || agg instanceof MinEvaluator) {
            return ")";
        } else {
            return "";
        }
    }
}
