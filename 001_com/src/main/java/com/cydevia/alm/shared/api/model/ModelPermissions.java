/*
 * Read and modify flags for a model entity, with ALLOWED and DENIED constants that return fixed
 * true or fixed false for both.
 */
package com.cydevia.alm.shared.api.model;

public interface ModelPermissions {
	public boolean read();
	public boolean modify();
	
	public static final ModelPermissions ALLOWED = new ModelPermissions() {
		@Override
		public boolean read() {
			return true;
		}
		
		@Override
		public boolean modify() {
			return true;
		}
	};
	
	public static final ModelPermissions DENIED = new ModelPermissions() {
		@Override
		public boolean read() {
			return false;
		}
		
		@Override
		public boolean modify() {
			return false;
		}
	};
}
