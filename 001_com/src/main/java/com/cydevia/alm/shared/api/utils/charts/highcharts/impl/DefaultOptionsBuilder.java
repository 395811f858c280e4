/*
 * Produces script text made of two Highcharts.setOptions calls: the first sets the chart font
 * family, the second fills the lang block with strings looked up in the UI context's localization.
 * Each lookup key is a fixed prefix plus an entry from one of the static key arrays, and the
 * factory wraps each result into a string or an array under lang. Only all() is public, and it
 * joins the two calls with fonts first.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptArray;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptAttributeValue;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptObject;

import org.jetbrains.annotations.NotNull;

//hichchart default options builder
public class DefaultOptionsBuilder {
    
//strings from hichchart.js need localization
    private static final String[] months= {"january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december"};
    /**
     * Lookup results keep this order, so index 0 of the built array holds the text for
     * januaryShort.
     */
    private static final String[] shortMonths= {"januaryShort", "februaryShort", "marchShort", "aprilShort", "mayShort", "juneShort", "julyShort", "augustShort", "septemberShort", "octoberShort", "novemberShort", "decemberShort"};
    /**
     * Starts with sunday, and the built array keeps that order.
     */
    private static final String[] weekdays= {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    //just plain texts
    private static final String[] others= {"loading", "resetZoom", "resetZoomTitle", "thousandSep", "contextButtonTitle",
        "printChart", "downloadJPEG", "downloadPDF", "downloadPNG", "downloadSVG", "noData"};
    
    @NotNull
    private final JavaScriptFactory factory;
    @NotNull
    private final SharedLocalization localization;

    public DefaultOptionsBuilder(@NotNull JavaScriptFactory factory, @NotNull UiContext context) {
        this.factory = factory;
        // Only the localization is kept from the context, and it is queried on each lookup rather
        // than once at construction.
        this.localization = context.localization();
    }
    
    @NotNull
    public String all(){
        return fonts()+localization();
    }

    @NotNull
    private String localization() {
        JavaScriptObject localizationItems = factory.object();
        JavaScriptObject lang = factory.object();
        localizationItems.put("lang", lang);

        lang.put("months", array("highcharts.date.",months))
        .put("shortMonths", array("highcharts.date.",shortMonths))
        .put("weekdays", array("highcharts.weekdays.",weekdays));
    
        addOthers(lang);

        return setOptions(localizationItems);
    }
    
    private void addOthers(@NotNull JavaScriptObject lang) {
        // decimalPoint is set outside the others loop because its key does not follow the pattern:
        // lang key decimalPoint reads highcharts.decimalpoint in lower case.
        lang.put("decimalPoint", factory.string(localization.getString("highcharts.decimalpoint")));
        for (String id : others) {
            // The key is highcharts. plus the id, so resetZoomTitle reads
            // highcharts.resetZoomTitle and lands under lang.resetZoomTitle.
            lang.put(id, factory.string(localization.getString("highcharts."+id)));
        }
    }

    @NotNull
    private JavaScriptAttributeValue array(@NotNull String prefix, @NotNull String[] array) {
        JavaScriptArray result = factory.array();
        for (String id : array) {
            // Example: prefix highcharts.date. with januaryShort looks up
            // highcharts.date.januaryShort; entries are appended in input order.
            result.add(factory.string(localization.getString(prefix+id)));
        }
        return result;
    }

    @NotNull
    private String fonts() {
        JavaScriptObject chart = factory.object();
        JavaScriptObject chartOptions = factory.object();
        JavaScriptObject style = factory.object();
        chartOptions.put("chart", chart);
        chart.put("style", style);
        
        style.put("fontFamily", factory.string("Arial, Helvetica, 'sans-serif'"));

        return setOptions(chartOptions);
    }

    @NotNull
    private String setOptions(@NotNull JavaScriptObject object) {
        // String concatenation embeds the object's toString form; the trailing newline puts each
        // call on its own line when all() joins them.
        return "Highcharts.setOptions("+object+");\n";
    }
    
}
