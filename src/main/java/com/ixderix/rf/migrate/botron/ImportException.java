/*
 * Unchecked exception for import failures. Its text lives in a separate errorMessage field, and
 * super() gets no message, so getMessage() returns null and readers must call getErrorMessage().
 * Most factories return a Supplier that fits Optional.orElseThrow, so the exception is only built
 * when the value is absent. forMissingFilter and forMissingSpecialCol build the exception at once
 * for a direct throw.
 */
package com.ixderix.rf.migrate.botron;

import java.util.function.Supplier;

import org.eclipse.jdt.annotation.Nullable;

public class ImportException extends RuntimeException {
    private final String errorMessage;

    private ImportException(String errorMessage) {
        super();
        this.errorMessage = errorMessage;
    }

    /**
     * The arguments are formatted at construction. A null argument prints as "null" even under %d,
     * while a non-integral value under %d makes String.format throw.
     */
    private ImportException(String format, @Nullable Object... args) {
        this(String.format(format, args));
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public static Supplier<ImportException> forMissingField(@Nullable String fieldId) {
        return supplier("Could not find %s on the target instance", fieldId);
    }

    public static Supplier<ImportException> forParsingError(@Nullable String source) {
        return supplier("An exception occurred while parsing %s", source);
    }

    /**
     * Returns the exception itself, and filterId fills the %d placeholder.
     */
    public static ImportException forMissingFilter(Long filterId) {
        return new ImportException("Could not find base filter with id %d on the target instance", filterId);
    }

    public static Supplier<ImportException> forMissingCustomValue(Integer customValueId) {
        return supplier("Custom value with source ID %d could not be found on the instance", customValueId);
    }

    public static Supplier<ImportException> forMissingCustomRatio(Integer customRatioId) {
        return supplier("Custom ratio with source ID %d could not be found on the instance", customRatioId);
    }

    public static Supplier<ImportException> forMissingSmartFilter(String filterId) {
        return supplier("Smart filter with source ID %s could not be found on the instance", filterId);
    }

    public static Supplier<ImportException> forMissingStaticFilter(String filterId) {
        return supplier("Static filter with source ID %s could not be found on the instance", filterId);
    }

    public static Supplier<ImportException> forMissingRichFilter(String key) {
        return supplier("Rich filter with source ID %s could not be found on target instance", key);
    }

    public static ImportException forMissingSpecialCol(String specialColumnName) {
        return new ImportException("Could not find special column with name %s", specialColumnName);
    }

    public static Supplier<ImportException> forMissingRichView(Integer viewId) {
        return supplier("Rich view with source id %d could not be found in the instance", viewId);
    }

    /**
     * The arguments are captured, and each get() builds and formats a new exception.
     */
    private static Supplier<ImportException> supplier(String base, @Nullable Object... args) {
        return () -> new ImportException(base, args);
    }

}
