/*
 * Editor model for a list of list items that tells list listeners about single additions, changes
 * and removals and then fires the general data-changed event. Each such event marks the modified
 * state dirty, and isModified recomputes it lazily by comparing the list with the old data element
 * by element. Clearing flags existing items as removed rather than dropping them, and only
 * discards items that were themselves added.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JSListEditorModel extends JSEditorModel<List<IJSListItem>> {
	/**
	 * Notified in registration order by each fire method before the general data-changed event.
	 */
	private List<ListListener> listListeners = new ArrayList<ListListener>();
    
	public JSListEditorModel(final List<? extends IJSListItem> data, final String fieldLabel, final IAllowedValues allowedValues,
			final boolean readOnly, final boolean canAdd, final boolean canRemove, final boolean required) {
		// A null list is replaced by an empty one, so data is never null after construction.
		super(data != null ? (List<IJSListItem>)data : new ArrayList<IJSListItem>(), fieldLabel, allowedValues, readOnly, canAdd, canRemove, required);
	}
	
	public void addListListener(ListListener listener) {
		listListeners.add(listener);
	}
	
	public void removeListListener(ListListener listener) {
		listListeners.remove(listener);
	}
	
	public void fireElementAdded(IJSListItem element) {
		// Dirty makes the next isModified call recompare instead of reusing the cached result.
		isModifiedDirty = true;
		for (ListListener listListener : listListeners) {
			listListener.elementAdded(element);
		}
		fireDataChanged();
	}

	public void fireElementChanged(IJSListItem element) {
		isModifiedDirty = true;
		for (ListListener listListener : listListeners) {
			listListener.elementChanged(element);
		}
		fireDataChanged();
	}

	public void fireElementRemoved(IJSListItem element) {
		isModifiedDirty = true;
		for (ListListener listListener : listListeners) {
			listListener.elementRemoved(element);
		}
		fireDataChanged();
	}

    protected Object doClone(Object object) {
    	List list = (List)object;
    	List<IJSListItem> result = new ArrayList<IJSListItem>();
    	Iterator iter = list.iterator();
    	while (iter.hasNext()) {
    		// Each element is cloned by the superclass, so the copy gets its own element objects,
    		// not only a new list.
    		result.add((IJSListItem)super.doClone(iter.next()));
    	}
    	return result;
    }

	@SuppressWarnings("unchecked")
	@Override
	public boolean isModified() {
		if (isModifiedDirty) {
			// A size difference decides at once; otherwise elements are compared pairwise from the
			// end and the first unequal pair stops the scan. The result is cached until a fire
			// method sets the flag again.
			isModified = (data.size() != oldData.size());
			if (!isModified) {
				for (int i = data.size()-1; i >= 0; i--) {
					if (!JSSharedUtil.areEqual(data.get(i), oldData.get(i))) {
						isModified = true;
						break;
					}
				}
			}
			isModifiedDirty = false;
		}
		return isModified;
	}
	
	@Override
	public void setData(List<IJSListItem> data) {
		// Keeps the non-null data rule when a null list is set.
		super.setData(data != null ? data : new ArrayList<IJSListItem>());
	}
	
	@Override
	public void clear() {
		if (data == null || data.isEmpty()) {
			return;
		}
		IJSListItem element;
		boolean changed = false;
		for (Iterator<IJSListItem> iterator = data.iterator(); iterator.hasNext();) {
			element = iterator.next();
			if (element != null) {
				// Items marked added are dropped outright; the others are only flagged removed so
				// the removal stays visible. Null items and items already removed are skipped, and
				// data-changed fires only when something changed, without element events.
				if (element.isAdded()) {
					iterator.remove();
					changed = true;
				} else if (!element.isRemoved()) {
					element.setRemoved(true);
					changed = true;
				}
			}
		}
		if (changed) {
			fireDataChanged();
		}
	}
	
	public interface ListListener {
		public void elementAdded(IJSListItem element);
		public void elementChanged(IJSListItem element);
		public void elementRemoved(IJSListItem element);
	}
}
