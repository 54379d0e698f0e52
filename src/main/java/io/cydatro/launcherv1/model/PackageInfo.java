package io.cydatro.launcherv1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PackageInfo {
    @JsonProperty("name")
    private String name;

    @JsonProperty("current_version")
    private String currentVersion;

    @JsonProperty("latest_version")
    private String latestVersion;

    @JsonProperty("needs_update")
    private boolean needsUpdate;

    @JsonProperty("description")
    private String description;

    public String getName() {
        return name;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public String getDescription() {
        return description;
    }
}
