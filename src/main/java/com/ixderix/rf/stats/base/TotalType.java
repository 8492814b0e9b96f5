/*
 * The kinds of aggregate that can be shown for a base value, each with a key used as its JSON form
 * and a label. parseKey turns a key into a constant and throws a localized MsgException when it is
 * unknown. The two-argument overload also rejects a total that the given BaseValue does not list
 * among its allowed totals.
 */
package com.ixderix.rf.stats.base;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum TotalType {
    TOTAL_COUNT("total-count"),
    TOTAL_SUM("total-sum"),
    TOTAL_RATIO("total-ratio"),
    MIN_VALUE("minimum-val"),
    MAX_VALUE("maximum-val"),
    SIGMA_SUM("sigma-sum"),
    ISSUE_AVG("issue-avg"),
    
    RATIO("ratio"),
    PERCENTAGE("percentage"),
    ;
    
    /**
     * Private, so callers see only MsgException.
     */
    private static final class TotalTypeException extends MsgException {
        protected TotalTypeException(Msg message) {
            super(message);
        }
        
        public static TotalTypeException invalid(String inputKey) {
            return new TotalTypeException(Msg.text(
                "com.ixderix.qrf.error.invalid.custom-value.total", inputKey));
        }
        
        public static TotalTypeException incompatible(
            TotalType totalType,
            BaseValue baseValue)
        {
            return new TotalTypeException(Msg.text(
                "com.ixderix.qrf.error.invalid.custom-value.total.base",
                totalType.getName(), baseValue.getName()));
        }
        
    }
    
    /**
     * Both fields are excluded from JSON; getKey carries JsonValue, so a constant is written as
     * its key string.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final String key;
    
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Msg name;
    
    private TotalType(String key) {
        this.key = key;
        this.name = Msg.text("com.ixderix.qrf.admin.rf.total-type." + key);
    }
    
    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey() {
        return key;
    }
    
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    public Msg getName() {
        return name;
    }
    
    /**
     * Exact, case-sensitive match; unknown input gives empty.
     */
    public static Optional<TotalType> optParseKey(String input) {
        for (TotalType v : values())
        {
            if (v.key.equals(input))
            {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }
    
    public static TotalType parseKey(String input) throws MsgException {
        return optParseKey(input).orElseThrow(() -> TotalTypeException.invalid(input));
    }
    
    /**
     * Example: "total-sum" with a request-feedback value parses to TOTAL_SUM, which is missing
     * from its allowed list, so an incompatible error naming both labels is thrown.
     */
    public static TotalType parseKey(String input, @Nullable BaseValue baseValue)
        throws MsgException
    {
        TotalType totalType = parseKey(input);
        // A null base value skips the compatibility check
        if ((null == baseValue) || baseValue.getAllowedTotalTypes().contains(totalType))
        {
            return totalType;
        }
        else
        {
            throw TotalTypeException.incompatible(totalType, baseValue);
        }
    }
}
