/*
 * Maps stored view columns to and from the type ids that the codehaus Jackson library writes into
 * JSON, so that StoredRichViewColumn subclasses survive a round trip. On write, the id is the key
 * of the column's type. On read, the id picks a subclass, which specializes the base type Jackson
 * hands to init. init must therefore run before typeFromId.
 */
package com.ixderix.rf.config.filters.view;

import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;

import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.jsontype.TypeIdResolver;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;
import org.eclipse.jdt.annotation.Nullable;

public class RichViewColumnTypeIdResolver implements TypeIdResolver {

  /**
   * Stays null until init is called; typeFromId refuses to work while it is null.
   */
  private @Nullable JavaType baseType;

  @Override
  public void init(JavaType baseType) {
    this.baseType = baseType;
  }

  @Override
  public JsonTypeInfo.Id getMechanism() {
    return JsonTypeInfo.Id.CUSTOM;
  }

  @Override
  public String idFromValue(Object value) {
    if (value instanceof StoredRichViewColumn) {
      return ((StoredRichViewColumn) value).getColumnType().getKey();
    }
    throw new IllegalArgumentException("Expected StoredRichViewColumn, got " + value);
  }

  @Override
  public String idFromValueAndType(Object value, Class<?> suggestedType) {
    return idFromValue(value);
  }

  @Override
  public JavaType typeFromId(String id) {
    if (null == baseType) {
      throw new IllegalStateException("baseType not initialized");
    }
    return TypeFactory.defaultInstance().constructSpecializedType(baseType, classFromId(id));
  }

  private Class<? extends StoredRichViewColumn> classFromId(String id) {
    switch (id) {
      case "custom-value":
        return StoredRichViewColumn.StoredCustomColumn.class;
      case "special-column":
        return StoredRichViewColumn.StoredSpecialColumn.class;
      case "smart-filter":
        return StoredRichViewColumn.StoredSmartColumn.class;
      case "navigable-field":
        return StoredRichViewColumn.StoredFieldColumn.class;
      // Unrecognised ids map to the unknown-column class rather than failing, so an unexpected id
      // still deserializes.
      default:
        return StoredRichViewColumn.StoredUnknownColumn.class;
    }
  }
}
