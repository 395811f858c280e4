package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.Properties;

/**
 * General priority option.
 * The option will be used by navigators when there are no configured special
 * option for particular priority for list.
 */
public class PriorityOpt implements IPriorityOpt {
	/**
	 * Instances come only from the static factories.
	 */
	private PriorityOpt() {
	}

	private boolean phantom;
	private String enumId;
	private String name;
	private int number;
	private boolean isDefault;
	private Properties props = new Properties();

	private float value;

	/**
	 * Create priority option which aggregates naming and default numbering
	 * information from another option implementation and updates bias value
	 * @param stdOption earlier implementation of priority option standard option
	 * @param value actual bias value
	 * @return created priority option with naming information from stdOption
	 */
	public static IPriorityOpt createUsingStdOption(IPriorityOpt stdOption, float value, String enumId) {
		// With a null stdOption only the value and enumId are set, so the name stays null.
		PriorityOpt opt = new PriorityOpt();
		opt.enumId = enumId;
		if (stdOption != null) {
			opt.name = stdOption.getName();
			opt.number = stdOption.getSequenceNumber();
			opt.props.putAll(stdOption.getProperties());
		}
		opt.value = value;
		return opt;
	}

	/**
	 * Creates standard option instead of stdOption
	 * @param stdOption option to recreate
	 * @return created IPriorityOpt
	 */
	public static IPriorityOpt createStdOption(IEnumOption stdOption) {
		PriorityOpt opt = new PriorityOpt();
		opt.name = stdOption.getName();
		opt.enumId = stdOption.getEnumId();
		opt.number = stdOption.getSequenceNumber();
		opt.isDefault = stdOption.isDefault();

		opt.props.putAll(stdOption.getProperties());
		opt.props.put("standardOptionId", stdOption.getId());

		float value;

		String priority = stdOption.getProperty("minValue");
		if(priority !=null) {
			try {
				value = Float.parseFloat(priority);
			} catch(NumberFormatException e){
				Logger.getLogger(PriorityOpt.class).error("Cannot convert priority value to float: " + priority, e);
				// An unparsable minValue gives priority 0 rather than failing option creation.
				value = 0;
			}
		} else {
			// Integer division before widening to float, so sequence 0 gives 100, 1 gives 50 and 2
			// gives 33, not 33.33.
			value = 100/(stdOption.getSequenceNumber()+1);
		}
		opt.value = value;
		return opt;
	}

	/**
	 * Unspecified priority is the priority option which has modifier 50 points.
	 * We do not guarantee uniqueness of this option among the other priority options.
	 * @param unknownId
	 * @param enumId 
	 * @return unspecified priority
	 */
	public static IPriorityOpt createPhantom(String unknownId, String enumId) {
		PriorityOpt opt = new PriorityOpt();
		opt.enumId = enumId;
		opt.value = 50F;
		opt.phantom = true;
		opt.props.put("standardOptionId", unknownId);
		return opt;
	}

	@Override
	public boolean isPhantom() {
		return phantom;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof IPriorityOpt) {
			IPriorityOpt testOpt = (IPriorityOpt) obj;
			// Equality depends on the float value through getId and on enumId. An option with a
			// null enumId equals nothing but itself.
			if (getId().equals(testOpt.getId()) && enumId != null && enumId.equals(testOpt.getEnumId())) {
				return true;
			}
			return false;
		}
		return super.equals(obj);
	}

	@Override
	public String getEnumId() {
		return enumId;
	}

	@Override
	public String getId() {
        // The id is the textual float, for example 50.0 for a phantom, so options with equal
        // values share an id.
        return String.valueOf(value);
	}

	@Override
	public String getProperty(String key) {
		return props.getProperty(key);
	}

	@Override
	public Properties getProperties() {
		return props;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getSequenceNumber() {
		return number;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when enumId is null.
		return enumId.hashCode() * 11 + getId().hashCode();
	}

	@Override
	public boolean isDefault() {
		return isDefault;
	}

	@Override
	public float getFloat() {
		return value;
	}

	/**
	 * Generally the option should be hidden from end-users.
	 * @return true if option should be hidden from end-users, otherwise false
	 */
	public boolean isHidden() {
		return Boolean.parseBoolean(getProperty("hidden"));
	}
}
