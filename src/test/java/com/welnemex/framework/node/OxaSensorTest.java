/*
 * Drives OXA gas modules through the shared test node. Each test attaches modules and looks up the
 * OxaSensor. It then checks the exact command strings the library writes, and the readings,
 * baselines or CO2 calibration codes that device frames produce. Listeners sit on the shared
 * DefaultNotifier and filter by sender, so each frame is credited to one module only, and every
 * listener is removed after its test. awaitCommand consumes the text it matches, so each step's
 * commands must appear in the order the calls were made.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.OxaSensor.C02CalibrationListener.CO2CalibrationStatusCode;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.SensorReading;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class OxaSensorTest extends ModuleTestCase {

    /**
     * Shared by both listen() calls; the label each listener puts in front of its entries shows
     * which module got the event. The list is copy-on-write because listeners add to it on the
     * link's thread while the test reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void aCoModuleStreamsWithItsDefaultSettingsAndReportsReadingsAndBaseline() throws Exception {
        attach(3, 0, NONE, 0);
        OxaSensor co = node.getOxaSensor(NodeEnums.ModuleLocation.PortA);
        // Attaching this module writes one baseline query. Consuming it here means the later await
        // needs a second query.
        awaitCommand("$OXABP?,0$");
        listen(co, "");

        // CO: TIA gain 35k (5) and RLoad 10 (0); external reference (1), internal zero 20% (0),
        // positive bias (1), bias 0; shorting FET off (0) and 3-lead amperometric mode (3).
        co.startSensor();
        // Starting writes another baseline query right before the stream command. Its first field
        // is 1 for port A, while stopping below sends 0. The packed bytes are 5 << 2 | 0 = 20, 128
        // + 16 = 144 and 3.
        awaitCommand("$OXABP?,0$$OXA,1," + (5 << 2 | 0) + "," + (1 << 7 | 0 << 5 | 1 << 4 | 0) + "," + (0 << 7 | 3) + ",0,0$");
        // Codes 0x00 and 0x01 reach port A's listener as readings, and 0x11 and 0x12 as baselines.
        // The next test shows 0x02 and 0x13 going to port B.
        send(frame(7, 0x01, floatLE(12.5f)), frame(7, 0x12, floatLE(3.25f)),
                frame(7, 0x00, floatLE(13f)), frame(7, 0x11, floatLE(3.5f)));
        awaitSize(events, 4);
        assertEquals(Arrays.asList("reading 12.5", "baseline 3.25", "reading 13.0", "baseline 3.5"), events);
        // getBaseline holds the latest baseline frame, 3.5, not the first one.
        assertEquals(3.5f, co.getBaseline(), 0f);

        co.requestsetBaseline(2.5f);
        // Setting the baseline is followed at once by a query for it, with port A named as 0.
        awaitCommand("$OXABP,0,2.5$$OXABP?,0$");
        co.stopSensor();
        awaitCommand("$OXA,0$");
    }

    @Test
    public void framesAndCommandsOfTwoModulesKeepToTheirPorts() throws Exception {
        attach(3, 0, 3, 4);
        OxaSensor co = node.getOxaSensor(NodeEnums.ModuleLocation.PortA);
        OxaSensor no2 = node.getOxaSensor(NodeEnums.ModuleLocation.PortB);
        assertEquals(NodeEnums.ModuleSubType.NO2, no2.getSubtype());
        // NO2's default TIA gain of 120k converts by 120000.
        assertEquals(120000f, no2.getTiaGainSetting().toConversionUnit(), 0f);
        listen(co, "A ");
        listen(no2, "B ");

        // Interleaved frames still reach only their own port's listener, in the order sent.
        send(frame(7, 0x02, floatLE(7.5f)), frame(7, 0x13, floatLE(1.5f)), frame(7, 0x01, floatLE(0.25f)));
        awaitSize(events, 3);
        assertEquals(Arrays.asList("B reading 7.5", "B baseline 1.5", "A reading 0.25"), events);

        // Gain 7 and RLoad 3; reference 1, internal zero 3, bias sign 1, bias 13; FET 1, mode 7;
        // the period is capped at 32767 and a negative life becomes 0.
        no2.setStreamModeOxa(true, (short) 7, (short) 3, (short) 1, (short) 3, (short) 1, (short) 13, (short) 1,
                (short) 7, 40000, -1);
        // The first field is 2 for port B. The packed bytes are 7 << 2 | 3 = 31, 128 + 96 + 16 +
        // 13 = 253 and 128 + 7 = 135.
        awaitCommand("$OXA,2," + (7 << 2 | 3) + "," + (1 << 7 | 3 << 5 | 1 << 4 | 13) + "," + (1 << 7 | 7) + ",32767,0$");
        // The baseline commands name ports A and B 0-based.
        no2.requestsetBaseline(1.5f);
        awaitCommand("$OXABP,1,1.5$$OXABP?,1$");
    }

    @Test
    public void co2CalibrationCommandsAndStatusReachTheCalibrationListener() throws Exception {
        attach(NONE, 0, 3, 6);
        OxaSensor co2 = node.findSensor(NodeEnums.ModuleType.OXA);
        assertEquals(NodeEnums.ModuleSubType.CO2, co2.getSubtype());
        // Unlike the CO module, attaching a CO2 module writes no baseline query.
        assertFalse(commands().contains("$OXABP"));
        List<CO2CalibrationStatusCode> codes = new CopyOnWriteArrayList<>();
        // The listener receives each status code in frame order.
        co2.setOxaCalibrationListener((sensor, code) -> codes.add(code));

        co2.requestCO2BackgroundCalibration();
        co2.requestC02NitroCalibration();
        co2.cancelC02Calibration();
        // The three calibration commands must be written in call order, with no other command
        // between them.
        awaitCommand("$OXACO2BGCAL$$OXACO2NCAL$$OXACO2BGCALCANCEL$");

        // CO2 sets no internal zero, which fills its two bits: gain CO2 (8), RLoad 0; reference
        // 1, internal zero 3, bias sign 1, bias 0; FET 0, mode 3.
        co2.startSensor();
        // Port B gives 2 as the first field again. The bytes are 8 << 2 = 32, 128 + 96 + 16 = 240
        // and 3.
        awaitCommand("$OXA,2," + (8 << 2 | 0) + "," + (1 << 7 | 3 << 5 | 1 << 4 | 0) + "," + (0 << 7 | 3) + ",0,0$");

        // Code 0x20 carries one status byte: 3 maps to InProgress, 1 to Success and 2 to Fail.
        send(frame(7, 0x20, bytes(3)), frame(7, 0x20, bytes(1)), frame(7, 0x20, bytes(2)));
        awaitSize(codes, 3);
        assertEquals(Arrays.asList(CO2CalibrationStatusCode.InProgress, CO2CalibrationStatusCode.Success,
                CO2CalibrationStatusCode.Fail), codes);
    }

    /**
     * Registers one listener for both the reading and the baseline events of this module only, and
     * prefixes each entry with the label. Its removal is scheduled so it does not outlive the test
     * on the shared notifier.
     */
    private void listen(OxaSensor oxa, String label) {
        OxaSensor.OxaListener listener = new OxaSensor.OxaListener() {
            @Override
            public void onOxaUpdate(OxaSensor sender, SensorReading<Float> reading) {
                if (sender == oxa) {
                    events.add(label + "reading " + reading.getValue());
                }
            }

            @Override
            public void onOxaBaselineUpdate(OxaSensor sender, SensorReading<Float> reading) {
                if (sender == oxa) {
                    events.add(label + "baseline " + reading.getValue());
                }
            }
        };
        DefaultNotifier.instance().addOxaListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeOxaListener(listener));
    }
}
