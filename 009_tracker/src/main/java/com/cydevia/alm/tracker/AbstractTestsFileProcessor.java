/*
 * Gathers the input sources for a test-results processor and decides whether a run failed badly
 * enough to need a summary defect. Subclasses are left to do the actual processing. Sources pile
 * up through addContent and addSources, and getSourceNames lists them. Defect limits set through
 * the setters take precedence. When a limit is unset or negative, shouldCreateSummaryDefect copies
 * it from the configuration into the field, so later calls keep that value. The template and
 * property setters ignore their input unless a subclass overrides them.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractTestsFileProcessor implements ITestsFileProcessor {

	protected final TestsConfiguration configuration;
	/**
	 * Sources are kept in the order they were added and are never removed here.
	 */
	protected List<ReaderSource> readerSources = new ArrayList<ITestsFileProcessor.ReaderSource>();
	private Integer maxCreatedDefects;
	private Integer maxCreatedDefectsPercent;

	public AbstractTestsFileProcessor(TestsConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public final void addContent(String content) {
		readerSources.add(new StringReaderSource(content));
	}
	
	@Override
	public final void addSources(List<ReaderSource> sources) {
		readerSources.addAll(sources);
	}
	
	public String getSourceNames() {
		StringBuilder source = new StringBuilder();
		// The comma separator goes only between names, so an empty source list yields an empty
		// string.
		for (ReaderSource readerSource : readerSources) {
			if (source.length() > 0) {
				source.append(", ");
			}
			source.append(readerSource.getName());
		}
		return source.toString();
	}
	
	@Override
	public final void setMaxCreatedDefects(Integer value) {
		this.maxCreatedDefects = value;
	}
	
	@Override
	public final void setMaxCreatedDefectsPercent(Integer value) {
		this.maxCreatedDefectsPercent = value;
	}

	@Override
	public void setTestCaseTemplate(IWorkItem workItem) {
		// Do nothing
	}

	@Override
	public void setDefectTemplate(IWorkItem workItem) {
		// Do nothing
	}
	
	@Override
	public void setProperties(Map<String,String> properties) {
		// Do nothing
	}

	public boolean shouldCreateSummaryDefect(int totalTests, int totalFailures, int totalErrors) {
		// A run with zero or negative tests returns false, which also avoids dividing by zero.
		if (totalTests > 0) {
			int failedCount = totalFailures + totalErrors;
			// Integer division truncates: 3 failures plus 1 error out of 30 tests gives 400 / 30 =
			// 13.
			int failedPercentage = failedCount * 100 / totalTests;
			if (configuration != null) {
				// A null or negative limit counts as unset and is overwritten by the configuration
				// value, which may itself be null.
				if (maxCreatedDefects == null || maxCreatedDefects.intValue() < 0) {
					maxCreatedDefects = configuration.getMaxCreatedDefects();
				}
				if (maxCreatedDefectsPercent == null || maxCreatedDefectsPercent.intValue() < 0) {
					maxCreatedDefectsPercent = configuration.getMaxCreatedDefectsPercent();
				}
			}
			// Exceeding either limit is enough, and the comparison is strict: with a limit of 5, 5
			// failures return false and 6 return true.
			if ((maxCreatedDefects != null && failedCount > maxCreatedDefects.intValue())
					|| (maxCreatedDefectsPercent != null && failedPercentage > maxCreatedDefectsPercent.intValue())) {
				return true;
			}
		}
		return false;
	}
}
