// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.activeobjects.external;

/** A version of the plug-in's data model, a whole number. */
public final class ModelVersion implements Comparable<ModelVersion> {
  private final int version;

  private ModelVersion(int version) {
    this.version = version;
  }

  public static ModelVersion valueOf(String version) {
    return new ModelVersion(Integer.parseInt(version));
  }

  @Override
  public int compareTo(ModelVersion other) {
    return Integer.compare(version, other.version);
  }

  @Override
  public String toString() {
    return Integer.toString(version);
  }
}
