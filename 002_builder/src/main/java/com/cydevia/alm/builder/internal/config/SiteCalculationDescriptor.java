/*
 * Extends the shared calculation descriptor with site report settings: a preconfigured-reports
 * flag, a report id and a report name. merge lets each non-null setting of a more specific
 * descriptor override this one, after the superclass has merged its own values. clone copies these
 * settings into a new descriptor with extra properties. equals and hashCode add the settings to
 * the values the superclass compares.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.ISiteCalculationDescriptor;
import com.cydevia.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

public class SiteCalculationDescriptor extends AbstractCalculationDescriptor implements
		ISiteCalculationDescriptor, Serializable {

	/*
	 * WARNING does not inherit serial id from super class!!!
	 */
	private static final long serialVersionUID = 289639763L;
	/**
	 * Kept as a nullable Boolean so that merge can tell "not set" apart from an explicit false.
	 */
	private Boolean usingPreconfiguredReports;
	private String reportId;
	private String reportName;

	public SiteCalculationDescriptor(String name, List extendedDescriptors,
			String description, List goals, Boolean aggregation, Properties calculationProperties,
			List reportDefs, Boolean usingPreconfiguredReports,
			String reportId, String reportName) {

		super(name, extendedDescriptors, description, goals, aggregation, calculationProperties,
				reportDefs);

		// Checked only after the superclass constructor has already received the same list.
		if (reportDefs == null)
			throw new IllegalArgumentException("defs is null");

		this.usingPreconfiguredReports = usingPreconfiguredReports;
		this.reportId = reportId;
		this.reportName = reportName;
	}

	@Override
	public void merge(AbstractCalculationDescriptor specificObj) {
		SiteCalculationDescriptor specific = (SiteCalculationDescriptor) specificObj;
		super.merge(specificObj);

		// Null values in the specific descriptor keep this descriptor's values: a specific
		// reportId of null leaves the current id in place.
		if (specific.reportId != null) {
			this.reportId = specific.reportId;
		}

		if (specific.reportName != null) {
			this.reportName = specific.reportName;
		}

		if (specific.usingPreconfiguredReports != null) {
			this.usingPreconfiguredReports = specific.usingPreconfiguredReports;
		}
	}

	public AbstractCalculationDescriptor clone(Properties props) {
		if (props == null)
			throw new IllegalArgumentException("props is null");

		Properties clonedProperties = new Properties();
		clonedProperties.putAll(props);

		// Applied after props, so this descriptor's own properties override the ones passed in
		// when keys clash.
		clonedProperties.putAll(getCalculationProperties());

		return new SiteCalculationDescriptor(getName(), getExtendedDescriptors(),
				getDescription(), getGoals(), getAggregation(), clonedProperties,
				getCalculationReportDefinitions(), this.usingPreconfiguredReports, this.reportId,
				this.reportName);
	}

	/**
	 * @return the reportId
	 */
	public String getReportId() {
		return this.reportId;
	}

	/**
	 * @return the reportName
	 */
	public String getReportName() {
		return this.reportName;
	}

	/**
	 * @return the usingPreconfiguredReports, <code>true</code> when not set
	 */
	public boolean isUsingPreconfiguredReports() {
		// Treats an unset flag as true, so null and TRUE give the same answer here.
		return this.usingPreconfiguredReports == null ? true : this.usingPreconfiguredReports
				.booleanValue();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof SiteCalculationDescriptor) {
			SiteCalculationDescriptor asBuildDescriptor = (SiteCalculationDescriptor) obj;
			// Compares the raw Boolean, so a null flag and TRUE are unequal here even though
			// isUsingPreconfiguredReports returns true for both.
			if (super.equals(obj)
					&& ObjectUtils.equalsWithNull(this.usingPreconfiguredReports,
							asBuildDescriptor.usingPreconfiguredReports)
					&& ObjectUtils.equalsWithNull(this.reportId, asBuildDescriptor.reportId)
					&& ObjectUtils.equalsWithNull(this.reportName, asBuildDescriptor.reportName)) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// usingPreconfiguredReports is left out of the hash, which still keeps equal objects at
		// equal hashes; the zero tests only skip XORs that change nothing.
		int result = super.hashCode();
		int hashCode = 0;
		if (this.reportId != null) {
			hashCode = this.reportId.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		if (this.reportName != null) {
			hashCode = this.reportName.hashCode();
			result = (hashCode == 0 ? result : result ^ hashCode);
		}
		return result;
	}
}
