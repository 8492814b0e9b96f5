// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/** Entity store; the stand-in's implementation is {@code standin.ao.StandinActiveObjects}. */
public interface ActiveObjects {
  <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

  /** Null when no row has this key. */
  <T extends RawEntity<K>, K> T get(Class<T> type, K key);

  <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

  <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... params);

  <T extends RawEntity<K>, K> int count(Class<T> type, Query query);

  <T extends RawEntity<K>, K> int count(Class<T> type, String criteria, Object... params);

  void delete(RawEntity<?>... entities);

  <T extends RawEntity<K>, K> int deleteWithSQL(Class<T> type, String criteria, Object... params);

  <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback);

  /** Makes entities already handed out read their rows again. */
  void flushAll();
}
