/*
 * Fetches the cloud's current firmware release with a blocking GET, parses it with Gson, and
 * compares it with the version the node reported.
 */
package com.welnemex.framework.web;

import com.google.gson.Gson;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.web.entity.Current_firmware_release;

import org.jetbrains.annotations.NotNull;

/**
 * The node's firmware check against the cloud's current release.
 */
public class NodeWeb {

    private NodeWeb() {
    }

    /**
     * True when the cloud's current release is newer than the node's major.minor version; false
     * when it is not or the cloud cannot be reached.
     */
    public static boolean needsFirmwareUpdate(@NotNull NodeDevice node) {
        String json = HttpUtil.sendGet(HttpUtil.cloudUrl("/ext_api/firmware_releases/current"));
        if (json == null) {
            return false;
        }
        Current_firmware_release release = new Gson().fromJson(json, Current_firmware_release.class);
        // The node's version must have at least two numeric parts. With "2.5", major is 2 and
        // minor is 5, so a release of 2.6 or 3.0 returns true and 2.5 or 2.4 returns false; any
        // third part is ignored.
        String[] nodeVersion = node.getFirmwareVersion().split("\\.");
        int major = Integer.parseInt(nodeVersion[0]);
        int minor = Integer.parseInt(nodeVersion[1]);
        int releaseMajor = release.getVersion_major().intValue();
        int releaseMinor = release.getVersion_minor().intValue();
        return releaseMajor > major || (releaseMajor == major && releaseMinor > minor);
    }
}
