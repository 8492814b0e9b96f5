// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
  ModelVersion getModelVersion();

  void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
