// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package net.java.ao;

/** A select on one entity's table: an SQL where clause with "?" parameters and an order clause. */
public class Query {
  private String where;
  private Object[] whereParams = {};
  private String order;

  public static Query select() {
    return new Query();
  }

  public Query where(String clause, Object... params) {
    this.where = clause;
    this.whereParams = params;
    return this;
  }

  public Query order(String clause) {
    this.order = clause;
    return this;
  }

  public String getWhereClause() {
    return where;
  }

  public Object[] getWhereParams() {
    return whereParams;
  }

  public String getOrderClause() {
    return order;
  }
}
