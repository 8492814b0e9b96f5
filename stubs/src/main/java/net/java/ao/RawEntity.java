// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package net.java.ao;

/** An entity row; setters change it in memory until {@link #save()} writes it. */
public interface RawEntity<T> {
  void save();
}
