// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package net.java.ao;

public interface EntityStreamCallback<T extends RawEntity<K>, K> {
  void onRowRead(T entity);
}
