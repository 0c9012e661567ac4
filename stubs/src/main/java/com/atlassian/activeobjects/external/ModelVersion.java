/* Stand-in for Jira's API (stubs/): only the members the plugin calls. */
package com.atlassian.activeobjects.external;

public final class ModelVersion implements Comparable<ModelVersion>
{
    private final int version;

    private ModelVersion(int version)
    {
        this.version = version;
    }

    public static ModelVersion valueOf(String version)
    {
        return new ModelVersion(version == null ? 0 : Integer.parseInt(version));
    }

    public boolean isNewerThan(ModelVersion other)
    {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(ModelVersion other)
    {
        return Integer.compare(version, other.version);
    }

    @Override
    public String toString()
    {
        return String.valueOf(version);
    }
}
