/*
 * Holds a signed rational number as an int numerator and denominator, reduced on construction and
 * kept with a positive denominator. Duration reads the two fields directly. Arithmetic returns new
 * instances rather than changing this one, and toString writes mixed numbers such as "3 1/2" that
 * Duration's default-format parser reads back.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Fraction for Duration representation. <br>
 * Duration can be represented strictly with fraction with numbers only
 */
public class Fraction implements IsSerializable, Serializable {

    private static final long serialVersionUID = 1499734099772444754L;

    /**
     * Package-private so Duration reads it directly, and it carries the sign. A zero numerator
     * keeps the denominator it was given, because the divisor search is empty.
     */
    int numerator;
    
    int denominator;
    
    public Fraction() {
        // needed by serialization
    }
    
    /**
     * Divides both parts by gcd(nom, denom, 60) and moves a negative denominator's sign onto the
     * numerator: (18, 12) becomes 3/2 and (3, -4) becomes -3/4.
     */
    public Fraction(int nom, int denom) {
        int d = gcd(nom, denom, 60);
        
        this.numerator = nom / d;
        this.denominator = denom / d;
        if (this.denominator < 0) {
            this.numerator = -1 * this.numerator;
            this.denominator=-1*this.denominator;
        } 
    }
    
    /**
     * Equal denominators add their numerators. If one denominator divides the other, the side with
     * the smaller denominator is scaled up: 1/2 + 1/4 = 3/4. Otherwise the fractions are
     * cross-multiplied: 1/2 + 1/3 = 5/6. Every result passes through the reducing constructor.
     */
    public Fraction add(Fraction x) {
        if (this.denominator==x.denominator) {
            return new Fraction(
                    this.numerator + x.numerator,this.denominator);
        }
        if (this.denominator > x.denominator) {
            if (this.denominator % x.denominator == 0) {
                int mult= Math.abs(this.denominator/x.denominator);
                return new Fraction(
                        this.numerator + x.numerator * mult,this.denominator);
            }
        } else {
            if (x.denominator%this.denominator == 0) {
                int mult=Math.abs(x.denominator/this.denominator);
                return new Fraction(
                        this.numerator*mult + x.numerator,x.denominator);
            }
        }
        return new Fraction(
                this.numerator * x.denominator + x.numerator * this.denominator,
                this.denominator * x.denominator);
    }
    
    public Fraction negate() {
        return new Fraction(-1 * this.numerator, this.denominator);
    }
    
    public Fraction sub(Fraction x) {
        return this.add(x.negate());
    }
    
    /**
     * Zero counts as positive.
     */
    public int signum() {
        return (numerator >= 0 ? 1 : -1);
    }
    
    /**
     * Truncates toward zero: 7/2 gives 3, -7/2 gives -3, and any proper fraction gives 0.
     */
    public int getWholePart() {
        if (this.denominator == 1) {
            return numerator;            
        }

        if (Math.abs(this.numerator) >= this.denominator) {
            double whole_part = this.numerator / this.denominator;
            int result = (int) (whole_part >= 0 ? Math.floor(whole_part) : Math.ceil(whole_part));
            return result;
        } else {
            return 0;
        }
    }
    
    /**
     * Never negative: for -7/2 it is |-7 - (-3*2)| = 1.
     */
    public int getNumeratorRemainder() {
        return Math.abs(this.numerator - this.getWholePart() * this.denominator);
    }

    /**
     * Prints a mixed number when the whole part is nonzero, so 7/2 gives "3 1/2"; otherwise
     * numerator over denominator, such as "1/2", or "0/1" for zero.
     */
    @Override
    public String toString() {
        int whole_part = this.getWholePart();
        if (whole_part != 0) {
            if (this.denominator == 1) {
                return new StringBuilder().append(numerator).toString();
            }
            int numerator_remainder = this.getNumeratorRemainder();
            if (numerator_remainder ==0) {
                return new StringBuilder().append(whole_part).toString();
            } else {
                return new StringBuilder().append(whole_part).append(" ").append(numerator_remainder).append("/").append(
                        this.denominator).toString();
            }
        } else {
            return new StringBuilder().append(this.numerator).append("/").append(this.denominator).toString();
        }
    }
    
    /**
     * Trial division: returns the largest i from 2 up to min(|a|, |b|, max) that divides both, or
     * 1 if none does. gcd(18, 12, 60) is 6, and a zero argument gives 1.
     */
    public  int gcd(int a, int b, int max) {

        int end = Math.min(Math.abs(a), Math.abs(b));
        end = Math.min(end, max);
        int result = 1;
        
        for (int i = 2; i <= end; i++) {
            if (a % i == 0 && b % i == 0) {
                result = i;
            }
        }
        return result;
    }
    
}
