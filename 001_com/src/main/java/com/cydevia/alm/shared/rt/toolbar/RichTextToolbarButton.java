/*
 * Base for toolbar buttons that builds its widget lazily on the first getUiProxy call and sends
 * both clicks and matching keyboard shortcuts to the subclass's execute. createButton makes a
 * plain widget that starts disabled, and configureButton then adds the icon, click handler, style
 * and tooltip; subclasses can override either step. setVisible, isEnabled and setEnabled act
 * directly on that widget, so getUiProxy must run before any of them.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.events.Shortcut;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichTextToolbarButton<T> implements RichTextToolbarItem<T> {
    private String iconUrl;
    private String tooltip;
    private String debugId;
    
    /**
     * Stays null until getUiProxy runs; the context is stored at that same moment.
     */
    protected transient SharedButton button;
    protected UiContext context;
    
    private Shortcut shortcut;      
    
    public RichTextToolbarButton(@Nullable final String iconUrl, @Nullable final String tooltip, @Nullable final String debugId) {
        this.iconUrl = iconUrl;
        this.tooltip = tooltip;
        this.debugId = debugId;
    }
    
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
   		// Only the first call builds the button; later calls return the same widget and ignore the
   		// context they pass.
   		if(this.button == null) {
   			this.context = context;
   			this.button = configureButton(createButton(context));
	   		if (this.debugId != null) {
	            this.button.ensureDebugId(this.debugId);
	        }
   		}
   		return this.button;
    }
    
    @NotNull
    protected SharedButton configureButton(@NotNull final SharedButton button) {
        return button
                .setIcon(this.iconUrl)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        execute();
                    }

                })
                .setStylePrimaryName("cydevia-dle-toolbar-Button")
                .setTitle(this.tooltip);
    }
    
    public void setIconUrl(@Nullable String iconUrl) {
        this.iconUrl = iconUrl;
        // Before the button exists, the URL is only stored, and configureButton applies it when
        // the button is built.
        if (this.button != null) {
            this.button.setIcon(iconUrl);
        }
    }
    
    @NotNull
    protected SharedButton createButton(@NotNull final UiContext context) {
    	return context.create().button()
    			.plain()
    			.setEnabled(false);
    }

	@Override
	public boolean handleShortcut(@NotNull final SharedEvent event) {
		// A matching shortcut has its default action prevented even when the button is disabled.
		// In that case it returns false, so the toolbar goes on to ask the other items.
		if(this.shortcut!=null && this.shortcut.is(event)) {
			event.preventDefault();
			if(isEnabled()) {
				execute();
				return true;
			}
		}
		return false;
	}
		
	protected abstract void execute();
	
	protected void setVisible(boolean visible) {
		this.button.setVisible(visible);
	}
	
	protected boolean isEnabled() {
		return this.button.isEnabled();
	}
	
	/**
	 * Keeps the dependent style names in step with the state: true adds the enabled variant and
	 * removes the disabled one, and false does the reverse.
	 */
	protected void setEnabled(final boolean value) {
		this.button.setEnabled(value);
		this.button.setStyleDependentName("enabled", value);
		this.button.setStyleDependentName("disabled", !value);
	}

	public Shortcut getShortcut() {
		return this.shortcut;
	}

	public void setShortcut(final Shortcut shortcut) {
		this.shortcut = shortcut;
	}
    
}
