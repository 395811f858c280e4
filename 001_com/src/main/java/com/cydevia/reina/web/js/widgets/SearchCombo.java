/*
 * Combo box for searches whose text box stretches to full width, has no focus outline and shows a
 * localized search placeholder.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Style;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class SearchCombo<T> extends ComponentComboBox{

	
	public SearchCombo(String name,List initialItems,int height,boolean forceFilter,boolean disabled) {
		super(name,initialItems,height, forceFilter, disabled); 
	}

	@Override
	protected JTextBox createTextBoxImpl(String css){
		JTextBox result=new JTextBox(null, null, false,true,css){
			@Override
			public void setFullSize(){
				super.setFullSize();
				// The DOM element may not exist yet, so the percentage width is applied only once
				// it does.
				if(getJDOM()!=null){
					getJDOM().getStyle().setWidth(100.0, Style.Unit.PCT);
				}
			}
		};
		result.setStyle("outline:none;");
		result.setPlaceholder(Localization.getString("form.query.searchWorkItems"));
		return result;
	}
	
	public void setTooltip(String tooltip){
		super.setTooltip(tooltip);
		// The icon's title does not use the passed tooltip; it is set to the build-or-load-query
		// text.
		iconCombo.setTitle(Localization.getString("form.query.buildOrLoadQuery"));
	}
}
