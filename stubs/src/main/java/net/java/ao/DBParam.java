// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package net.java.ao;

/** A column value for a new row. */
public class DBParam {
  private final String field;
  private final Object value;

  public DBParam(String field, Object value) {
    this.field = field;
    this.value = value;
  }

  public String getField() {
    return field;
  }

  public Object getValue() {
    return value;
  }
}
