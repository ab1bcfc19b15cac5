/*
 * Holds one firmware release record as Gson maps it from JSON: a version string with separate
 * major and minor numbers, release notes, a release timestamp, an identifier and download URLs for
 * EEPROM, hex, user-page and zip files. Instances are plain mutable beans with no validation, and
 * each getter returns what Gson or a setter last stored, or null when the key was absent.
 */
package com.welnemex.framework.web.entity;

import com.google.gson.annotations.SerializedName;

public class Current_firmware_release {

    private String version;
    /**
     * Kept as Number so Gson can read integer or decimal JSON values without a fixed primitive
     * type; callers convert with intValue() or similar, and nothing here ties these numbers to the
     * version string.
     */
    private Number version_major;
    private Number version_minor;

    /**
     * Gson reads and writes this field under the key eeprom_file_url, so renaming the Java field
     * keeps the JSON format while editing the annotation string changes it.
     */
    @SerializedName("eeprom_file_url")
    private String eepromFileLocation;

    @SerializedName("hex_file_url")
    private String hexFileLocation;

    private String release_notes;

    @SerializedName("released_at_timestamp")
    private Number releaseDate;

    private String uid;
    private String userpage_file_url;
    private String zip_file_url;

    public String getEepromFileLocation() {
        return eepromFileLocation;
    }

    public void setEepromFileLocation(String firmwareFileLocation) {
        this.eepromFileLocation = firmwareFileLocation;
    }

    public String getHexFileLocation() {
        return hexFileLocation;
    }

    public void setHexFileLocation(String firmwareFileLocation) {
        this.hexFileLocation = firmwareFileLocation;
    }

    public String getRelease_notes() {
        return release_notes;
    }

    public void setRelease_notes(String release_notes) {
        this.release_notes = release_notes;
    }

    public Number getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Number releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserpage_file_url() {
        return userpage_file_url;
    }

    public void setUserpage_file_url(String userpage_file_url) {
        this.userpage_file_url = userpage_file_url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Number getVersion_major() {
        return version_major;
    }

    public void setVersion_major(Number version_major) {
        this.version_major = version_major;
    }

    public Number getVersion_minor() {
        return version_minor;
    }

    public void setVersion_minor(Number version_minor) {
        this.version_minor = version_minor;
    }

    public String getZip_file_url() {
        return zip_file_url;
    }

    public void setZip_file_url(String zip_file_url) {
        this.zip_file_url = zip_file_url;
    }

}
