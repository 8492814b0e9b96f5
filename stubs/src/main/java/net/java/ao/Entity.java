// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package net.java.ao;

import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/** An entity with an auto-increment int ID. */
public interface Entity extends RawEntity<Integer> {
  @AutoIncrement
  @NotNull
  @PrimaryKey("ID")
  int getID();
}
