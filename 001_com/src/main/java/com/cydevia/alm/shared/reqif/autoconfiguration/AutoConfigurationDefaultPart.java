/*
 * Abstract row of the defaults page: a horizontal panel with a checkbox, checked at start,
 * followed by the subclass's main widget. The checkbox state, read through isEnabled, decides
 * whether the defaults view asks the subclass to build its detail AutoConfigurationPart via
 * createPart.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;

public abstract class AutoConfigurationDefaultPart<T extends SharedWidget<?>> {
	
	/**
	 * Derived from this class's fully qualified name plus "_toggle", so every subclass's checkbox
	 * gets the same id.
	 */
	public static final String CHECKBOX_DEBUG_ID = AutoConfigurationDefaultPart.class.getName() + "_toggle";
	
	@NotNull
	protected final SpecificationConfigurationsData configurationsData;
	
	@NotNull
	private final SharedPanel content;
	
	@NotNull
	protected final T mainContent;
	
	@NotNull
	private final SharedCheckbox checkbox;
	
	public AutoConfigurationDefaultPart(@NotNull UiContext context, @NotNull SpecificationConfigurationsData configurationsData, @NotNull T mainContent) {
		this.configurationsData = configurationsData;
		this.mainContent = mainContent;
		
		this.checkbox = context.create().button().checkbox().setValue(true).ensureDebugId(CHECKBOX_DEBUG_ID);
		
		//@formatter:off
		this.content = context
							.create()
							.composite()
							.horizontalPanel()
							.add(checkbox)
							.add(mainContent);
		//@formatter:on
		
	}
	
	@NotNull
	public SharedWidget<?> getContent() {
		return content;
	}
	
	public boolean isEnabled() {
		return checkbox.getValue();
	}
	
	@NotNull
	public abstract AutoConfigurationPart createPart();
	
}
