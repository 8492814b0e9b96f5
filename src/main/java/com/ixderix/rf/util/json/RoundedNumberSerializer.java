package com.ixderix.rf.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A {@link JsonSerializer} that writes numbers with at most three fraction digits and no grouping,
 * and writes null for null, NaN and infinite values.
 */
public class RoundedNumberSerializer extends JsonSerializer<@Nullable Number> {

    private static final NumberFormat ROUNDED_NUMBER_FORMATTER;
    static {
        // Locale.ROOT keeps '.' as the decimal separator under any default locale. With grouping
        // off, 1234.56789 becomes 1234.568 and 2.0 becomes 2.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(0);
        if (nf instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) nf;
            // With the separator hidden, whole values print without a trailing '.'.
            df.setDecimalSeparatorAlwaysShown(false);
            // Ties round to the even neighbour instead of always rounding up.
            df.setRoundingMode(RoundingMode.HALF_EVEN);
        }
        ROUNDED_NUMBER_FORMATTER = nf;
    }



    @Override
    public void serialize(@Nullable Number value, @Nullable JsonGenerator jgen, @Nullable SerializerProvider provider)
            throws IOException {
        assert null != jgen;
        if (null == value) {
            jgen.writeNull();
        }
        else if (value instanceof Double && (Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue()))
                || value instanceof Float && (Float.isNaN(value.floatValue()) || Float.isInfinite(value.floatValue()))) {
            // NaN and infinity have no JSON number form, so they are written as null.
            jgen.writeNull();
        }
        else {
            String string = ((NumberFormat) ROUNDED_NUMBER_FORMATTER.clone()).format(value);
            // Written as a raw number string, so the rounded digits appear exactly as formatted.
            jgen.writeNumber(string);
        }
    }

}
