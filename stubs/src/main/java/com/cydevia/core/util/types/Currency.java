// Stand-in for the host's currency amount value (a decimal number).
package com.cydevia.core.util.types;

import java.io.Serializable;
import java.math.BigDecimal;

public final class Currency implements Serializable, Comparable<Currency> {

    private static final long serialVersionUID = 1L;

    private final BigDecimal value;

    public Currency(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public int compareTo(Currency o) {
        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Currency && value.compareTo(((Currency) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }

    /** The amount a plain decimal text stands for, e.g. "12.50". */
    public static Currency parse(String text) {
        return new Currency(new BigDecimal(text.trim()));
    }
}
