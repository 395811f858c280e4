package com.cydevia.alm.qcentre.factbase.renderers;

import com.cydevia.core.util.RangeColorer;

	/**
	 * Renders a two-cell bar: a positive part as wide as value percent and a negative part filling
	 * the rest.
	 */
	public class PercentageFormatter {
		// URL needs to be passed outside of this formater
	public String render(double value, String urlPositive, String urlNegative) {
		StringBuffer result = new StringBuffer();
		result.append(
			"\t<div class=\"distribution_bar_maindiv\">\r\n"
			+ "\t\t <div class=\"distribution_bar_middlediv\">\r\n"
			+ "\t\t    <table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" class=\"distribution_bar_table\">\r\n"
			+ "\t\t    <tr>\r\n"
			);

			String bgcolor = RangeColorer.getInstance().getPositiveColor();
			// The label and the positive width are both truncated, e.g. 42.7 shows as 42%.
			String text = ((int)value) +"%" ;
			String href = urlPositive;
			String title = "";
			if (href!=null) {
				text = "<a target='_top' href='"+href+"'>"+text+"</a>";
			}
		    result.append("<td title=\""+title+"\" class=\"distribution_bar_td\" style=\"width:"+(int)value+"%;background:"+bgcolor+";\">");
		    result.append(text);
		    result.append("</td>");

		    bgcolor = RangeColorer.getInstance().getNegativeColor();
			// The negative cell has no label; with a URL it becomes an empty link.
			text = "" ;
			href = urlNegative;
			title = "";
			if (href!=null) {
				text = "<a target='_top' href='"+href+"'>"+text+"</a>";
			}
		    // This width is not truncated, so 42.7 gives 42% plus 57.300000000000004%, which can
		    // differ slightly from the first cell's complement.
		    result.append("<td title=\""+title+"\" class=\"distribution_bar_td\" style=\"width:"+(100.0-value)+"%;background:"+bgcolor+";\">");
		    result.append(text);
		    result.append("</td>");

		    result.append("</tr></table></div></div>");
			return result.toString();
    }

}
