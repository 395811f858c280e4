/*
 * Gives callers index-based access to a shared MHPELayouts editor for reading and changing
 * layouts, the heading layout and layouters. Every change goes straight into that editor, so its
 * modified and major-change flags reflect work done here. Layout indices are positions in the
 * editor's layout list, and getFirstLayoutForWorkItemType returns -1 when nothing matches.
 */
package com.cydevia.alm.shared.dle.layouts;

import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayoutProxy;
import com.cydevia.alm.ui.shared.tracker.JSModulePageLayouter;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPELayouts;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LayoutEditorProvider {
	
	private @NotNull MHPELayouts layouts;
	
	public LayoutEditorProvider(@NotNull MHPELayouts layouts) {
		this.layouts = layouts;
	}

	public int getLayoutsCount() {
		return layouts.getLayouts().size();
	}
	
	/**
	 * Builds the proxy through the layout itself, and the clone flag is passed on. The
	 * single-argument getLayout below wraps the layout in a new WorkItemLayoutProxy instead.
	 */
	public @NotNull WorkItemLayout getLayout(int layoutIndex, boolean clone){
	    return layouts.getLayout(layoutIndex).createWorkItemLayoutProxy(clone); 
	}
	
	public @NotNull JSModuleRenderingLayout getHeadingLayout(){
	    return layouts.getHeadingLayout();
	}

	public void setHeadingLayoutData(@NotNull JSModuleRenderingLayout headingLayoutData) {
		layouts.setHeadingLayout(headingLayoutData);
	}
	
	/**
	 * Edits a copy and hands the whole list back through setLayouts. Example: with 3 layouts,
	 * index 1 replaces the second entry, while index 3 or 7 both append at position 3.
	 */
	public void setLayoutData(int layoutIndex, @NotNull JSModuleRenderingLayout layout) {
		ArrayList<JSModuleRenderingLayout> oldLayouts = new ArrayList<JSModuleRenderingLayout>(layouts.getLayouts());
		if(layoutIndex < oldLayouts.size()){
			oldLayouts.set(layoutIndex, layout);
		} else {
			oldLayouts.add(layout);
		}

		layouts.setLayouts(oldLayouts);
	}
	
	/**
	 * A layout counts as a duplicate when both its type id and layouter name equal those of an
	 * existing one. Duplicates are ignored without error.
	 */
	public void addLayout(@NotNull JSModuleRenderingLayout layoutToAdd) {
		boolean add = true;
		for(JSModuleRenderingLayout layout : layouts.getLayouts()){
			if(layoutToAdd.type.id.equals(layout.type.id) && layoutToAdd.layouterName.equals(layout.layouterName)){
				add = false;
			}
		}
		if(add){
			layouts.addLayout(layoutToAdd);
		}
	}

	public int getLayoutIndex(@NotNull JSModuleRenderingLayout layout) {
		return layouts.getLayoutIndex(layout);
	}

	public void removeLayout(@NotNull JSModuleRenderingLayout layout) {
		layouts.removeLayout(layout);
	}

	public @NotNull JSModuleRenderingLayout removeLastLayout() {
		return layouts.removeLastLayout();
	}

	public boolean isModified() {
		return layouts.isModified();
	}

	public boolean hasMajorChanges() {
		return layouts.hasMajorChanges();
	}

	public @NotNull WorkItemLayout getLayout(int layoutIndex) {
		return new WorkItemLayoutProxy(layouts.getLayout(layoutIndex));
	}
	
	/**
	 * Example: with layouts of types A (hidden), A, B and arguments "A", null, false, the result
	 * is 1. With includeHidden set it is 0. A null contentTypeId matches any content type.
	 */
	public int getFirstLayoutForWorkItemType(@Nullable String workItemTypeId, @Nullable String contentTypeId, boolean includeHidden) {
		if (workItemTypeId == null) {
			return -1;
		}
		for (int i = 0; i < layouts.getLayouts().size(); i++) {
			WorkItemLayout layout = getLayout(i);
			String layoutTypeId = layout.getWorkItemType().getId();
			String layoutDleContentTypeId = layout.getContentType().getId();
			if (workItemTypeId.equals(layoutTypeId) && (contentTypeId == null || contentTypeId.equals(layoutDleContentTypeId))
					&& (includeHidden || ! layout.isHidden())) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * An unknown name yields a new layouter with just that name; it is not added to the editor's
	 * layouter list.
	 */
	public @NotNull JSModulePageLayouter getLayouter(@NotNull String layouterName){
	   
	    for(JSModulePageLayouter layouter : layouts.getLayouters()){
	        if(layouter.name.equals(layouterName)){
	            return layouter; 
	        }
	    }
	    
	    JSModulePageLayouter layouter = new JSModulePageLayouter();
	    layouter.setName(layouterName);
	    return layouter; 
	}

}
