package com.cydevia.alm.qcentre.factbase.renderers;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.RangeColorer;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.tools.render.BasicElementRenderer;
import com.cydevia.qcentre.factbase.tools.render.ElementRendererFactory;
import com.cydevia.qcentre.factbase.tools.render.IElementRenderer;

/**
 * Renders the element's children as one horizontal bar, one cell per child whose value is a
 * positive share of the total.
 */
public class DistributionFormatter extends BasicElementRenderer{

	@Override
    public String getPlainTextContentLabel(IBaseElement element) {
		IBaseElement[] children = element.getChildren();
		StringBuffer result = new StringBuffer();
		// Null values count as zero; every child must be an IValueFactElement holding a Number or
		// the casts throw.
		double sum = 0;
    	for (IBaseElement el: children) {
    		IValueFactElement f = (IValueFactElement)el;
    		Number n = (Number)f.getValue();
    		if (n!=null) {
    			sum += n.doubleValue();
    		}
    	}
    	// Returns an empty label when there are no children or all values sum to zero, so the
    	// percentage division below never divides by zero.
    	if (sum==0.0) {
    		return "";
    	}
		result.append("\t<div class=\"distribution_bar_maindiv\">\r\n"
			+ "\t\t <div class=\"distribution_bar_middlediv\">\r\n"
			+ "\t\t    <table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" class=\"distribution_bar_table\">\r\n"
			+ "\t\t    <tr>\r\n"
			);
    	// Colors are picked by child position within 0..maxi, so a child keeps its color even when
    	// earlier children are skipped.
    	int maxi = children.length -1;
    	for (int i=0;i<children.length;i++) {
    		double value = 0.0;
    		Number n = (Number)((IValueFactElement)children[i]).getValue();
    		if (n!=null) {
    			// Share of the total, e.g. values 1 and 3 give 25.0 and 75.0.
    			value = 100.0*n.doubleValue()/sum;
    			if (value>0.0) {
    				String bgcolor = RangeColorer.getInstance().getRangeColor(i, maxi);
					IElementRenderer elRenderer = ElementRendererFactory.getElementRenderer(children[i]);
					String text = elRenderer.getHTMLContentLabel(children[i]);
					String href = elRenderer.getURL(children[i]);
					String title = EscapeChars.forHTMLTag(elRenderer.getPlainTextHeaderLabel(children[i]), true);
					if (href!=null) {
						text = "<a target='_top' href='"+href+"'>"+text+"</a>";
					}
				    // The width is truncated to an int, so the cells can add up to slightly less
				    // than 100%, e.g. three equal values give 33% each.
				    result.append("<td title=\""+title+"\" class=\"distribution_bar_td\" style=\"width:"+(int)value+"%;background:"+bgcolor+";\">");
				    result.append(text);
				    result.append("</td>");
    			}
    		}
    	}
		result.append("</tr></table></div></div>");
		return result.toString();
    }

}
