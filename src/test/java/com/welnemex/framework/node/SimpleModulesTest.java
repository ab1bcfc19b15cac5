/*
 * Checks the exact commands that luma, thermocouple and barcode calls write, and how thermocouple
 * rates are clamped. It also checks how thermocouple and barcode frames reach listeners registered
 * on the shared DefaultNotifier. Each listener filters by its own module and is removed after the
 * test.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.TimeStampReading;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Luma, thermocouple and barcode modules.
 */
public class SimpleModulesTest extends ModuleTestCase {

    @Test
    public void lumaModesAndStrobe() throws Exception {
        attach(0, 0, NONE, 0);
        LumaSensor luma = node.findSensor(NodeEnums.ModuleType.LUMA);
        luma.setLumaMode((short) 3);
        luma.setLumaStrobe(2.5f);
        luma.startSensor();
        luma.stopSensor();
        // One await covers all four calls, so they must be written in call order with nothing
        // between them. Mode 3 and the strobe go out as given; start is sent as mode 255 and stop
        // as mode 0.
        awaitCommand("$LUMA,3$$LUMASTROBE,2.5$$LUMA,255$$LUMA,0$");
    }

    @Test
    public void thermocoupleStreamsReadingsAndClampsItsRates() throws Exception {
        attach(NONE, 0, 7, 0);
        ThermocoupleSensor thermocouple = node.findSensor(NodeEnums.ModuleType.THERMOCOUPLE);
        List<SensorReading<Float>> readings = new CopyOnWriteArrayList<>();
        ThermocoupleSensor.ThermaCoupleListener listener = (sensor, reading) -> {
            if (sensor == thermocouple) {
                readings.add(reading);
            }
        };
        DefaultNotifier.instance().addThermaCoupleListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeThermaCoupleListener(listener));

        thermocouple.startSensor();
        // Rates above 32767 are capped and negative ones become 0. So 50000 and -5 go out as 32767
        // and 0, and then -1 and 40000 go out as 0 and 32767.
        thermocouple.setStreamModeThermocouple(true, 50000, -5);
        thermocouple.setStreamModeThermocouple(true, -1, 40000);
        thermocouple.stopSensor();
        awaitCommand("$TCPL,1,0,0$$TCPL,1,32767,0$$TCPL,1,0,32767$$TCPL,0,0,0$");

        // The frame is prefix 9, code 1 and a little-endian float. It carries no device time, so
        // the host stamps the reading.
        send(frame(9, 1, floatLE(412.75f)));
        awaitSize(readings, 1);
        assertEquals(412.75f, readings.get(0).getValue(), 0f);
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_HOST, readings.get(0).getTimeStampSource());
    }

    @Test
    public void barcodesReachTheListenerWithoutTerminatorOrLeftovers() throws Exception {
        attach(9, 0, NONE, 0);
        BarCodeScanner scanner = node.findSensor(NodeEnums.ModuleType.BARCODE);
        List<String> codes = new CopyOnWriteArrayList<>();
        BarCodeScanner.BarCodeScannerListener listener = (module, code) -> {
            if (module == scanner) {
                codes.add(code.getValue());
            }
        };
        DefaultNotifier.instance().addBarCodeScannerListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeBarCodeScannerListener(listener));

        scanner.requestBarCodeScan();
        scanner.startSensor();
        scanner.stopSensor();
        // A scan request writes BARC 1, start writes BARC 2 and stop writes BARC 0, in call order.
        awaitCommand("$BARC,1$$BARC,2$$BARC,0$");

        // The shorter second code must not pick up the tail of the first.
        send(frame(12, 12, ascii("9780201633610"), bytes(0)), frame(12, 12, ascii("42"), bytes(0)));
        // Each frame ends its code with a zero byte. Exactly two codes must arrive, and the second
        // must be the two characters alone.
        awaitSize(codes, 2);
        assertEquals(Arrays.asList("9780201633610", "42"), codes);
    }
}
