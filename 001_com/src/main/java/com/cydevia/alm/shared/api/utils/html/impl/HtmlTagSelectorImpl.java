/*
 * Maps each named tag method to one call of the subclass hook handle with the lowercase tag name
 * as a literal, so a subclass decides what a selected tag produces, for example a tag builder.
 * byName passes any name through unchanged.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;

import org.jetbrains.annotations.NotNull;

public abstract class HtmlTagSelectorImpl<T> implements HtmlTagSelector<T> {

    /**
     * Receives the literal name from each selector method, or the caller's string from byName, and
     * returns the subclass result.
     */
    @NotNull
    protected abstract T handle(@NotNull String tagName);

    @Override
    @NotNull
    public final T a() {
        return this.handle("a");
    }

    @Override
    @NotNull
    public final T div() {
        return this.handle("div");
    }

    @Override
    @NotNull
    public final T span() {
        return this.handle("span");
    }

    @Override
    @NotNull
    public final T h1() {
        return this.handle("h1");
    }

    @Override
    @NotNull
    public final T h2() {
        return this.handle("h2");
    }

    @Override
    @NotNull
    public final T h3() {
        return this.handle("h3");
    }

    @Override
    @NotNull
    public final T h4() {
        return this.handle("h4");
    }

    @Override
    @NotNull
    public final T h5() {
        return this.handle("h5");
    }

    @Override
    @NotNull
    public final T h6() {
        return this.handle("h6");
    }

    @Override
    @NotNull
    public final T hr() {
        return this.handle("hr");
    }

    @Override
    @NotNull
    public final T p() {
        return this.handle("p");
    }

    /**
     * Unlike most selectors here, pre, tbody, ul, ol, li, caption, script and style are not final,
     * so a subclass may override them and bypass handle.
     */
    @Override
    @NotNull
    public T pre() {
        return this.handle("pre");
    }

    @Override
    @NotNull
    public final T table() {
        return this.handle("table");
    }

    @Override
    @NotNull
    public T tbody() {
        return this.handle("tbody");
    }

    @Override
    @NotNull
    public final T th() {
        return this.handle("th");
    }

    @Override
    @NotNull
    public final T tr() {
        return this.handle("tr");
    }

    @Override
    @NotNull
    public final T td() {
        return this.handle("td");
    }

    @Override
    @NotNull
    public final T img() {
        return this.handle("img");
    }

    @Override
    @NotNull
    public final T i() {
        return this.handle("i");
    }

    @Override
    @NotNull
    public final T b() {
        return this.handle("b");
    }

    @Override
    @NotNull
    public final T br() {
        return this.handle("br");
    }

    @Override
    @NotNull
    public final T sub() {
        return this.handle("sub");
    }

    @Override
    @NotNull
    public final T sup() {
        return this.handle("sup");
    }

    @Override
    @NotNull
    public T ul() {
        return this.handle("ul");
    }

    @Override
    @NotNull
    public T ol() {
        return this.handle("ol");
    }

    @Override
    @NotNull
    public T li() {
        return this.handle("li");
    }

    @Override
    @NotNull
    public T caption() {
        return this.handle("caption");
    }

    @Override
    @NotNull
    public T script() {
        return this.handle("script");
    }

    @Override
    @NotNull
    public T style() {
        return this.handle("style");
    }

    /**
     * No check or case change happens here; an empty or mixed-case name reaches handle as given.
     */
    @Override
    @NotNull
    public T byName(@NotNull String name) {
        return this.handle(name);
    }

}
