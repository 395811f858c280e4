/*
 * Adds remove and add icon actions, with an optional separator between them, to a composite for
 * one entry in a list of entries; the caller's factory supplies the click handlers and the
 * separator.
 */
package com.cydevia.reina.web.js.widgets;

import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.IHTMLCompositeLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class WidgetUtil {
	public interface Factory{
		public IJSEventHandler createMinusHandler();

		public IJSEventHandler createPlusHandler();

		public IHTMLJsWidget createSeparator();
	}
	
	public static void createPlusMinusIcons(int index, int countOfItems, boolean canRemoveAll, String labelPlus,
			String labelMinus, HTMLComposite widget, IHTMLCompositeLayout.IData layoutData, Factory factory) {
		
		// The minus icon is left off only for the single entry of a one-entry list when removing
		// all is not allowed; for example, index 0, count 1 and canRemoveAll false add no minus.
		if(index>0 || countOfItems>1 || canRemoveAll){
			JIconAction minus=new JIconAction("/cydevia/ria/images/control/minus.gif", factory.createMinusHandler(),null,Localization.getString("definition.remove"),true);
			if(labelMinus!=null)minus.setStyle("padding-top: 3px;");
			IHTMLWidget w=createPlusMinusIcon(labelMinus, minus);
			widget.addChild(w,layoutData);
		}
		
		if(countOfItems>1){
			IHTMLJsWidget separator = factory.createSeparator();
			if(separator!=null)widget.addChild(separator,null);
		}
		
		// Only the last entry gets the plus icon; for example, index 2 of 3 entries matches
		// because 2 + 1 == 3.
		if(index+1==countOfItems){
			JIconAction plus=new JIconAction("/cydevia/ria/images/control/plus.gif", factory.createPlusHandler(),null,Localization.getString("definition.add"),true);
			if(labelPlus!=null)plus.setStyle("padding-top: 3px;");
			IHTMLWidget w=createPlusMinusIcon(labelPlus, plus);
			widget.addChild(w,layoutData);
		}
	}

	private static IHTMLWidget createPlusMinusIcon(String label, JIconAction minus) {
		IHTMLWidget w;
		// With a label, the icon and its text are wrapped in a row-layout composite; without one,
		// the icon itself is returned.
		if(label==null) {
			w=minus;
		} else {
			final HTMLComposite multiValuesHeaderItem=new HTMLComposite();
			multiValuesHeaderItem.setLayout(new RowLayout(null, null, null, false));
			multiValuesHeaderItem.addChild(minus,null);
			multiValuesHeaderItem.addChild(new HTMLTextWidget(label), null);
			w=multiValuesHeaderItem;
		}
		return w;
	}
}
