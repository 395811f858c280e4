/*
 * Reads a project's test coverage and test result counts from one aggregate fact base and turns
 * them into percentage strings. Each nested class loads the fact base by artifact id and finds its
 * own value element. It parses that element's string properties into integer counts and a dashed
 * date tag, then renders a percentage through PercentageFormatter. When no usable data is found,
 * it falls back to a localized not-available text. The aggregate methods sum several parsed
 * results into one and keep the date tag that sorts latest.
 */
package com.cydevia.alm.qcentre.internal.projectscore;

import com.cydevia.alm.qcentre.factbase.renderers.PercentageFormatter;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.IFactBaseRepository;

import java.io.IOException;
import java.text.Collator;

public class TestDataAssembler {

	/**
	 * Fact base path used by both nested classes; the artifact id picks which project's aggregate
	 * is checked and loaded.
	 */
	private static final String SOURCE_CHECK_AGGREGATE = "processaudit/project-level/source-check-aggregate";

	private static final String OVERALL_TEST_COVERAGE = "overall-test-coverage";

	private static final String OVERALL_TEST_RESULTS = "overall-test-results";

	/**
	 * Responsible for rendering the results of Test Coverage
	 */
	public static class TestCoverage {

		public int numberOfValidLines = 0;

		public int numberOfCoveredLines = 0;

		public String dateTag = null;

		/**
		 * Adds the line counts into this instance and keeps whichever date tag sorts later under
		 * the default-locale Collator. An instance whose tag is still null always takes the
		 * other's tag.
		 */
		public void aggregate(TestCoverage coverage) {
			this.numberOfValidLines += coverage.numberOfValidLines;
			this.numberOfCoveredLines += coverage.numberOfCoveredLines;
			if ((this.dateTag == null) || (Collator.getInstance().compare(this.dateTag, coverage.dateTag) < 0)) {
				this.dateTag = coverage.dateTag;
			}
		}

		/**
		 * The multiplication by 100 is done in int before the cast, and the division is then done
		 * in double. So 150 covered of 200 valid gives 15000 / 200 = 75.0. With zero valid lines
		 * it returns NaN instead of dividing by zero.
		 */
		public double getCoverage() {
			if (this.numberOfValidLines != 0) {
				return (double) (100 * this.numberOfCoveredLines) / this.numberOfValidLines;
			}
			return Double.NaN;
		}

		/**
		 * Returns null when the aggregate fact base is absent or fails to load. A missing coverage
		 * element reaches parse(null) and also yields null.
		 */
		public static TestCoverage parse(String artifactId, IFactBaseRepository factBaseRepository) {
			IFactBase factBase = getTestsFB(artifactId, factBaseRepository);
			if (factBase == null)
				return null;
			return parse((IValueFactElement) factBase.findElement(OVERALL_TEST_COVERAGE));
		}

		/**
		 * The exists check lets an absent fact base return null without an exception. A load
		 * IOException is logged and likewise turned into null.
		 */
		public static IFactBase getTestsFB(String artifactId, IFactBaseRepository factBaseRepository) {
			if (!factBaseRepository.exists(SOURCE_CHECK_AGGREGATE, artifactId, null, false)) {
				return null;
			}
			IFactBase factBase = null;
			try {
				factBase = factBaseRepository.loadFactBase(SOURCE_CHECK_AGGREGATE, artifactId, null, false);
			} catch (IOException e) {
				Logger.getLogger(TestCoverage.class).error(e.getLocalizedMessage(), e);
				return null;
			}
			return factBase;
		}

		/**
		 * Properties are read as strings with "0" as the fallback, so an absent count becomes
		 * zero. A non-numeric value makes Integer.valueOf throw NumberFormatException.
		 */
		public static TestCoverage parse(IValueFactElement tr) {
			if (tr != null) {
				TestCoverage coverage = new TestCoverage();
				coverage.numberOfValidLines = Integer
						.valueOf((String) tr.getPropertyValue("number-of-valid-lines", "0"));
				coverage.numberOfCoveredLines = Integer
						.valueOf((String) tr.getPropertyValue("number-of-covered-lines", "0"));

				String tag = tr.getFactBase().getTag();
				// A tag without dashes is treated as packed digits and split four-two-two, so
				// 12345678 becomes 1234-56-78. A dashless tag shorter than eight characters makes
				// substring throw.
				if (tag.indexOf("-") == -1) {
					tag = tag.substring(0, 4) + "-" + tag.substring(4, 6) + "-" + tag.substring(6, 8);
				}
				coverage.dateTag = tag;
				return coverage;
			}
			return null;
		}

