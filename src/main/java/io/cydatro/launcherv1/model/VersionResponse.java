/*
 * Holds the JSON body of the client update check, mapping snake_case keys such as update_available
 * onto bean properties. VersionCheckerService fills it with Jackson's ObjectMapper; keys absent
 * from the JSON leave their fields at the defaults, false or null.
 */
package io.cydatro.launcherv1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VersionResponse {
    /**
     * A body without this key leaves it false, and the checker then shows no dialog.
     */
    @JsonProperty("update_available")
    private boolean updateAvailable;
    
    @JsonProperty("latest_version")
    private String latestVersion;
    
    @JsonProperty("download_link")
    private String downloadLink;
    
    @JsonProperty("message")
    private String message;

    /**
     * Jackson needs this no-argument constructor to create the object before setting its fields.
     */
    public VersionResponse() {
    }

    public VersionResponse(boolean updateAvailable, String latestVersion, String downloadLink, String message) {
        this.updateAvailable = updateAvailable;
        this.latestVersion = latestVersion;
        this.downloadLink = downloadLink;
        this.message = message;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getMessage() {
        return message;
    }
    
    // Setters for Jackson deserialization
    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }
    
    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }
    
    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
