/*
 * Checks DataLogSetting in both directions. Each request method writes a command string to the
 * node, and each reply frame reaches a DataLoggingListener through the shared DefaultNotifier.
 * listen() records every callback as a short string, reading the value back from the setting, so
 * both the order and the content of events are asserted. The second test shows that a log time
 * frame gives the next CLIMA readings a logged time stamp.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.DataLogSetting.DataType;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.TimeStampReading;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class DataLogSettingTest extends ModuleTestCase {

    @Test
    public void commandsGoOutAndRepliesReachTheDataLoggingListener() throws Exception {
        connectNode();
        // Waits out the command sent on connect, so only the commands below are compared.
        awaitCommand("$DLOGA$");
        DataLogSetting log = node.getDatalogSettings();
        List<String> events = listen(log);

        // Only whole seconds go out, so 1_700_000_123_456 ms is sent as 1700000123.
        log.requestStart(new Date(1_700_000_123_456L));
        log.requestStop();
        log.requestPeriod((byte) 30);
        log.requestAllowedState(true);
        log.requestFreeMemorySpace();
        log.requestAllReadings();
        log.requestReadingsbyType(DataType.DataTypeTherma, (short) 10);
        log.requestReadingsbyType(DataType.DataTypeClima, new Date(1_700_000_000_999L), new Date(1_700_003_600_000L));
        // In the expected stream the data type Therma goes out as 3 and Clima as 4. Range dates
        // are cut to seconds, so 1_700_000_000_999 ms becomes 1700000000.
        awaitCommand("$DLOG,1700000123$$DLOG?$$DLOG,0$$DLOG?$$DLOGP,30$$DLOGA,1$$DLOGA$$DLOGFREE$"
                + "$DLOGFETCH$$DLOGFETCH,3,10$$DLOGFETCHRNG,4,1700000000,1700003600$");
        log.requestEntryCountByType(DataType.DataTypeClima, true);
        awaitCommand("$DLOGFETCH,4,1");

        // Block ranges must run forwards from block 0 or later; a bad one sends nothing.
        log.cancelFetchOperation();
        assertThrows(IllegalArgumentException.class, () -> log.clearMemory((byte) 5, (byte) 2));
        assertThrows(IllegalArgumentException.class, () -> log.clearMemory((byte) -1, (byte) 2));
        log.clearMemory((byte) 2, (byte) 5);
        log.clearMemory();
        // Cancel, block clear and full clear each write their own command, in call order.
        awaitCommand("$DLOGC$$DLOGCBB,2,5$$DLOGCLEAR$");

        // The reply subtypes give logging state, period, allowed state, free space, entry count
        // and completion, and a completion byte of 1 or 0 names the erase or the fetch.
        send(frame(0x20, 1, bytes(1)), frame(0x20, 2, bytes(30)), frame(0x20, 3, bytes(1)),
                frame(0x20, 4, intLE(123456)), frame(0x20, 6, intLE(70000)),
                frame(0x20, 5, bytes(1)), frame(0x20, 5, bytes(0)));
        awaitSize(events, 7);
        // An entry count of 70000 comes through whole, so the count is wider than 16 bits.
        assertEquals(Arrays.asList("logging true", "period 30", "allowed true", "free 123456", "entries 70000",
                "done MemEraseComplete", "done DataFetchComplete"), events);

        // Zero bytes turn the logging and allowed flags back off, each with its own callback.
        send(frame(0x20, 1, bytes(0)), frame(0x20, 3, bytes(0)));
        awaitSize(events, 9);
        assertEquals(Arrays.asList("logging false", "allowed false"), events.subList(7, 9));
    }

    @Test
    public void aLoggedClimaReadingCarriesItsLogTimeOnce() throws Exception {
        attach(1, 0, NONE, 0);
        List<String> values = new CopyOnWriteArrayList<>();
        List<SensorReading<?>> readings = new CopyOnWriteArrayList<>();
        listenToClima(node.findSensor(NodeEnums.ModuleType.CLIMA), values, readings);

        long before = System.currentTimeMillis();
        // The log time is sent in seconds, and the reading after it is stamped 1_700_000_000 ×
        // 1000 ms.
        send(frame(0x20, 0x88, intLE(1_700_000_000)), frame(4, 0, intLE(215), intLE(100900)));
        // A time-stamped entry adds its delta (ms) to the log time.
        send(frame(0x20, 0x88, intLE(1_700_000_600)), frame(4, 17, shortLE(4000), shortLE(500)));
        // No log time precedes this frame, so the reading falls back to host time.
        send(frame(4, 1, shortLE(3900)));
        awaitSize(values, 4);

        assertEquals(Arrays.asList("temperature 21.5", "pressure 100900", "humidity 40.0", "humidity 39.0"), values);
        assertEquals(1_700_000_000_000L, readings.get(0).getTimeStamp().getTime());
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_DATALOGGED, readings.get(0).getTimeStampSource());
        // 1_700_000_600 s plus the 500 ms delta gives 1_700_000_600_500.
        assertEquals(1_700_000_600_500L, readings.get(2).getTimeStamp().getTime());
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_DATALOGGED, readings.get(2).getTimeStampSource());
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_HOST, readings.get(3).getTimeStampSource());
        assertTrue(readings.get(3).getTimeStamp().getTime() >= before);
    }

    private List<String> listen(DataLogSetting log) {
        List<String> events = new CopyOnWriteArrayList<>();
        // Every callback ignores other nodes and reads its value back from the setting, except the
        // entry count, which arrives only as an argument.
        DataLogSetting.DataLoggingListener listener = new DataLogSetting.DataLoggingListener() {
            @Override
            public void onStatusUpdated(NodeDevice device) {
                if (device == node) {
                    events.add("logging " + log.isDataLoggingOn());
                }
            }

            @Override
            public void onOperationCompleted(NodeDevice device, DataLogSetting.Operation operation) {
                if (device == node) {
                    events.add("done " + operation);
                }
            }

            @Override
            public void onAllowedStateUpdated(NodeDevice device) {
                if (device == node) {
                    events.add("allowed " + log.isAllowedState());
                }
            }

            @Override
            public void onPeriodUpdated(NodeDevice device) {
                if (device == node) {
                    events.add("period " + log.getPeriod());
                }
            }

            @Override
            public void onTotalEntryCountTransmitted(NodeDevice device, int count) {
                if (device == node) {
                    events.add("entries " + count);
                }
            }

            @Override
            public void onFreeSpaceTransmitted(NodeDevice device) {
                if (device == node) {
                    events.add("free " + log.getFreeSpace());
                }
            }
        };
        // The notifier is shared across tests, so the listener is removed after this test to keep
        // it from recording during a later one.
        DefaultNotifier.instance().addDataLoggingListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeDataLoggingListener(listener));
        return events;
    }
}
