/*
 * Covers every NodeDevice.StatusListener callback, from battery, firmware, model and quiet-mode
 * updates to serial reports, and each one passes the NodeDevice that changed.
 */
package com.welnemex.framework.node.adapter;

import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.enums.NodeEnums;

/**
 * A status listener whose methods do nothing, so a subclass overrides only the events it needs.
 */
public class StatusAdapter implements NodeDevice.StatusListener {
    @Override
    public void onSubModulesUpdate(NodeDevice device) {
    }

    @Override
    public void onBatteryLevelUpdate(NodeDevice device) {
    }

    @Override
    public void onFirmwareVersionReceived(NodeDevice device) {
    }

    @Override
    public void onModelReceived(NodeDevice device) {
    }

    @Override
    public void onModulesUpdate(NodeDevice device) {
    }

    @Override
    public void onModuleVersionsUpdated(NodeDevice device) {
    }

    @Override
    public void onQuietModeUpdated(NodeDevice device) {
    }

    /**
     * serialType tells which module location's serials arrived.
     */
    @Override
    public void onSerialsReceived(NodeDevice device, NodeEnums.ModuleLocation serialType) {
    }

    @Override
    public void onFirmwareUpdateRequired(NodeDevice device) {
    }
}
