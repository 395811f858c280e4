/*
 * Turns an inline style string into a flat map from camelCase property names to value strings,
 * built from the declarations SimpleHtmlStyleParser reports. Each declaration is stored whole
 * under its camelCase name in declaration order, so later declarations overwrite earlier ones.
 * Before that, margin, padding and border are also expanded into their Top, Right, Bottom and Left
 * keys. After all declarations, an undeclared shorthand is added back when its four sides agree.
 * parse returns the instance's own map, so each instance serves a single parse.
 */
package com.cydevia.alm.server.html.style;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.style.ColorProperty;
import com.cydevia.alm.shared.html.style.Unit;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.css.sac.LexicalUnit;

/**
 * Class is similar to @see SimpleHtmlStyleParser in contract, but some processing is already done, most importantly the late combining of
 * some properties.
 * 
 */
class StyleParser {

    /**
     * Compared against lowercased names, so MARGIN matches as well.
     */
    private static final StrictHashSet<String> DIRECTIONAL_PROPERTIES = new StrictHashSet<String>("margin", "padding", "border");

    private static final String TOP = "Top";
    private static final String RIGHT = "Right";
    private static final String BOTTOM = "Bottom";
    private static final String LEFT = "Left";

    /**
     * Accumulates across process calls and is returned by parse itself, not copied.
     */
    private final StrictMapImpl<String, String> properties = new StrictMapImpl<String, String>();

    @NotNull
    public StrictMap<String, String> parse(@Nullable String styleValue) {
        ReadOnlyStrictList<StyleProperty> list = new SimpleHtmlStyleParser(styleValue).getProperties();
        for (StyleProperty property : list) {
            process(property);
        }

        combineDirectionalProperties();

        return properties;
    }

    private void process(@NotNull StyleProperty property) {
        // Directional expansion runs before processNormal, so a margin declaration ends up with
        // both the margin key and its four side keys.
        if (DIRECTIONAL_PROPERTIES.contains(property.getName().toLowerCase())) {
            processDirectional(property);
        }
        processNormal(property);
    }

    private void processDirectional(@NotNull StyleProperty property) {
        // The lowercased name is used as the key prefix, giving keys such as marginTop that match
        // what toCamelCase yields for margin-top.
        String name = property.getName().toLowerCase();
        if (property.hasMoreValues()) {
            ImmutableStrictList<LexicalUnit> values = property.getValues();
            if (isBorderProperty(property)) {
                if (!checkIfPropertyCanBeSplit(values)) {
                    return;
                }
            }
            // Follows the CSS one-to-four value rule by overwriting. For margin: 1px 2px 3px, step
            // 0 sets all sides to 1px, step 1 sets Right and Left to 2px and step 2 sets Bottom to
            // 3px, leaving Left at 2px.
            for (int i = 0; i < values.size(); i++) {
                String value = getStringValue(values.get(i));
                if (i == 0) {
                    //same top, right, bottom and left (Note: it may be necessary to combine properties top, right, bottom and left into margin as the last step of parse)
                    setAll4Directions(name, value);
                } else if (i == 1) {
                    //top and bottom = values[0], right and left = values[1]
                    properties.put(name + RIGHT, value);
                    properties.put(name + LEFT, value);
                } else if (i == 2) {
                    //top = values[0], right and left = values[1], bottom = values[2]
                    properties.put(name + BOTTOM, value);
                } else if (i == 3) {
                    //top = values[0], right = values[1], bottom = values[2], left = values[3]
                    properties.put(name + LEFT, value);
                }
            }
        } else {
            // A single value, border included, always applies to all four sides.
            String value = getStringValue(property.getValue());
            setAll4Directions(name, value);
        }
    }

    private boolean isBorderProperty(@NotNull StyleProperty property) {
        return property.getName().toLowerCase().equals("border");
    }

    /**
     * A multi-value border is split only when at least two of its values carry a unit that
     * Unit.extractUnit recognises; otherwise no side keys are written and only the whole border
     * value is stored.
     */
    private boolean checkIfPropertyCanBeSplit(@NotNull ImmutableStrictList<LexicalUnit> values) {
        List<LexicalUnit> onlySizes = new ArrayList<>();
        for (LexicalUnit value : values.asList()) {
            String sValue = getStringValue(value);
            if (Unit.extractUnit(sValue) != null) {
                onlySizes.add(value);
            }
        }

        return onlySizes.size() >= 2;
    }

