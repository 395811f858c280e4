/*
 * Enum option type that adds nothing to JSShortOption; both constructors pass straight to it.
 */
package com.cydevia.alm.tracker.web.internal.shared;

/**
 * JavaSript representation of <code>EnumOption</code> interface.
 */
public class JSTypeOption extends JSShortOption {
	
	public JSTypeOption() {
		super();
	}
	
	public JSTypeOption(String id_, String name_, String iconURL_) {
		super(id_, name_, iconURL_);
	}

}
