/*
 * Pairs a configuration value with the location where it was defined, and ranks two such pairs by
 * the depth of their locations.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.subterra.base.location.ILocation;

public class LocationConfig {
			
	private final Object data;
	private final ILocation configLocation;
	
	protected LocationConfig(Object data, ILocation configLocation){
		super();		
		this.data = data;
		this.configLocation = configLocation;
	}
	
	public ILocation getConfigLocation(){
		return configLocation;
	}
	
	public Object getData(){
		return data;
	}
	
	/**
	 * A config with no location is never more specific. A located config beats an unlocated one
	 * only when its location has at least one component. Equal depth also counts as more specific,
	 * so a.isMoreSpecificThan(b) and b.isMoreSpecificThan(a) can both be true.
	 */
	public boolean isMoreSpecificThan(LocationConfig other) {
		if (other.getConfigLocation() == null &&  this.configLocation != null && this.configLocation.getComponentCount() > 0){
			return true;
		}
		if (other.getConfigLocation() != null && this.configLocation != null && this.configLocation.getComponentCount() >= other.getConfigLocation().getComponentCount()){			
			return true;
		}
		return false;
	}
}
