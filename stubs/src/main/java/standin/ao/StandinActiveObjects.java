// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.java.ao.Accessor;
import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * ActiveObjects over a private in-memory H2 database. The constructor creates a table for each
 * entity interface from its annotations and then runs the upgrade tasks newer than model version 0
 * in version order. Entities are proxies over their row: getters read it, setters change it in
 * memory and save() writes the changes. Where and order clauses go to SQL as given, with their
 * values as parameters.
 */
public class StandinActiveObjects implements ActiveObjects {
  private final Connection db;
  private final Map<Class<?>, EntityTable> tables = new HashMap<>();
  private int generation;
  private int transactionDepth;

  /** Work run in a transaction. */
  public interface Work<T> {
    T run() throws Throwable;
  }

  public StandinActiveObjects(List<? extends Class<?>> entities, List<? extends ActiveObjectsUpgradeTask> tasks) {
    try {
      // The unnamed in-memory H2 database belongs to this one connection and disappears with it,
      // so each instance starts empty and, unlike the host's database, keeps nothing between runs.
      db = DriverManager.getConnection("jdbc:h2:mem:;NON_KEYWORDS=VALUE");
      for (Class<?> type : entities) {
        tables.put(type, new EntityTable(type));
      }
      try (Statement statement = db.createStatement()) {
        for (EntityTable table : tables.values()) {
          statement.execute(table.ddl());
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    // Because the database is always new, every task above version 0 runs and is passed the
    // version the task before it reached. The tables of the given entity interfaces already exist
    // in their declared shape before any task runs. Of tasks with equal versions only the first
    // runs: for versions 1, 2 and 2, the second 2 fails the compareTo test and is skipped.
    ModelVersion current = ModelVersion.valueOf("0");
    List<ActiveObjectsUpgradeTask> ordered = new ArrayList<>(tasks);
    ordered.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
    for (ActiveObjectsUpgradeTask task : ordered) {
      if (task.getModelVersion().compareTo(current) > 0) {
        task.upgrade(current, this);
        current = task.getModelVersion();
      }
    }
  }

  /**
   * Runs the work in one transaction, committed when it returns and rolled back when it throws; work run
   * within it joins it. Other threads wait for the database until it ends.
   */
  public synchronized <T> T transaction(Work<T> work) throws Throwable {
    boolean outermost = transactionDepth++ == 0;
    boolean done = false;
    try {
      if (outermost) {
        db.setAutoCommit(false);
      }
      T result = work.run();
      done = true;
      return result;
    } finally {
      transactionDepth--;
      if (outermost) {
        if (done) {
          db.commit();
        } else {
          db.rollback();
        }
        db.setAutoCommit(true);
      }
    }
  }

  /** Column names and definitions of one entity interface. */
  private final class EntityTable {
    final String name;
    String pk = "ID";
    final Map<Method, String> columns = new HashMap<>();
    final Map<String, String> definitions = new LinkedHashMap<>();

    EntityTable(Class<?> type) {
      // The table name is the @Table value exactly as written, with no prefix, and an interface
      // without @Table fails here with a NullPointerException. The host's ActiveObjects prefixes
      // table names for each plug-in and derives a name from the interface when @Table is absent.
      name = type.getAnnotation(Table.class).value();
      for (Method m : type.getMethods()) {
        boolean getter = m.getParameterCount() == 0 && m.getReturnType() != void.class;
        boolean setter = m.getParameterCount() == 1 && m.getName().startsWith("set");
        if (Modifier.isStatic(m.getModifiers()) || m.isAnnotationPresent(OneToMany.class) || !(getter || setter)) {
          continue;
        }
        Class<?> javaType = getter ? m.getReturnType() : m.getParameterTypes()[0];
        Accessor accessor = m.getAnnotation(Accessor.class);
        String column = accessor != null ? accessor.value()
            : m.getName().replaceFirst("^(get|set|is)", "").replaceAll("(.)([A-Z])", "$1_$2").toUpperCase();
        if (RawEntity.class.isAssignableFrom(javaType)) {
          column += (accessor != null ? "" : "_") + "ID";
        }
        PrimaryKey primaryKey = m.getAnnotation(PrimaryKey.class);
        if (primaryKey != null) {
          column = pk = primaryKey.value();
        }
        columns.put(m, column);
        if (getter || !definitions.containsKey(column)) {
          definitions.put(column, definition(m, javaType, primaryKey != null));
        }
      }
    }

    private String definition(Method m, Class<?> javaType, boolean primaryKey) {
      String sql = sqlType(m, javaType);
      if (primaryKey) {
        return sql + (m.isAnnotationPresent(AutoIncrement.class) ? " GENERATED BY DEFAULT AS IDENTITY" : "") + " PRIMARY KEY";
      }
      Default byDefault = m.getAnnotation(Default.class);
      if (byDefault != null) {
        sql += " DEFAULT " + (javaType == String.class ? "'" + byDefault.value().replace("'", "''") + "'" : byDefault.value());
      }
      return sql + (m.isAnnotationPresent(NotNull.class) ? " NOT NULL" : "");
    }

    private String sqlType(Method m, Class<?> javaType) {
      if (RawEntity.class.isAssignableFrom(javaType)) {
        try {
          javaType = javaType.getMethod("getID").getReturnType();
        } catch (NoSuchMethodException e) {
          throw new IllegalStateException(e);
        }
      }
      if (javaType == String.class) {
        StringLength length = m.getAnnotation(StringLength.class);
        return length != null && length.value() == StringLength.UNLIMITED ? "CLOB"
            : "VARCHAR(" + (length != null ? length.value() : 255) + ")";
      }
      if (javaType == long.class || javaType == Long.class) {
        return "BIGINT";
      }
      if (javaType == int.class || javaType == Integer.class) {
        return "INT";
      }
      if (javaType == boolean.class || javaType == Boolean.class) {
        return "BOOLEAN";
      }
      if (javaType == double.class || javaType == Double.class) {
        return "DOUBLE";
      }
      // Only String, long, int, boolean and double, and entities keyed by one of these, map to
      // columns here. Any other type, such as a Date or an enum that the host's ActiveObjects
      // stores, fails with IllegalArgumentException when the entity is set up.
      throw new IllegalArgumentException("Column type of " + m);
    }

    String ddl() {
      List<String> cols = new ArrayList<>();
      definitions.forEach((column, definition) -> cols.add(column + " " + definition));
      return "CREATE TABLE " + name + " (" + String.join(", ", cols) + ")";
    }
  }

  /** An entity proxy's row. */
  private final class Row implements InvocationHandler {
    final Class<?> type;
    final EntityTable table;
    final Object id;
    Map<String, Object> values;
    int loadedIn = generation;
    final Map<String, Object> changes = new LinkedHashMap<>();

    Row(Class<?> type, Map<String, Object> values) {
      this.type = type;
      this.table = table(type);
      this.values = values;
      this.id = values.get(table.pk);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) {
      switch (m.getName()) {
        case "equals":
          return args[0] instanceof RawEntity && Proxy.isProxyClass(args[0].getClass())
              && Proxy.getInvocationHandler(args[0]) instanceof Row other && other.type == type && other.id.equals(id);
        case "hashCode":
          return Objects.hash(type, id);
        case "toString":
          return type.getSimpleName() + "#" + id;
        case "save":
          save();
          return null;
        default:
      }
      OneToMany oneToMany = m.getAnnotation(OneToMany.class);
      if (oneToMany != null) {
        // Only the reverse attribute of @OneToMany is used. An empty reverse makes getMethod fail
        // and ends in IllegalStateException, any where attribute is not applied, and the children
        // come back in no set order.
        Class<?> childType = m.getReturnType().getComponentType();
        try {
          String column = table(childType).columns.get(childType.getMethod(oneToMany.reverse()));
          return selectArray(childType, column + " = ?", new Object[] {id}, null);
        } catch (NoSuchMethodException e) {
          throw new IllegalStateException(e);
        }
      }
      // Methods of RawEntity other than save, equals, hashCode and toString, such as getEntityType
      // or getEntityManager, have no column and fail here with a NullPointerException that names
      // the method.
      String column = Objects.requireNonNull(table.columns.get(m), m::toString);
      if (m.getParameterCount() == 1) {
        values.put(column, toDb(args[0]));
        changes.put(column, toDb(args[0]));
        return null;
      }
      if (loadedIn != generation) {
        loadedIn = generation;
        values.putAll(rows(type, table.pk + " = ?", new Object[] {id}, null).stream().findFirst().orElse(Map.of()));
        values.putAll(changes);
      }
      return fromDb(values.get(column), m.getReturnType());
    }

    private void save() {
      if (changes.isEmpty()) {
        return;
      }
      List<Object> params = new ArrayList<>(changes.values());
      params.add(id);
      update("UPDATE " + table.name + " SET " + String.join(" = ?, ", changes.keySet()) + " = ? WHERE " + table.pk + " = ?",
          params.toArray());
      changes.clear();
    }
  }

  private EntityTable table(Class<?> type) {
    return Objects.requireNonNull(tables.get(type), () -> "Not an entity set up here: " + type);
  }

  private static Object toDb(Object value) {
    return value != null && Proxy.isProxyClass(value.getClass()) && Proxy.getInvocationHandler(value) instanceof Row row
        ? row.id : value;
  }

  private Object fromDb(Object value, Class<?> javaType) {
    if (value == null) {
      return javaType.isPrimitive() ? Array.get(Array.newInstance(javaType, 1), 0) : null;
    }
    if (RawEntity.class.isAssignableFrom(javaType)) {
      try {
        Class<?> keyType = javaType.getMethod("getID").getReturnType();
        List<?> found = select(javaType, table(javaType).pk + " = ?", new Object[] {fromDb(value, keyType)}, null);
        return found.isEmpty() ? null : found.get(0);
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }
    if (javaType == int.class || javaType == Integer.class) {
      return ((Number) value).intValue();
    }
    if (javaType == long.class || javaType == Long.class) {
      return ((Number) value).longValue();
    }
    return value;
  }

  private synchronized List<Map<String, Object>> rows(Class<?> type, String where, Object[] params, String order) {
    String sql = "SELECT * FROM " + table(type).name + (where != null ? " WHERE " + where : "")
        + (order != null ? " ORDER BY " + order : "");
    try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
      List<Map<String, Object>> rows = new ArrayList<>();
      while (rs.next()) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          Object value = rs.getObject(i);
          row.put(rs.getMetaData().getColumnLabel(i), value instanceof Clob ? rs.getString(i) : value);
        }
        rows.add(row);
      }
      return rows;
    } catch (SQLException e) {
      throw new IllegalStateException(sql, e);
    }
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> select(Class<T> type, String where, Object[] params, String order) {
    List<T> entities = new ArrayList<>();
    for (Map<String, Object> row : rows(type, where, params, order)) {
      entities.add((T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Row(type, row)));
    }
    return entities;
  }

  private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
    PreparedStatement statement = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    for (int i = 0; i < params.length; i++) {
      statement.setObject(i + 1, toDb(params[i]));
    }
    return statement;
  }

  private synchronized int update(String sql, Object[] params) {
    try (PreparedStatement statement = prepare(sql, params)) {
      return statement.executeUpdate();
    } catch (SQLException e) {
      throw new IllegalStateException(sql, e);
    }
  }

  @SuppressWarnings("unchecked")
  private <T> T[] selectArray(Class<T> type, String where, Object[] params, String order) {
    List<T> entities = select(type, where, params, order);
    return entities.toArray((T[]) Array.newInstance(type, entities.size()));
  }

  @Override
  public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    List<String> columns = new ArrayList<>();
    List<Object> values = new ArrayList<>();
    for (DBParam param : params) {
      columns.add(param.getField());
      values.add(param.getValue());
    }
    String sql = "INSERT INTO " + table(type).name
        + (columns.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", columns) + ") VALUES ("
            + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")");
    try (PreparedStatement statement = prepare(sql, values.toArray())) {
      statement.executeUpdate();
      try (ResultSet keys = statement.getGeneratedKeys()) {
        keys.next();
        return select(type, table(type).pk + " = ?", new Object[] {keys.getObject(1)}, null).get(0);
      }
    } catch (SQLException e) {
      throw new IllegalStateException(sql, e);
    }
  }

