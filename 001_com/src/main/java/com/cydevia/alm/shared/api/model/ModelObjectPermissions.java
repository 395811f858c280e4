/*
 * Adds a delete flag to read and modify; ALLOWED answers true for all three.
 */
package com.cydevia.alm.shared.api.model;

public interface ModelObjectPermissions extends ModelPermissions {
	boolean delete();
	
	public static final ModelObjectPermissions ALLOWED = new ModelObjectPermissions() {
		@Override
		public boolean read() {
			return true;
		}
			
		@Override
		public boolean modify() {
			return true;
		}
		
		@Override
		public boolean delete() {
			return true;
		}
	};
}
