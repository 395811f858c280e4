/*
 * Collects JavaScript argument values in call order and renders them as a comma-separated list.
 * Each add method first checks that the parent builder is not finished, then stores a value made
 * by the JavaScript factory; null strings and numbers become the null literal. append writes each
 * value's string form, escaped for an attribute unless that was turned off, with ", " between
 * values.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.JsMethodArgumentsBuilder;
import com.cydevia.alm.ui.server.chartbuilders.highcharts.impl.serialization.JavaScriptFactoryServerImpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsMethodArgumentsBuilderImpl implements JsMethodArgumentsBuilder, HtmlPartBuilder {

    @Nullable
    private final HtmlPartBuilderParent parent;
    @NotNull
    private final HtmlBuilderTarget target;

    /**
     * Every builder instance makes its own factory, which produces the stored values.
     */
    private final JavaScriptFactory factory = new JavaScriptFactoryServerImpl();
    /**
     * Values are kept in the order the add methods were called, which is the rendered order.
     */
    private List<JavaScriptAttributeValue> args = new LinkedList<JavaScriptAttributeValue>();
    /**
     * On by default; it applies to every argument at render time, not when values are added.
     */
    private boolean escapeForAttribute = true;

    public JsMethodArgumentsBuilderImpl( //
            @Nullable HtmlPartBuilderParent parent, //
            @NotNull HtmlBuilderTarget target) {
        this.parent = parent;
        this.target = target;
    }

    @Override
    @NotNull
    public JsMethodArgumentsBuilder escapeForAttribute(boolean escapeForAttribute) {
        this.escapeForAttribute = escapeForAttribute;
        return this;
    }

    @Override
    @NotNull
    public JsMethodArgumentsBuilder string(@Nullable String value) {
        this.checkParent();
        // A null string becomes the null literal, not an empty string.
        this.args.add(value == null ? this.factory.nullLiteral() : this.factory.string(value));
        return this;
    }

    @Override
    @NotNull
    public JsMethodArgumentsBuilder number(@Nullable Number value) {
        this.checkParent();
        this.args.add(value == null ? this.factory.nullLiteral() : this.factory.number(value));
        return this;
    }

    @Override
    @NotNull
    public JsMethodArgumentsBuilder bool(boolean value) {
        this.checkParent();
        this.args.add(this.factory.bool(value));
        return this;
    }

    @Override
    @NotNull
    public JsMethodArgumentsBuilder js(@Nullable String rawJsString) {
        this.checkParent();
        // The raw text is handed to the factory as a JavaScript value with no null mapping here.
        this.args.add(this.factory.js(rawJsString));
        return this;
    }

    @Override
    @NotNull
    public JsMethodArgumentsBuilder nullValue() {
        this.checkParent();
        this.args.add(this.factory.nullLiteral());
        return this;
    }

    @Override
    public void append(@NotNull FormattedStringBuilder result) {
        // With no arguments nothing is written, so a call renders as "name()" around it.
        if (this.args.isEmpty()) {
            return;
        }
        Iterator<JavaScriptAttributeValue> it = this.args.iterator();
        while (it.hasNext()) {
            // Each value is rendered with String.valueOf; for two arguments the output is first,
            // ", ", second, with no trailing separator.
            String arg = String.valueOf(it.next());
            String processedArg = this.escapeForAttribute ? this.target.escapeForAttribute(arg) : arg;
            result.append(processedArg);
            if (it.hasNext()) {
                result.append(", ");
            }
        }
    }

    /**
     * With no parent there is no finished state to check.
     */
    private void checkParent() {
        if (this.parent != null) {
            this.parent.checkFinished();
        }
    }

}
