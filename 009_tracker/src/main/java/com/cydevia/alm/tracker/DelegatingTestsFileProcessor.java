/*
 * Wraps another tests-file processor and forwards each call it implements unchanged to that
 * processor, returning what that processor returns. Subclasses can override single methods while
 * keeping the rest of the behavior. No state is kept besides the wrapped instance.
 */
package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.List;
import java.util.Map;

public class DelegatingTestsFileProcessor implements ITestsFileProcessor {

	/**
	 * Set once in the constructor; each method calls it directly with no null check.
	 */
	private final ITestsFileProcessor delegate;

	public DelegatingTestsFileProcessor(ITestsFileProcessor delegate) {
		this.delegate = delegate;
	}

	@Override
	public void setTestRun(ITestRun testRun) {
		this.delegate.setTestRun(testRun);
	}

	@Override
	public void setProperties(Map<String,String> properties) {
		this.delegate.setProperties(properties);
	}
	
	@Override
	public ResultsSummary process() {
		// The summary is whatever the wrapped processor builds, so any defect limits or templates
		// must have been forwarded to it beforehand.
		return this.delegate.process();
	}

	@Override
	public void addContent(String content) {
		this.delegate.addContent(content);
	}
	
	@Override
	public void addSources(List<ReaderSource> sources) {
		this.delegate.addSources(sources);
	}

	@Override
	public void setMaxCreatedDefects(Integer maxCreatedDefects) {
		this.delegate.setMaxCreatedDefects(maxCreatedDefects);
	}

	@Override
	public void setMaxCreatedDefectsPercent(Integer maxCreatedDefectsPercent) {
		this.delegate.setMaxCreatedDefectsPercent(maxCreatedDefectsPercent);
	}

	@Override
	public void setTestCaseTemplate(IWorkItem workItem) {
		this.delegate.setTestCaseTemplate(workItem);
	}

	@Override
	public void setDefectTemplate(IWorkItem workItem) {
		this.delegate.setDefectTemplate(workItem);
	}
}
