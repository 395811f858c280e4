/*
 * Records a single JavaScript function call and renders it as the name, "(", the arguments, ");".
 * call() fixes the name and creates the arguments builder, which shares this builder's parent and
 * target; append writes nothing until call() has been made.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;
import com.cydevia.alm.shared.api.utils.html.JsMethodArgumentsBuilder;
import com.cydevia.alm.shared.api.utils.html.JsMethodInvocationBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsMethodInvocationBuilderImpl implements JsMethodInvocationBuilder, HtmlPartBuilder {

    @Nullable
    private final HtmlPartBuilderParent parent;
    @NotNull
    private final HtmlBuilderTarget target;

    private String methodName;
    private JsMethodArgumentsBuilderImpl methodArgumentsBuilder;

    public JsMethodInvocationBuilderImpl( //
            @Nullable HtmlPartBuilderParent parent, //
            @NotNull HtmlBuilderTarget target) {
        this.parent = parent;
        this.target = target;
    }

    @Override
    @NotNull
    public JsMethodArgumentsBuilder call(@NotNull String name) {
        // Like the argument builder, a null parent skips the finished check.
        if (this.parent != null) {
            this.parent.checkFinished();
        }
        // Only one call per builder; a second call throws even with the same name.
        if (this.methodName != null) {
            throw new IllegalStateException("Javascript method " + this.methodName + " was already invoked.");
        }

        // The name is trimmed before the check, so "  " is rejected as empty and " show " is
        // stored as "show".
        name = name.trim();
        this.checkMethodName(name);

        this.methodName = name;
        this.methodArgumentsBuilder = new JsMethodArgumentsBuilderImpl(this.parent, this.target);
        return this.methodArgumentsBuilder;
    }

    private void checkMethodName(@NotNull String methodName) {
        if (methodName.isEmpty()) {
            throw new IllegalArgumentException("Javascript method name is empty");
        }
    }

    @Override
    public void append(@NotNull FormattedStringBuilder result) {
        if (this.methodName == null || this.methodName.isEmpty()) {
            return;
        }
        // For call("show") with no arguments the output is "show();".
        result.append(this.methodName) //
                .append("(");

        this.methodArgumentsBuilder.append(result);

        result.append(");");
    }

}
