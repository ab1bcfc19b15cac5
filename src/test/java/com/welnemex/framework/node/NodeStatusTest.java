/*
 * Checks that status frames update the simulated node and reach status and button listeners, and
 * that node methods write the expected command strings. recordStatusAndButtons builds a log from
 * values read back from the node inside each callback. record filters that log to this test's
 * node. count tells how often a command was written, so re-reads of all modules can be checked.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.testing.NodeTestCase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

public class NodeStatusTest extends NodeTestCase {

    /**
     * Listener callbacks append here while await polls, so a copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void statusFramesUpdateTheNodeAndReachTheListenersAndCodesMapToTheirMeaning() throws Exception {
        recordStatusAndButtons();
        connectNode();

        // Sent as one burst, so each frame must end exactly where the next begins.
        send(versionFrame(21, 4),
                frame(5, 0x00, floatLE(3.7f)),
                frame(5, 0x20, ascii("V204")),
                frame(5, 0x11, bytes(1)),
                frame(5, 0x09, bytes(1, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6)),
                frame(5, 0x0A, bytes(2, 3)),
                frame(5, 0x08, bytes(0, 0)),
                frame(5, 0x05, bytes(0)),
                frame(5, 0x06, bytes(0)));

        // The release comes from the last frame of the burst, and the order check below shows that
        // everything else came before it.
        await(() -> events.contains("released"));
        // Model: first character, then "K-", then the next three (4-byte payload).
        assertEquals(Arrays.asList("version 21.4", "battery 3.7", "model VK-204", "quiet QUIET", "serial PortA",
                "module versions", "subtypes", "pushed", "released"), events);
        // Serial, module version and subtype changes each make the node re-read all modules.
        assertEquals(1 + 3, count(commands(), "$STATALLMODS$"));

        // Quiet codes: 0 NORMAL, others UNKNOWN. Serial locations past PortB, or negative, name
        // no module and are ignored. Listeners read the node when they run, hence the waits.
        events.clear();
        send(frame(5, 0x11, bytes(0)));
        await(() -> events.contains("quiet NORMAL"));
        // Locations 0 and 2 name Motion and PortB, and each adds a re-read. Location 3 lies past
        // PortB, and 0xFF is negative as a signed byte, so both are dropped.
        send(frame(5, 0x11, bytes(7)), frame(5, 0x09, bytes(0, 1, 2, 3, 4, 5, 6)),
                frame(5, 0x09, bytes(3, 1, 2, 3, 4, 5, 6)), frame(5, 0x09, bytes(0xFF, 1, 2, 3, 4, 5, 6)),
                frame(5, 0x09, bytes(2, 1, 2, 3, 4, 5, 6)));
        // Six reads in all: the earlier four plus one per accepted serial.
        await(() -> events.contains("serial PortB") && count(commands(), "$STATALLMODS$") == 1 + 3 + 2);
        assertEquals(Arrays.asList("quiet NORMAL", "quiet UNKNOWN", "serial Motion", "serial PortB"), events);
    }

    @Test
    public void commandsReachTheDeviceAsTheProtocolSpellsThem() throws Exception {
        connectNode();
        // awaitCommand drops the commands up to the awaited one, which is why commands() below
        // holds only what this test sends.
        awaitCommand("$DLOGA$");

        // The name goes out as given, space included.
        node.renameDevice("Lab 3");
        node.reboot();
        node.requestLedsOn((byte) 1, (byte) 2, (byte) 3, (byte) 4, (short) 500);
        node.ledsPulse((byte) 1, (byte) 0, (byte) 0, (byte) 2, (short) 100, (short) 300);
        node.ledsOff();
        node.ledRestoreDefaultBehavior();
        node.requestQuietMode(NodeEnums.QuietModeSetting.QUIET);
        node.requestQuietMode(NodeEnums.QuietModeSetting.NORMAL);
        node.requestSleepBehavior(true);
        node.requestSleepBehavior(false);

        // LED fields: blue 1, blue 2, red 1, red 2, then on time and off time (0 off = steady).
        // Quiet mode uses the wire codes QUIET 1 / NORMAL 0 and asks for the state back.
        // SLDSB carries a "sleep disabled on boot" flag, so enabling sleep sends 0.
        assertEquals("$ATSN,Lab 3$$RST$$SLED,1,2,3,4,500,0$$SLED,1,0,0,2,100,300$$SLED,0,0,0,0,0,0$$CLED$"
                + "$QM,1$$QM?$$QM,0$$QM?$$SLDSB,0$$SLDSB,1$", commands());
    }

    private void recordStatusAndButtons() {
        StatusAdapter status = new StatusAdapter() {
            @Override
            public void onFirmwareVersionReceived(NodeDevice device) {
                record(device, "version " + device.getFirmwareVersion());
            }

            @Override
            public void onBatteryLevelUpdate(NodeDevice device) {
                record(device, "battery " + device.getBatteryLevel());
            }

            @Override
            public void onModelReceived(NodeDevice device) {
                record(device, "model " + device.getModel());
            }

            @Override
            public void onQuietModeUpdated(NodeDevice device) {
                record(device, "quiet " + device.getQuietMode());
            }

            // The location comes as an argument, not from the node; byte 1 gave PortA in the first
            // burst.
            @Override
            public void onSerialsReceived(NodeDevice device, NodeEnums.ModuleLocation serialType) {
                record(device, "serial " + serialType);
            }

            @Override
            public void onModuleVersionsUpdated(NodeDevice device) {
                record(device, "module versions");
            }

            @Override
            public void onSubModulesUpdate(NodeDevice device) {
                record(device, "subtypes");
            }
        };
        NodeDevice.ButtonListener button = new NodeDevice.ButtonListener() {
            @Override
            public void onReleased(NodeDevice device) {
                record(device, "released");
            }

            @Override
            public void onPushed(NodeDevice device) {
                record(device, "pushed");
            }
        };
        // Both listeners are removed after the test, each through its own afterTest hook.
        DefaultNotifier.instance().addStatusListener(status);
        DefaultNotifier.instance().addButtonListener(button);
        afterTest(() -> DefaultNotifier.instance().removeStatusListener(status));
        afterTest(() -> DefaultNotifier.instance().removeButtonListener(button));
    }

    private void record(NodeDevice device, String event) {
        // Comparing identity with the test's node keeps events from any other device out of the
        // log.
        if (device == node) {
            events.add(event);
        }
    }

    private static int count(String text, String part) {
        // Removing every occurrence shortens the text by part.length() per occurrence: "$A$$A$"
        // holds "$A$" (6 - 0) / 3 = 2 times. Occurrences are counted without overlap, and part
        // must not be empty.
        return (text.length() - text.replace(part, "").length()) / part.length();
    }
}
