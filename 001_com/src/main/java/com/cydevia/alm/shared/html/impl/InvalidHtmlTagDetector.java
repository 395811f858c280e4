/*
 * Supplies a tag detector that matches no tag: every check it implements returns false. As an enum
 * with a single constant it has exactly one instance, created by the language and shared by all
 * callers. It can be passed wherever an HtmlTagDetector is required but nothing should be
 * recognized, so callers get a plain negative answer rather than a null to test.
 */
package com.cydevia.alm.shared.html.impl;

import com.cydevia.alm.shared.html.HtmlTagDetector;

public enum InvalidHtmlTagDetector implements HtmlTagDetector {

    /**
     * The enum constant is the singleton; enum serialization and reflection cannot create a second
     * one.
     */
    INSTANCE;

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean div() {
        return false;
    }

    @Override
    public boolean span() {
        return false;
    }

    @Override
    public boolean h1() {
        return false;
    }

    @Override
    public boolean h2() {
        return false;
    }

    @Override
    public boolean h3() {
        return false;
    }

    @Override
    public boolean h4() {
        return false;
    }

    @Override
    public boolean h5() {
        return false;
    }

    @Override
    public boolean h6() {
        return false;
    }

    /**
     * Answers false like the numbered heading checks around it, so no heading test matches.
     */
    @Override
    public boolean hx() {
        return false;
    }

    @Override
    public boolean p() {
        return false;
    }

    @Override
    public boolean blockquote() {
        return false;
    }

    @Override
    public boolean table() {
        return false;
    }

    @Override
    public boolean caption() {
        return false;
    }

    @Override
    public boolean tr() {
        return false;
    }

    @Override
    public boolean th() {
        return false;
    }

    @Override
    public boolean td() {
        return false;
    }

    @Override
    public boolean br() {
        return false;
    }

    @Override
    public boolean b() {
        return false;
    }

    @Override
    public boolean i() {
        return false;
    }

    @Override
    public boolean u() {
        return false;
    }

    @Override
    public boolean strike() {
        return false;
    }

    @Override
    public boolean strong() {
        return false;
    }

    @Override
    public boolean body() {
        return false;
    }

    @Override
    public boolean head() {
        return false;
    }

    @Override
    public boolean html() {
        return false;
    }

    @Override
    public boolean img() {
        return false;
    }

    @Override
    public boolean hr() {
        return false;
    }

    @Override
    public boolean ol() {
        return false;
    }

    @Override
    public boolean ul() {
        return false;
    }

    /**
     * False, as with ul and ol.
     */
    @Override
    public boolean xl() {
        return false;
    }

    @Override
    public boolean li() {
        return false;
    }

    @Override
    public boolean code() {
        return false;
    }

    @Override
    public boolean pre() {
        return false;
    }

    @Override
    public boolean thead() {
        return false;
    }

    @Override
    public boolean tbody() {
        return false;
    }

    @Override
    public boolean tfoot() {
        return false;
    }

    @Override
    public boolean sub() {
        return false;
    }

    @Override
    public boolean sup() {
        return false;
    }

    @Override
    public boolean style() {
        return false;
    }

    @Override
    public boolean font() {
        return false;
    }

    @Override
    public boolean input() {
        return false;
    }

    /**
     * Any method added to HtmlTagDetector must be implemented here as well, or this enum no longer
     * compiles.
     */
    @Override
    public boolean script() {
        return false;
    }
}
