// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.status.category;

/** One of the host's fixed status categories; {@code standin.data.JiraData} makes one instance per key. */
public class StatusCategory {
    private final Long id;
    private final String key;
    private final String name;
    private final String colorName;
    private final Long sequence;

    public StatusCategory(long id, String key, String name, String colorName, long sequence) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.colorName = colorName;
        this.sequence = sequence;
    }

    public Long getId() { return id; }

    public String getKey() { return key; }

    public String getName() { return name; }

    public String getColorName() { return colorName; }

    public Long getSequence() { return sequence; }

    @Override
    public boolean equals(Object o) { return o instanceof StatusCategory && key.equals(((StatusCategory) o).key); }

    @Override
    public int hashCode() { return key.hashCode(); }
}