		/**
		 * The link to the project's testing page is built only when navigable is true; otherwise
		 * the formatter receives a null URL.
		 */
		public static String render(String projectId, boolean navigable) {
			String url = null;
			if (navigable) {
				url = new StringBuilder().append("/cydevia/#/project/")
						.append(projectId)
						.append("/quality/testing")
					.toString();
			}

			PercentageFormatter distributionFormatter = new PercentageFormatter();

			// Any RuntimeException from loading or parsing, such as a NumberFormatException, is
			// swallowed, so the caller gets the not-available text instead.
			try {
				TestCoverage testRatio = parse(projectId, FactBaseRepository.getFactBaseRepository());
				// Requiring a positive line count keeps the NaN from getCoverage out of the
				// rendered output.
				if ((testRatio != null) && (testRatio.numberOfValidLines > 0)) {
					return distributionFormatter.render(testRatio.getCoverage(), url, url);
				}
			} catch (RuntimeException e) {
			}
			return Localization.getString("definition.notAvailable");
		}
	}

	/**
	 * Responsible for rendering the results of Test Ratio
	 */
	public static class TestRatio {

		public int testsCount = 0;

		public int errorsCount = 0;

		public int failuresCount = 0;

		public String dateTag = null;

		public void aggregate(TestRatio coverage) {
			this.testsCount += coverage.testsCount;
			this.errorsCount += coverage.errorsCount;
			this.failuresCount += coverage.failuresCount;
			if ((this.dateTag == null) || (Collator.getInstance().compare(this.dateTag, coverage.dateTag) < 0)) {
				this.dateTag = coverage.dateTag;
			}
		}

		/**
		 * Gives the percentage of tests that neither errored nor failed. For example, 40 tests
		 * with 2 errors and 3 failures give 100 - 500 / 40 = 87.5. Zero tests returns NaN.
		 */
		public double getSuccessRatio() {
			if (this.testsCount != 0) {
				return 100.0 - (double) (100 * (this.errorsCount + this.failuresCount)) / this.testsCount;
			}
			return Double.NaN;
		}

		public static TestRatio parse(String artifactId, IFactBaseRepository factBaseRepository) {
			IFactBase factBase = getTestsFB(artifactId, factBaseRepository);
			if (factBase == null)
				return null;
			return parse((IValueFactElement) factBase.findElement(OVERALL_TEST_RESULTS));

		}

		public static IFactBase getTestsFB(String artifactId, IFactBaseRepository factBaseRepository) {
			if (!factBaseRepository.exists(SOURCE_CHECK_AGGREGATE, artifactId, null, false)) {
				return null;
			}
			IFactBase factBase = null;
			try {
				factBase = factBaseRepository.loadFactBase(SOURCE_CHECK_AGGREGATE, artifactId, null, false);
			} catch (IOException e) {
				Logger.getLogger(TestCoverage.class).error(e.getLocalizedMessage(), e);
				return null;
			}
			return factBase;
		}

		public static TestRatio parse(IValueFactElement tr) {
			if (tr != null) {
				TestRatio ratio = new TestRatio();
				ratio.testsCount = Integer.valueOf((String) tr.getPropertyValue("testsCount", "0"));
				ratio.errorsCount = Integer.valueOf((String) tr.getPropertyValue("errorsCount", "0"));
				ratio.failuresCount = Integer.valueOf((String) tr.getPropertyValue("failuresCount", "0"));

				String tag = tr.getFactBase().getTag();
				if (tag.indexOf("-") == -1) {
					tag = tag.substring(0, 4) + "-" + tag.substring(4, 6) + "-" + tag.substring(6, 8);
				}
				ratio.dateTag = tag;
				return ratio;
			}
			return null;
		}

		public static String render(String projectId, boolean navigable) {
			String url = null;
			if (navigable) {
				url = new StringBuilder().append("/cydevia/#/project/")
						.append(projectId)
						.append("/quality/testing")
					.toString();
			}

			PercentageFormatter distributionFormatter = new PercentageFormatter();

			try {
				TestRatio testRatio = parse(projectId, FactBaseRepository.getFactBaseRepository());
				// Same positive-count guard as coverage rendering, so NaN never reaches the
				// formatter.
				if ((testRatio != null) && (testRatio.testsCount > 0)) {
					return distributionFormatter.render(testRatio.getSuccessRatio(), url, url);
				}
			} catch (RuntimeException e) {
			}
			return Localization.getString("definition.notAvailable");
		}
	}
}
