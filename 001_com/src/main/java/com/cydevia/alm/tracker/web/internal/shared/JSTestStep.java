/*
 * Serializable test step whose label and value arrays run in parallel and render as table header
 * cells and a data row, each led by a "#" or step-number column. The actual result is kept twice,
 * once for display and once for editing, with separate setters.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTestStep implements IsSerializable {

    public int id;
    public String[] labels;
    public String[] values;
    public List<String> widths;
    @Nullable
    private String actualResult;
    public JSEnumOption status;
    @NotNull
    public List<JSAttachment> attachments = new ArrayList<>();
    public String[] renderedValues;
    @Nullable
    private String actualResultPlain;

    /**
     * Default step: id 0 and empty labels, values and widths.
     */
    public JSTestStep() {
        this(0, Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    public JSTestStep(int id, Collection<String> labels, Collection<String> values, List<String> widths) {
        this.id = id;
        // Collections are copied into arrays, but the widths list is kept by reference; a null
        // collection throws.
        this.labels = labels.toArray(new String[labels.size()]);
        this.values = values.toArray(new String[values.size()]);
        this.widths = widths;
    }

    public void renderFieldHeaders(IHTMLJsBuilder builder) {
        // Headers are skipped when values is null, although the loop runs over labels.
        if (values == null) {
            return;
        }

        builder.appendElementStart("th", null, null, null);
        builder.appendText("#");
        builder.appendElementEnd("th");

        for (String label : labels) {
            builder.appendElementStart("th", null, null, null);
            builder.appendText(label);
            builder.appendElementEnd("th");
        }
    }

    public void renderFieldValues(IHTMLJsBuilder builder) {
        if (values == null) {
            return;
        }

        builder.appendElementStart("td", null, null, null);
        // Converts the int id to text for the first cell.
        builder.appendText(id + "");
        builder.appendElementEnd("td");

        for (String value : values) {
            builder.appendElementStart("td", null, null, null);
            builder.appendText(value);
            builder.appendElementEnd("td");
        }
    }

    @Nullable
    public String getActualResult() {
        return actualResult;
    }

    public void setActualResult(@Nullable String actualResult) {
        this.actualResult = actualResult;
    }

    /**
     * Stored apart from actualResult; setting one never changes the other.
     */
    public void setActualResultForEdit(@Nullable final String actualResult) {
        this.actualResultPlain = actualResult;
    }

    @Nullable
    public String getActualResultForEdit() {
        return actualResultPlain;
    }
}
