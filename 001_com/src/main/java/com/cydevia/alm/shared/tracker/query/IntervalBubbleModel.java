/*
 * Range-capable bubble model holding a from value and a to value, each in a display form and a
 * query form.
 */
package com.cydevia.alm.shared.tracker.query;

public interface IntervalBubbleModel {
	public boolean isInterval();
	public String getFromValue();
	public void setFromValue(String value);
	public String getToValue();
	public void setToValue(String value);
	public void setFromQueryValue(String queryValue);
	public void setToQueryValue(String queryValue);
	public String getFromQueryValue();
	public String getToQueryValue();

}
