/*
 * Holds the identity of a module on a node port: its location, type, subtype, serial number and a
 * version byte. Subclasses override processData to consume incoming packets. isOutdated compares a
 * newly reported identity with the stored one.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums;

import org.jetbrains.annotations.NotNull;

public class BaseSensor {
    private final NodeEnums.ModuleLocation location;
    private final NodeEnums.ModuleType type;
    private NodeEnums.ModuleSubType moduleSubType;
    private final String serial;

    private byte version;

    /**
     * Every field but location gets a fixed value: serial "000000000000", type and subtype NONE,
     * and version 0.
     */
    BaseSensor(NodeEnums.ModuleLocation location) {
        this(location, "000000000000", NodeEnums.ModuleType.NONE, NodeEnums.ModuleSubType.NONE, (byte) 0x00);
    }

    /**
     * Leaves moduleSubType null and version 0. With a null subtype isOutdated always returns true,
     * since its subType argument is required to be non-null.
     */
    protected BaseSensor(NodeEnums.ModuleLocation location, String serialNumber, NodeEnums.ModuleType type) {
        this.type = type;
        this.serial = serialNumber;
        this.location = location;
    }

    protected BaseSensor(NodeEnums.ModuleLocation location, String serialNumber, NodeEnums.ModuleType type, NodeEnums.ModuleSubType moduleSubType) {
        this(location, serialNumber, type);
        this.moduleSubType = moduleSubType;
    }

    BaseSensor(NodeEnums.ModuleLocation location, String serialNumber, NodeEnums.ModuleType type, NodeEnums.ModuleSubType moduleSubType, byte version) {
        this(location, serialNumber, type, moduleSubType);
        this.version = version;
    }

    void setSubType(NodeEnums.ModuleSubType type) {
        this.moduleSubType = type;
    }

    public NodeEnums.ModuleSubType getSubtype() {
        return moduleSubType;
    }

    public NodeEnums.ModuleLocation getConnectedPort() {
        return location;
    }

    public String getSerialNumber() {
        return serial;
    }

    void setVersion(byte version) {
        this.version = version;
    }

    public byte getVersion() {
        return version;
    }

    public NodeEnums.ModuleType getModuleType() {
        return type;
    }

    /**
     * Returns false, so a subclass without packet handling never claims a packet.
     */
    boolean processData(byte command, byte[] data, int offset, int length) {
        return false;
    }

    /**
     * For CHROMA the passed version is ignored and the version implied by subType is compared
     * instead. For example, Chroma21 gives 0x05, so a stored version of 5 with equal type, subtype
     * and serial returns false.
     */
    boolean isOutdated(NodeEnums.ModuleType sourceType, @NotNull NodeEnums.ModuleSubType subType, byte version, String serialNumber) {
        boolean versionDiffers;
        if (sourceType == NodeEnums.ModuleType.CHROMA) {
            versionDiffers = ChromaDevice.GetVersionFromSubType(subType) != this.version;
        }
        else {
            versionDiffers = version != this.version;
        }
        return ((sourceType != type) ||
                (subType != moduleSubType) ||
                versionDiffers ||
                !this.serial.equals(serialNumber));
    }
}