    private void setAll4Directions(@NotNull String name, @NotNull String value) {
        properties.put(name + TOP, value);
        properties.put(name + RIGHT, value);
        properties.put(name + BOTTOM, value);
        properties.put(name + LEFT, value);
    }

    private void combineDirectionalProperties() {
        //combine directional properties back into their shorthand property, unless it is already present
        for (String name : DIRECTIONAL_PROPERTIES) {
            // A declared shorthand always wins, because processNormal has already stored it.
            if (!properties.containsKey(name)) {
                combineDirectionalProperty(name);
            }
        }
    }

    private void combineDirectionalProperty(@NotNull String property) {
        String value = properties.get(property + TOP);
        if (value == null) {
            return;
        }
        // When margin-top, margin-right, margin-bottom and margin-left are all 5px, margin becomes
        // 5px; any missing or differing side leaves the shorthand out.
        if (value.equals(properties.get(property + RIGHT)) && value.equals(properties.get(property + BOTTOM)) && value.equals(properties.get(property + LEFT))) {
            properties.put(property, value);
        }
    }

    private void processNormal(@NotNull StyleProperty property) {
        StringBuilder sb = new StringBuilder();
        if (property.hasMoreValues()) {
            for (LexicalUnit value : property.getValues()) {
                appendValue(sb, value);
            }
        } else {
            appendValue(sb, property.getValue());
        }

        // Values are joined into one string, with a comma appended directly and any other unit
        // after a space, so Arial, comma, sans-serif gives Arial, sans-serif.
        properties.put(toCamelCase(property.getName()), sb.toString());
    }

    private void appendValue(@NotNull StringBuilder sb, @NotNull LexicalUnit value) {
        if (value.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
            sb.append(",");
        } else {
            String s = getStringValue(value);
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(s);
        }
    }

    @NotNull
    private String getStringValue(@NotNull LexicalUnit value) {
        String s = value.getStringValue();
        if (s == null) {
            // getStringValue returned null, so the parser's own text for the unit is used and
            // refined below.
            s = value.toString();
            String functionName = value.getFunctionName();
            // If the color text cannot be decoded, the raw text is returned, because the dimension
            // trim below is skipped for any unit that has a function name.
            if ("color".equals(functionName)) {
                String color = tryToDecodeColor(s);
                if (color != null) {
                    return color;
                }
            }
            if (functionName == null) {
                //Handling problem with lines in style property, while not in string.
                //We have to call getDimensionUnitText, as if currentLexicalUnit is not instance of Numeric, it throws IllegalStateException
                try {
                    String dimensionUnitText = value.getDimensionUnitText();
                    if (dimensionUnitText != null) {
                        // Cuts the text after the first occurrence of the unit text, so 12pxabc
                        // becomes 12px; an index of 0 or -1 leaves the text as it is.
                        int index = s.indexOf(dimensionUnitText);
                        if (index > 0) {
                            s = s.substring(0, index) + dimensionUnitText;
                        }
                    }
                } catch (IllegalStateException e) {
                    //it's not instance of numeric, we need no code
                }
            }
        } else {
            // String units come back without their quotes, so single quotes are put back.
            if (value.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE) {
                //restore quotes
                return "'" + s + "'";
            }
        }
        return s;
    }

    @Nullable
    private String tryToDecodeColor(@NotNull String s) {
        //specification of color (i.e. RGB(255, 0, 0)) can be multi-line, we have to cut everything after the closing parenthesis
        int index = s.indexOf(')');
        // Keeps everything up to and including the first closing parenthesis.
        if (index > 0) {
            s = s.substring(0, index + 1);
        }
        return ColorProperty.decodeColor(s);
    }

    @NotNull
    private String toCamelCase(@NotNull String name) {
        name = name.toLowerCase();
        StringBuilder builder = new StringBuilder(name.length());
        boolean wasSeparator = false;
        // Lowercases the name, drops each dash and uppercases the character after it, so
        // border-top-width becomes borderTopWidth; a trailing dash is dropped and a dash that
        // directly follows a dash is kept.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (wasSeparator) {
                builder.append(Character.toUpperCase(ch));
                wasSeparator = false;
            } else {
                if (ch == '-') {
                    wasSeparator = true;
                } else {
                    builder.append(ch);
                }
            }
        }
        return builder.toString();
    }
}
