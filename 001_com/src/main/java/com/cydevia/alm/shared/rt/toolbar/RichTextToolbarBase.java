/*
 * Abstract base for a rich-text toolbar that places item widgets into the inherited toolbarPanel
 * and passes events on to them. Subclasses implement fillToolbar and call addItem,
 * addGroupOfItems, addSeparator and addPadding to lay out the toolbar. Each item added this way is
 * also kept in items, so update(T) and handleShortcut reach it in the order it was added. The
 * no-argument update reaches only selfUpdatableItems, which is a separate list that these add
 * methods never fill.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;

public abstract class RichTextToolbarBase<T> extends ToolbarBase {
	@NotNull
	protected final StrictListImpl<RichTextToolbarItem<T>> items = new StrictListImpl<RichTextToolbarItem<T>>();
	@NotNull
	protected final StrictListImpl<SelfUpdatableToolbarItem<T>> selfUpdatableItems = new StrictListImpl<SelfUpdatableToolbarItem<T>>();
		
	protected RichTextToolbarBase(@NotNull final UiContext context) {
		super(context);
	}
	
	protected void addItem(@NotNull final RichTextToolbarItem<T> item) {
		toolbarPanel.add(item.getUiProxy(this.context));
		this.items.add(item);
	}
	
	/**
	 * Each item gets border style names for its position in the group and is then placed in one
	 * horizontal, middle-aligned panel carrying the group style.
	 */
	protected void addGroupOfItems(final RichTextToolbarItem ... toolbarItems) {
		addBorders(toolbarItems);
			
        SharedPanel group = this.context.create().composite().horizontalPanel().verticalAlignment().middle();
        group.setStylePrimaryName("cydevia-dle-ToolbarPanel-group");
        
        for(RichTextToolbarItem item : toolbarItems) {
            this.items.add(item);
            group.add(item.getUiProxy(this.context));
            toolbarPanel.add(group);
        }
	}	
	
	private void addBorders(@NotNull final RichTextToolbarItem<?> ... toolbarItems) {
		for(int i=0; i<toolbarItems.length; i++) {
			addBorders(toolbarItems[i].getUiProxy(this.context), i, toolbarItems.length);
		}
	}
	
	protected void addBorders(@NotNull final RichTextToolbarItem<?> toolbarItem) {
		addBorders(toolbarItem.getUiProxy(this.context), 0, 1);
	}	
	
	protected void addBorders(@NotNull final SharedWidget<?> widget) {
		addBorders(widget, 0, 1);
	}
	
	/**
	 * With a group of 3, index 0 gets first plus GroupItem, index 1 gets only GroupItem, and index
	 * 2 gets GroupItem plus last. A lone item, passed as (0, 1), gets all three names.
	 */
	private static void addBorders(@NotNull final SharedWidget<?> widget, final int positionInGroup, final int groupSize) {
		if(positionInGroup==0) {
			widget.addStyleName("cydevia-dle-toolbar-GroupItem-first");
		}
		widget.addStyleName("cydevia-dle-toolbar-GroupItem");
        if(positionInGroup==groupSize-1) {
            widget.addStyleName("cydevia-dle-toolbar-GroupItem-last");
        }				
	}
		
	protected void addSeparator() {
		toolbarPanel.add(this.context.create().simple().image("/cydevia/ria/images/toolbar_splitter_gray.gif").addStyleName("cydevia-dle-ToolbarPanel-separator"));
	}
	
	protected void addPadding() {
		toolbarPanel.add(this.context.create().simple().label("").addStyleName("cydevia-dle-toolbar-Padding"));
	}
	
	@Override
	protected abstract void fillToolbar();
	
	public void update(@NotNull final T eventContext) {
		for(final RichTextToolbarItem<T> item : this.items) {
			item.update(eventContext);
		}
	}
	
	public void update() {
		for(final SelfUpdatableToolbarItem<T> item : this.selfUpdatableItems) {
			item.update();
		}
	}	
	
	public void updateSaveUndoRedoButtons() {
	}
		
	/**
	 * Stops at the first item that reports the shortcut as handled, so later items are not asked;
	 * the default browser action is then prevented.
	 */
	public boolean handleShortcut(@NotNull final SharedEvent event) {
		for(final RichTextToolbarItem<T> item : this.items) {
			if(item.handleShortcut(event)) {
				event.preventDefault();
				return true;
			}
		}
		return false;
	}
	
}
