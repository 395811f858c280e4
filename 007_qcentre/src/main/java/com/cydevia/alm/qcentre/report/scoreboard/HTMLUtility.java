/*
 * Builds HTML fragments for report pages: the default stylesheet read from the classpath as text,
 * a title bar whose link and image call the page script toggleMinMax, and the pane div that goes
 * with it. getPortletTable and getPaneDiv derive their element ids from the same divId, as divId +
 * ".img" and divId + ".pane".
 */
package com.cydevia.alm.qcentre.report.scoreboard;

import com.cydevia.platform.i18n.Localization;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides help method to render html to output.
 *
 */
public class HTMLUtility {

	/**
	 * Gets CSS file as string
	 * 
	 * @return content of the default CSS file
	 */
	public static String getCssAsStrream() throws IOException{
        // Reads the same classpath resource that CopyResource copies as processaudit.css, and
        // fails with IllegalArgumentException if that resource is absent.
        StringBuffer buf = new StringBuffer();
        InputStream in = null;
      
        try {
            in = HTMLUtility.class.getResourceAsStream(CopyResource.DEFAULT_CSS_FILE);

            if (in == null) {
                throw new IllegalArgumentException(
                        "Resource " + CopyResource.DEFAULT_CSS_FILE + " does not exist in this package.");
            }
            int n;
            byte[] bytes = new byte[2048];
            while ((n = in.read(bytes, 0, 2048)) != -1) {
            	// Each chunk is decoded on its own with the platform default charset.
            	String tmp = new String(bytes, 0, n);                	
            	buf.append(tmp);
            }

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }

            
        }
		return buf.toString();
	}
	
	/**
	 * Gets preambule for portlet table
	 * @param divID
	 * @param title
	 * @param imagePath
	 * @return HTML of the portlet title table
	 */
	public static String getPortletTable(String divID, String title, String imagePath){
		// title, divID and imagePath are inserted into the markup as given. The image file name is
		// appended directly to imagePath, so "images/" gives
		// "images/control/minimize_portlet.gif".
		StringBuffer res = new StringBuffer();
        String imgID = divID + ".img";
		res.append("<table class=\"valueListTitle\" onmouseup=\"toggleMinMax('"+ divID+"','"+imagePath+"')\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\n");
		res.append("\t<tbody>\n");
		res.append("\t\t<tr>\n");
		res.append("\t\t\t<td class=\"pl\" width=\"100%\">" + title+ "</td>\n");
		res.append("\t\t\t<td class=\"pl pr0\" nowrap=\"nowrap\">\n");
		
		res.append("<a href=\"javascript:toggleMinMax('"+divID+"','"+imagePath+"')\">");

		res.append("<img title=\""+Localization.getString("core.qcentre.label.minimize")+"\" id=\""+imgID+"\" src=\"" +imagePath+CopyResource.IMAGE_MINIMIZE+"\" alt=\""+Localization.getString("core.qcentre.label.minimize")+"\" align=\"absmiddle\" border=\"0\">");     
		res.append("</a>\n");
		res.append("\t\t\t</td>\n");
		res.append("\t\t</tr>\n");
		res.append("\t</tbody>\n");
		res.append("</table>\n");
		return res.toString();
	}

    public static String getPaneDiv(String divId) {
        // A divId of "rules" yields the pane id "rules.pane", matching the "rules.img" id that
        // getPortletTable builds.
        String paneId = divId + ".pane";
        return "<div id=\"" + paneId + "\""
            + " width=\"100%\" style=\"height: 100%; width: 100%; display: block;\">";
    }
}
