/*
 * Feeds the parser bytes that do not form valid frames and checks that it resynchronizes. A button
 * listener records pushes and releases. A battery frame sent after the bad bytes shows that
 * parsing went on.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.testing.NodeTestCase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

public class NodeParserTest extends NodeTestCase {

    private final List<String> buttons = new CopyOnWriteArrayList<>();

    @Test
    public void bytesThatStartNoFrameAreSkippedAndAnUnknownStatusIsDropped() throws Exception {
        recordButtons();
        connectNode();

        // 0x00, 0x0E, 0x63 and 0xFF are no prefix; status 0x33 is no status code, and its one
        // payload byte (0x05, itself a prefix) goes with it. Had it stayed, the release frame
        // after it would read as a push.
        send(bytes(0x00, 0x0E, 0x63, 0xFF), frame(5, 0, floatLE(3.5f)), frame(5, 0x33, bytes(0x05)),
                frame(5, 0x06, bytes(0)));

        await(() -> !buttons.isEmpty());
        assertEquals(Collections.singletonList("released"), buttons);
        // The battery frame right after the skipped junk bytes still parses, so skipping loses
        // nothing valid.
        assertEquals(3.5f, node.getBatteryLevel(), 0);
    }

    @Test
    public void aPayloadLongerThanTheBufferResetsTheParser() throws Exception {
        recordButtons();
        connectNode();

        // High-speed sub-code 3 has no length, so its payload runs on; the 41st byte overflows
        // the 40-byte buffer and is dropped with the frame. None of the 0x05 bytes may start a
        // frame (0x05 0x05 0x05 would be a push).
        byte[] runOn = new byte[41];
        Arrays.fill(runOn, (byte) 0x05);
        // The battery frame that follows proves that the parser starts afresh after the reset.
        send(frame(0x15, 3, runOn), frame(5, 0, floatLE(3.5f)));

        await(() -> node.getBatteryLevel() == 3.5f);
        // Lets pending main-looper work run, so a push queued late would be recorded before the
        // empty check.
        idleMainLooper();
        assertEquals(Collections.emptyList(), buttons);
    }

    /**
     * The listener is removed after the test, so no later test adds to buttons.
     */
    private void recordButtons() {
        NodeDevice.ButtonListener button = new NodeDevice.ButtonListener() {
            @Override
            public void onReleased(NodeDevice device) {
                buttons.add("released");
            }

            @Override
            public void onPushed(NodeDevice device) {
                buttons.add("pushed");
            }
        };
        DefaultNotifier.instance().addButtonListener(button);
        afterTest(() -> DefaultNotifier.instance().removeButtonListener(button));
    }
}