  @Override
  public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
    List<T> found = select(type, table(type).pk + " = ?", new Object[] {key}, null);
    return found.isEmpty() ? null : found.get(0);
  }

  @Override
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
    // Only the where clause, its parameters and the order clause are used. A Query's limit,
    // offset, joins, distinct and selected fields have no effect here, so every matching row comes
    // back as a full entity.
    return selectArray(type, query.getWhereClause(), query.getWhereParams(), query.getOrderClause());
  }

  @Override
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... params) {
    return find(type, Query.select().where(criteria, params));
  }

  @Override
  public synchronized <T extends RawEntity<K>, K> int count(Class<T> type, Query query) {
    // As in find, only the Query's where clause and its parameters are applied; joins and limits
    // are ignored.
    String sql = "SELECT COUNT(*) FROM " + table(type).name
        + (query.getWhereClause() != null ? " WHERE " + query.getWhereClause() : "");
    try (PreparedStatement statement = prepare(sql, query.getWhereParams()); ResultSet rs = statement.executeQuery()) {
      rs.next();
      return rs.getInt(1);
    } catch (SQLException e) {
      throw new IllegalStateException(sql, e);
    }
  }

  @Override
  public <T extends RawEntity<K>, K> int count(Class<T> type, String criteria, Object... params) {
    return count(type, Query.select().where(criteria, params));
  }

  @Override
  public void delete(RawEntity<?>... entities) {
    for (RawEntity<?> entity : entities) {
      Row row = (Row) Proxy.getInvocationHandler(entity);
      update("DELETE FROM " + row.table.name + " WHERE " + row.table.pk + " = ?", new Object[] {row.id});
    }
  }

  @Override
  public <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String criteria, Object... params) {
    return update("DELETE FROM " + table(type).name + " WHERE " + criteria, params);
  }

  @Override
  public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
    // Every row is read into a full, writable entity before the first callback. The host's stream
    // instead passes read-only entities as it reads them.
    for (T entity : find(type, Query.select())) {
      callback.onRowRead(entity);
    }
  }

  @Override
  public synchronized void flushAll() {
    generation++;
  }
}
