/*
 * Turns the user's height and width strings from the advanced parameter group into a pixel size
 * for a chart, parsing them with DimensionReader. Height only allows px, while width allows px or
 * %. The read methods have to run before getHeight or getWidth; until then both fields stay null
 * and the size falls back to the column width. On a parse error a read method reports a warning,
 * leaves its field unchanged and returns true.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.html.style.LengthProperty;
import com.cydevia.alm.shared.html.style.Unit;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.Arrays;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractChartWidgetWithDimensionRenderer extends AbstractWidgetRenderer {

    /**
     * When no height is given, the height is derived as width times this factor.
     */
    static public final double goldenRatio = 0.618;

    /**
     * Null means the user gave no usable value, so the size is derived from the column width
     * instead.
     */
    @Nullable protected Double heightDefinedByUser;
    @Nullable protected LengthProperty widthDefinedByUser;

    @NotNull private String heightParameter;
    @NotNull private String widthParameter;

    public AbstractChartWidgetWithDimensionRenderer(
            @NotNull RichPageWidgetCommonContext context,
            @NotNull String heightParameter, @NotNull String widthParameter){
        super(context);
        this.heightParameter = heightParameter;
        this.widthParameter = widthParameter;
    }

    protected boolean readHeight(){
        StringParameter heightParam = this.advancedParameter(heightParameter);
        final String value = ObjectUtils.notNull(heightParam).value();

        return readHeight(value);
    }

    protected boolean readHeight(@Nullable final String value){
        final String badUnitValue = context.localization().getString("richpages.widget.warning.badUnitsOfHeight");
        final String badValue = context.localization().getString("richpages.widget.warning.invalidHeight", value);
        // Only PX is in the allowed-units collection here, unlike readWidth, which also allows
        // PCT.
        final DimensionReader.DimensionReadResult result = new DimensionReader(Unit.PX, Collections.singleton(Unit.PX), badUnitValue, badValue).fromValue(value);

        final String errorMessage = result.errorMessage();
        if(errorMessage!=null){
            reportWarning(errorMessage);
        } else {
            final LengthProperty length = result.dimension();
            // Only the number is kept, because every height allowed here is in pixels.
            this.heightDefinedByUser = length==null?null:length.getLength();
        }

        // True means a warning was reported, which tells the caller to stop reading further
        // values.
        return errorMessage != null;
    }

    protected boolean readWidth(){
        StringParameter widthParam = this.advancedParameter(widthParameter);
        final String value = ObjectUtils.notNull(widthParam).value();

        return readWidth(value);
    }

    protected boolean readWidth(@Nullable final String value){
        final String badUnitValue = context.localization().getString("richpages.widget.warning.badUnitsOfWidth");
        final String badValue = context.localization().getString("richpages.widget.warning.invalidWidth", value);
        final DimensionReader.DimensionReadResult result = new DimensionReader(Unit.PX, Arrays.asList(Unit.PX, Unit.PCT), badUnitValue, badValue).fromValue(value);

        final String errorMessage = result.errorMessage();
        if(errorMessage!=null){
            reportWarning(errorMessage);
        } else {
            // The whole LengthProperty is kept because the unit decides between pixels and a
            // percentage of the column.
            this.widthDefinedByUser = result.dimension();
        }

        return errorMessage != null;
    }

    /**
     * Example: with no height and a width of 40% of an 800 px column, calculateWidth gives 320 and
     * the height is 320 * 0.618 = 197.76.
     */
    @NotNull protected Double getHeight(){
        if(this.heightDefinedByUser!=null){
            return this.heightDefinedByUser;
        }

        final Double width = this.calculateWidth();
        return width * goldenRatio;
    }

    @NotNull
    protected Double getWidth(){
        return this.calculateWidth();
    }

    @NotNull
    protected Double calculateWidth() {

        final LengthProperty lengthProperty = widthDefinedByUser;
        // A coefficient of 1.0 means the full column width is used when no width is given or when
        // its unit is neither px nor %.
        double coefficient = 1.0;
        if(lengthProperty!=null) {
            Unit unit = lengthProperty.getUnit();
            Double value = ObjectUtils.notNull(lengthProperty.getLength());

            // A null unit counts as pixels, and the value is returned as it is, without the lower
            // bound of 1 applied below.
            if(unit==null || unit==Unit.PX){
                return value;
            }

            if (unit == Unit.PCT) {
                coefficient = value / 100.0;
            }
        }

        Integer widthOfComponent = this.context.columnWidth();
        // Example: 40% of a 800 column gives 320.0; 0% gives 0, which Math.max raises to 1.0.
        return Math.max(1.0, new Double(widthOfComponent * coefficient));
    }

    @Nullable
    protected Double getRelativeWidth() {
        final LengthProperty lengthProperty = widthDefinedByUser;
        if(lengthProperty!=null){
            Unit unit = lengthProperty.getUnit();

            if (unit == Unit.PCT){
                return ObjectUtils.notNull(lengthProperty.getLength());
            }
        }

        return null;
    }

}
