/*
 * Contract that exporters use to read typed parameters with defaults, resolve field names and
 * preview links, convert durations to hours, read a revision's work item values, wrap a list as a
 * tree and obtain a value formatter configured by Options.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IRevision;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IExportHelper {

    int getIntegerParam(IExportConfiguration config, String id, int defaultValue);

    boolean getBooleanParam(IExportConfiguration config, String id, boolean defaultValue);

    IFormatter getFormatter(Options options);

    String getFieldName(String type, String fieldId);

    String getPreviewLink(IPObject pobject);

    String durationToHours(DurationTime duration);

    Map getRevisionWorkItemValues(IRevision revision);

    IPObjectTree asTree(IPObjectList objects);
    
    @Deprecated
    String format(Object value);

    @Deprecated
    String formatFieldValue(String type, String fieldId, Object value);
    
    /**
     * A formatter reads a field value from an object and turns it into text; format must return a
     * non-null string even when the value, object and field ID are all null.
     */
    interface IFormatter {
    	@Nullable
    	Object getValue(@NotNull IPObject object, @NotNull String fieldId);

		@NotNull
    	String format(@Nullable Object value, @Nullable IPObject object, @Nullable String fieldId);
	}
    
	/**
	 * Mutable switches passed to getFormatter: by default, outline numbers, decimal durations and
	 * revision-derived links are on, backlinks and trimming are off, and there is no context
	 * module.
	 */
	class Options {
		public boolean useOutlineNumbers = true;

		public boolean useDecimalDurations = true;

		public boolean includeRevisionDerivedLinks = true;

		public boolean includeWorkItemBacklinks = false;

		public IModule contextModule;

		public boolean trimTooLongReadOnlyContent = false;
	}
}
