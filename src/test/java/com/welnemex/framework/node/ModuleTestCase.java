/*
 * Gives module tests a node that has taken in chosen module types on ports A and B, and a way to
 * collect Clima readings. attach sends a version frame and an all-modules reply, then blocks until
 * the node reports itself initialized and the battery command has gone out. listenToClima puts
 * four listeners on the DefaultNotifier instance. Each listener goes through record, which keeps
 * only the given sensor's events, and all four are removed after the test.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.dispatcher.Notifier;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.testing.NodeTestCase;

import java.io.IOException;
import java.util.List;

/**
 * A connected node with modules on its ports, as the device reports them.
 */
abstract class ModuleTestCase extends NodeTestCase {

    static final int NONE = -1;

    /**
     * Connects a node whose ports A and B carry the given module types and subtypes, waits until
     * it has taken them in and forgets the commands sent up to then.
     */
    protected void attach(int typeA, int subTypeA, int typeB, int subTypeB) throws IOException {
        connectNode();
        // Firmware 21.0 is reported before the module list. The three serials differ only in their
        // first byte, so each location gets its own.
        send(versionFrame(21, 0), allModulesFrame(typeA, subTypeA, 1, typeB, subTypeB, 1,
                bytes(0x10, 1, 2, 3, 4, 5), bytes(0xA0, 1, 2, 3, 4, 5), bytes(0xB0, 1, 2, 3, 4, 5)));
        await(node::isInitialized);
        awaitCommand("$BATT$");
    }

    protected static void awaitSize(List<?> events, int size) {
        // The check is "at least", not "exactly", so surplus events never make the wait hang; a
        // test that needs an exact count must assert it afterwards.
        await(() -> events.size() >= size);
    }

    /**
     * Records "kind value" and the reading of each Clima event from this sensor, in arrival order.
     */
    protected void listenToClima(ClimaSensor clima, List<String> values, List<SensorReading<?>> readings) {
        Notifier notifier = DefaultNotifier.instance();
        ClimaSensor.ClimaTemperatureListener temperature = (sensor, reading) -> record(clima, sensor, "temperature", reading, values, readings);
        ClimaSensor.ClimaPressureListener pressure = (sensor, reading) -> record(clima, sensor, "pressure", reading, values, readings);
        ClimaSensor.ClimaHumidityListener humidity = (sensor, reading) -> record(clima, sensor, "humidity", reading, values, readings);
        ClimaSensor.ClimaLightListener light = (sensor, reading) -> record(clima, sensor, "light", reading, values, readings);
        notifier.addClimaTemperatureListener(temperature);
        notifier.addClimaPressureListener(pressure);
        notifier.addClimaHumidityListener(humidity);
        notifier.addClimaLightListener(light);
        // Removing the listeners after the test keeps a later test's events out of these lists.
        afterTest(() -> {
            notifier.removeClimaTemperatureListener(temperature);
            notifier.removeClimaPressureListener(pressure);
            notifier.removeClimaHumidityListener(humidity);
            notifier.removeClimaLightListener(light);
        });
    }

    private static void record(ClimaSensor clima, ClimaSensor sensor, String kind, SensorReading<?> reading,
                               List<String> values, List<SensorReading<?>> readings) {
        // Identity, not equality, decides. With a temperature reading whose value is 21.5, the
        // call adds the reading and "temperature 21.5".
        if (sensor == clima) {
            readings.add(reading);
            values.add(kind + " " + reading.getValue());
        }
    }
}
