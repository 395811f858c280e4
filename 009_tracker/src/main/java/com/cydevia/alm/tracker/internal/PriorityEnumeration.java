/*
 * Maps priority option IDs, which may be numbers such as "2.5", onto configured standard options.
 * String IDs and floats from the wrapOption overloads all go through wrapOptionInternal, which
 * checks them against every option or against those available for a control value or object. A
 * numeric ID becomes an option built on the closest standard option at or below it. Other IDs are
 * matched on the "standardOptionId" property or become phantom options. Floats are first turned
 * into strings by a per-thread US-locale formatter, so they always take the numeric path.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.PriorityOpt;
import com.cydevia.alm.tracker.model.IPriorityEnumeration;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PriorityEnumeration extends RepoBasedEnumeration implements IPriorityEnumeration {

	public PriorityEnumeration(IRepositoryConfigService rcs, String cfgFilePath,
			String id, IContextId contextId) {
		super(rcs, cfgFilePath, id, contextId);
	}

	protected IEnumOption createTypedWrapper(IEnumOption option) {
		return PriorityOpt.createStdOption(option);
	}

	private IEnumOption wrapOptionInternal(String optionId,
			List<IPriorityOpt> options) {
		assert optionId != null;

		try {
			// Parsing decides the branch: "2.5" is numeric, while "high" falls into the catch and
			// is looked up by its standard ID.
			float value = Float.parseFloat(optionId);
			IPriorityOpt stdOption = this.getClosestStandardOptInternal(value,
					options);
			return PriorityOpt.createUsingStdOption(stdOption, value,
					this.enumerationId);
		} catch (NumberFormatException e) {
			IPriorityOpt stdOption2 = this.getOptionByStdId(optionId, options);
			if (stdOption2 == null) {
				return PriorityOpt.createPhantom(optionId, this.enumerationId);
			} else {
				return stdOption2;
			}
		}
	}

	public IEnumOption wrapOption(String optionId) {
		return this.wrapOptionInternal(optionId, this.getAllOptions());
	}

	public IEnumOption wrapOption(String optionId, Object controlValue) {
		return this.wrapOptionInternal(optionId, this.getAvailableOptions(controlValue));
	}

	public IEnumOption wrapOption(String optionId, IPObject pobject) {
		return this.wrapOptionInternal(optionId, this.getAvailableOptions(this.getControlValue(pobject)));
	}

	protected Comparator getComparator() {
		return new Comparator() {

			public int compare(Object o1, Object o2) {
				IPriorityOpt opt01 = (IPriorityOpt) o1;
				IPriorityOpt opt02 = (IPriorityOpt) o2;
				// Sorts by float value, highest first: for 3 and 1 it returns round(1 - 3) = -2.
				// Values less than 0.5 apart round to 0 and compare equal, for example 1.2 and
				// 1.0.
				return Math.round(opt02.getFloat() - opt01.getFloat());
			}
		};
	}

	/**
	 * Returns the option with the largest value not above the given value. If every option is
	 * above it, the one with the smallest value is returned, and an empty list gives null. For
	 * options 1, 2 and 3, value 2.5 gives 2 and value 0.5 gives 1. On equal values the later
	 * option in the list wins, because both tests use >=.
	 */
	private IPriorityOpt getClosestStandardOptInternal(float value,
			List<IPriorityOpt> options) {
		IPriorityOpt closedStdOpt = null;
		float min = Float.MAX_VALUE;
		float minStd = Float.MAX_VALUE;
		Iterator iterator = options.iterator();

		while (iterator.hasNext()) {
			Object element = iterator.next();
			IPriorityOpt stdOpt = (IPriorityOpt) element;
			float stdMin = stdOpt.getFloat();
			// This fallback tracking runs only until some option at or below the value has been
			// found, since min then drops below Float.MAX_VALUE.
			if (min == Float.MAX_VALUE && minStd >= stdMin) {
				minStd = stdMin;
				closedStdOpt = stdOpt;
			}

			float diff = value - stdMin;
			if (diff >= 0.0F && min >= diff) {
				min = diff;
				closedStdOpt = stdOpt;
			}
		}

		return closedStdOpt;
	}

	public IPriorityOpt getClosestStandardOpt(float value) {
		return this.getClosestStandardOptInternal(value, this.getAllOptions());
	}

	public IPriorityOpt getClosestStandardOpt(float value, Object controlValue) {
		return this.getClosestStandardOptInternal(value, this.getAvailableOptions(controlValue));
	}

	public IPriorityOpt getClosestStandardOpt(float value, IPObject pobject) {
		return this.getClosestStandardOpt(value, (Object) this.getControlValue(pobject));
	}

	private IPriorityOpt getOptionByStdId(String stdOptionId,
			List<IPriorityOpt> options) {
		Iterator iterator = options.iterator();
		IPriorityOpt stdOpt;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			Object element = iterator.next();
			stdOpt = (IPriorityOpt) element;
		} while (!stdOptionId.equals(stdOpt
				.getProperty("standardOptionId")));

		return stdOpt;
	}

	/**
	 * DecimalFormat is not thread-safe, so each thread gets its own instance.
	 */
	private ThreadLocal formatter = new ThreadLocal() {

		protected Object initialValue() {
			// US symbols keep "." as the decimal separator so Float.parseFloat can read the string
			// back. The "0.###" pattern gives "3" for 3.0 and "2.5" for 2.5, with at most three
			// decimals.
			return new DecimalFormat("0.###", new DecimalFormatSymbols(
					Locale.US));
		}
	};

	private String convertPriorityFloatToString(float value) {
		DecimalFormat df = (DecimalFormat) PriorityEnumeration.this.formatter
				.get();
		return df.format((double) value);
	}

	public IPriorityOpt wrapOption(float value) {
		return (IPriorityOpt) this.wrapOption(this.convertPriorityFloatToString(value));
	}

	public IPriorityOpt wrapOption(float value, Object controlValue) {
		return (IPriorityOpt) this.wrapOption(this.convertPriorityFloatToString(value),
				controlValue);
	}

	public IPriorityOpt wrapOption(float value, IPObject pobject) {
		return (IPriorityOpt) this.wrapOption(this.convertPriorityFloatToString(value),
				pobject);
	}

	public String getControlKey() {
		return "type";
	}
}
