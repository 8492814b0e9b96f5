package com.ixderix.rf.util;

import java.util.List;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Some pre-defined CSS colors and lists of colors.
 */
@NonNullByDefault(DefaultLocation.FIELD)
public interface ColorConstants {

    /**
     * Base palette that several semantic colors below reference, so changing a value here also
     * changes every alias built from it.
     */
    String
            COLOR_ADG_N60 = "#B3BAC5",
            COLOR_ADG_N200 = "#6B778C",
            COLOR_ADG_R400 = "#DE350B",
            COLOR_ADG_G200 = "#57D9A3",
            COLOR_ADG_G300 = "#36B37E",
            COLOR_ADG_G400 = "#00875A",
            COLOR_ADG_B400 = "#0052CC";

    /**
     * Some entries repeat a palette value as a literal instead of referencing it. For example,
     * "#0052CC" equals COLOR_ADG_B400 and "#6B778C" equals COLOR_ADG_N200. Changing a palette
     * constant does not update these entries. Three-digit values such as "#69c" use the CSS
     * shorthand form.
     */
    String
            /**
             * The default css color for the counter is blue.
             */
            DEFAULT_COUNTER_CSS_COLOR = "#0052CC",
            DEFAULT_GAUGE_CSS_COLOR = "#0052CC",
            NO_CLAUSE_CSS_COLOR = COLOR_ADG_N200,
            UNCOLORED_SMART_CLAUSE = "#0052CC",
            STATIC_FILTER_MATCHING_CSS_COLOR = "#abd2fb",
            RESOLVED_CSS_COLOR = "#00875A",
            UNRESOLVED_CSS_COLOR = "#DE350B",
            IRRELEVANT_CSS_COLOR = COLOR_ADG_N200,
            UNRESOLVED_TREND_CSS_COLOR = "#0052CC",
    /**
     * SLA colors are a part of ADG.
     */
    SLA_MET_CSS_COLOR = COLOR_ADG_G400,
            SLA_BREACHED_CSS_COLOR = COLOR_ADG_R400,
            SLA_OTHER_CSS_COLOR = COLOR_ADG_N200,
    /**
     * Status category colors.
     */
    STATUS_CATEGORY_NEW_CSS_COLOR = "#69c",
            STATUS_CATEGORY_INDETERMINATE_CSS_COLOR = "#f5c73d",
            STATUS_CATEGORY_DONE_CSS_COLOR = COLOR_ADG_G200,
            STATUS_CATEGORY_NONE_CSS_COLOR = "#6B778C",
            /**
             * Missing values in status category series.
             *
             * Hopefully this will never be visible.
             */
            STATUS_CATEGORY_UNKNOWN_CSS_COLOR = "#f0f",
            OTHER_SLICE_COLOR = "#f79232",
    /**
     * Color for pie chart slices representing the null-value for the pie charts selected entry.
     * Usually null is not a "relevant entry" so we choose a dark gray.
     */
    NO_VALUE_SLICE_CSS_COLOR = NO_CLAUSE_CSS_COLOR,
    /**
     * Color for pie chart slices representing the values for the pie charts deselected entries.
     * The color is lighter than the "standard" slice colors, typically the color is used for values
     * that are not relevant.
     */
    IRRELEVANT_SLICE_CSS_COLOR = COLOR_ADG_N60;


    /**
     * Default fill colors of pie chart slices.
     */
    @SuppressWarnings("ConstantConditions")
    List<@NonNull String> PIE_CHART_COLORS = Immutable.immutableList(
        "#8eb021", "#3b7fc4", "#d04437", "#f6c342", "#654982",
        "#f691b2", "#999999", "#815b3a", "#59afe1", "#f15c75",
        "#cc09ae"
    );
}
