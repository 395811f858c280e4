/*
 * Reads PDF export options from servlet request parameters. Paper size, orientation and three
 * true/false flags come from five fixed parameter names, and getUnknownProperties returns every
 * other parameter.
 */
package com.cydevia.alm.tracker.web.internal.server.pdfexport;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides access to the values for the pdf export that are passed
 * as request parameters.
 */
public class PdfProperties implements IPdfProperties {

    private static final String PAPER_SIZE = "paperSize";
    private static final String ORIENTATION = "orientation";
    private static final String ADJUST_WIDTH = "adjustWidth";
    private static final String GENERATE_BOOKMARKS = "generateBookmarks";
    private static final String INCLUDE_HEADER_FOOTER = "includeHeaderFooter";

    /**
     * Shared by all instances; each constructor adds the same five names, which leaves the set
     * unchanged after the first call.
     */
    private static Set<String> knownParameters = new HashSet<String>();

    private final HttpServletRequest request;

    public PdfProperties(@NotNull HttpServletRequest request) {
        {
            knownParameters.addAll(Arrays.asList(PAPER_SIZE, ORIENTATION, ADJUST_WIDTH, GENERATE_BOOKMARKS, INCLUDE_HEADER_FOOTER));
        }
        this.request = request;

    }

    @NotNull
    public StrictMap<String, String> getUnknownProperties() {
        StrictMap<String, String> result = new StrictMapImpl<String, String>();
        // Keeps only the first value of each unknown parameter, so a=1&a=2 gives a=1; a parameter
        // with a null or empty value array is skipped.
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            if (!knownParameters.contains(entry.getKey()) && entry.getValue() != null) {
                String[] value = entry.getValue();
                if (value.length != 0) {
                    result.put(entry.getKey(), value[0]);
                }
            }
        }
        return result;
    }

    @Override
    @Nullable
    public String paperSize() {
        // Null when the request has no such parameter.
        return request.getParameter(PAPER_SIZE);
    }

    @Override
    @NotNull
    public Orientation orientation() {
        // Orientation.create receives null when the parameter is absent.
        return Orientation.create(request.getParameter(ORIENTATION));
    }

    @Override
    public boolean adjustWidth() {
        // Boolean.parseBoolean returns true only for "true" in any letter case; an absent
        // parameter or any other value gives false. The same holds for the two flags below.
        return Boolean.parseBoolean(request.getParameter(ADJUST_WIDTH));
    }

    @Override
    public boolean generateBookmarks() {
        return Boolean.parseBoolean(request.getParameter(GENERATE_BOOKMARKS));
    }

    @Override
    public boolean includeHeaderFooter() {
        return Boolean.parseBoolean(request.getParameter(INCLUDE_HEADER_FOOTER));
    }
}
