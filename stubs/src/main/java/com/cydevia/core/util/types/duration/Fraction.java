// Stand-in for the host's fraction (numerator / denominator), the coefficient of a duration unit.
package com.cydevia.core.util.types.duration;

import java.io.Serializable;

public class Fraction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long numerator;
    private final long denominator;

    public Fraction(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public double doubleValue() {
        return (double) numerator / denominator;
    }
}
