/*
 * Base for the chroma tests. Before each test a CloudStub serves JSON files from a temporary
 * folder, the cloud URL system property points at it, a Recorder is registered with the shared
 * notifier, and the chroma service is initialised. Tests write cloud data with cloudData, using
 * moduleJson and interiorTable to build the JSON, and connect a node with connectChromaNode. A
 * reading is driven by waiting for the command the service writes and answering with
 * sendChromaReading. Reading results go to readings and every other chroma or match event goes to
 * events, both in arrival order.
 */
package com.welnemex.framework.chroma.service;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.reading.ChromaCalibrationFixture;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.HttpUtil;
import com.welnemex.framework.web.chroma.CalibrationItem;
import com.welnemex.stubs.CloudStub;
import com.welnemex.testing.NodeTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chroma tests run against the cloud's stand-in, started on loopback with data the test writes,
 * and the real ChromaService bound as an app binds it. Chroma and match events are recorded in
 * events, connection events in connectionEvents.
 */
public abstract class ChromaTestCase extends NodeTestCase {

    /**
     * Each test gets a fresh data folder, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected CloudStub cloud;
    /**
     * This list holds strings, vendors, colour-set lists and match lists in the order they arrive,
     * and tests tell them apart with instanceof and casts.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<>();
    protected final List<VTRGBCReading> readings = new CopyOnWriteArrayList<>();

    @Before
    public void startCloud() throws IOException {
        cloud = new CloudStub(folder.getRoot().toPath(), 0);
        // The URL property is set before initializeWithChromaService runs below.
        System.setProperty(HttpUtil.CLOUD_URL_PROPERTY, cloud.url());
        Recorder recorder = new Recorder();
        recordConnectionEvents();
        DefaultNotifier.instance().addChromaListener(recorder);
        DefaultNotifier.instance().addChromaMatchListener(recorder);
        // Only the listeners are removed here, while the stub is stopped in stopCloud.
        afterTest(() -> {
            DefaultNotifier.instance().removeChromaListener(recorder);
            DefaultNotifier.instance().removeChromaMatchListener(recorder);
        });
        initializeWithChromaService();
    }

    @After
    public void stopCloud() {
        cloud.stop();
        // Clearing the property leaves the next test to point it at its own stub.
        System.clearProperty(HttpUtil.CLOUD_URL_PROPERTY);
    }

    /**
     * Puts a file in the cloud's data folder, served at /path.
     */
    protected void cloudData(String path, String json) throws IOException {
        // ".json" is appended, so "ext_api/vendors/ACME" is written to ext_api/vendors/ACME.json.
        // Files.writeString replaces an existing file, which tests use to change data in the
        // middle of a test.
        Path file = folder.getRoot().toPath().resolve(path + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    protected final ColorSet interior = new ColorSet("cs-interior", "ACME", "Interior", 1700000000L);

    /**
     * The colour set's table for the batch holds patches 0, 5, 12 and 18 under their own names.
     */
    protected void interiorTable(ChromaCalibrationFixture fixture, int batch) throws Exception {
        StringBuilder colors = new StringBuilder();
        for (int patch : new int[]{0, 5, 12, 18}) {
            double[] lab = fixture.labD50(patch);
            colors.append(String.format(Locale.ROOT, "{\"name\": \"Patch %d\", \"L\": %f, \"a\": %f, \"b\": %f},",
                    patch, lab[0], lab[1], lab[2]));
        }
        // This drops the comma after the last of the four patches, so the list is never empty when
        // trimmed.
        colors.setLength(colors.length() - 1);
        // Tables are stored per colour set and per batch, so a match uses only the table of the
        // batch it names.
        cloudData("ext_api/color_sets/cs-interior/lookup_tables/" + batch, String.format(Locale.ROOT,
                "[{\"color_set\": \"cs-interior\", \"batch\": %d, \"colors\": [%s]}]", batch, colors));
    }

    @SuppressWarnings("unchecked")
    protected List<ChromaMatchColor> lastMatches() {
        // Callers must have waited until the last event is a List, or this cast fails.
        return (List<ChromaMatchColor>) events.get(events.size() - 1);
    }

    protected static String moduleJson(String serial, String model, int batch, List<CalibrationItem> calibration) {
        StringBuilder json = new StringBuilder(String.format(Locale.ROOT,
                "{\"serial\": \"%s\", \"model\": \"%s\", \"batch\": %d, \"calibration\": [", serial, model, batch));
        for (CalibrationItem item : calibration) {
            json.append(String.format(Locale.ROOT, "{\"red\": %s, \"green\": %s, \"blue\": %s, \"clear\": %s},",
                    item.getRedSense(), item.getGreenSense(), item.getBlueSense(), item.getClearSense()));
        }
        // The calibration must not be empty: the last character is then the comma after the last
        // item, which becomes the closing bracket.
        json.setCharAt(json.length() - 1, ']');
        return json.append('}').toString();
    }

    /**
     * Connects a node that reports a chroma module of the subtype on port A with the six-byte
     * serial, and waits for the setup to end either way.
     */
    protected NodeDevice connectChromaNode(int subType, byte[] serial) throws IOException {
        NodeDevice node = connectNode();
        // A version 21.0 frame is sent before the all-modules frame that reports the module with
        // this subtype and serial.
        send(versionFrame(21, 0), allModulesFrame(4, subType, 0, -1, 0, 0, bytes(0, 0, 0, 0, 0, 1), serial,
                new byte[6]));
        // The wait accepts either outcome, so a setup that fails returns instead of timing out.
        await(() -> connectionEvents.contains("init completed " + node.getAddress())
                || connectionEvents.contains("init failed " + node.getAddress()));
        return node;
    }

    protected static String hex(byte[] serial) {
        StringBuilder text = new StringBuilder();
        for (byte b : serial) {
            // Formatter prints a negative byte as its unsigned value, so bytes(0x21, 0, 0, 0,
            // 0x40, 1) gives "210000004001" and -1 gives "FF".
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    /**
     * Sends the device's reply to a reading request: clear, red, green and blue sense.
     */
    protected void sendChromaReading(int[] sense) throws IOException {
        // Clear is sent as the sum of red, green and blue, for example 100, 200 and 300 give 600.
        // Each value goes out as a little-endian short.
        send(frame(6, 0, shortLE(sense[0] + sense[1] + sense[2]), shortLE(sense[0]), shortLE(sense[1]), shortLE(sense[2])));
    }

    /**
     * Requests a reading of the patch from the module and waits for its converted result.
     */
    protected VTRGBCReading read(ChromaDevice chroma, ChromaCalibrationFixture fixture, int patch, boolean withBatch)
            throws IOException {
        // The count taken first makes readings.get(count) the reading for this request.
        int count = readings.size();
        if (withBatch) {
            chroma.requestChromaReading();
        } else {
            chroma.requestReadingWithoutBatch();
        }
        // Model 3.0 modules are read with the TRI command and every other model with VERA. Waiting
        // for it means the reply answers this request.
        awaitCommand(chroma.getChromaModuleInfo().getModel().equals("3.0") ? "$$$TRI,2,8,0,1,1$" : "$VERA,255,3,0,205$");
        sendChromaReading(fixture.sense(patch));
        await(() -> readings.size() > count);
        return readings.get(count);
    }

    protected static double deltaE(VTRGBCReading reading, double[] labD50) {
        // The comparison is deltaE2000 between the reading's D50 Lab and the expected D50 Lab.
        return VTRGBCReading.deltaE2000(reading.getD50L(), reading.getD50a(), reading.getD50b(),
                labD50[0], labD50[1], labD50[2]);
    }

    /**
     * This inner class writes to the outer lists, which is why they are copy-on-write lists.
     */
    private class Recorder implements ChromaDevice.ChromaListener, ChromaDevice.ChromaMatchListener {

        @Override
        public void onChromaReadingReceived(ChromaModuleInfo info, VTRGBCReading reading) {
            readings.add(reading);
        }

        @Override
        public void onChromaTemperatureReading(ChromaDevice chroma, Float temp) {
            events.add("temperature " + temp);
        }

        @Override
        public void onWhitePointCalComplete(ChromaDevice chroma, boolean isSuccess) {
            events.add("white point " + isSuccess);
        }

        @Override
        public void onVendorLookup(ChromaMatchVendor vendor, List<ColorSet> colorSets) {
            events.add(vendor);
            // A vendor lookup adds two entries, so event counts grow by two per lookup.
            events.add(colorSets);
        }

        @Override
        public void onVendorRegistrationFailed(String vendorCode, String reason) {
            events.add("registration failed " + vendorCode + ": " + reason);
        }

        @Override
        public void onIncompatibleColorSet(ChromaModuleInfo info, ColorSet colorSet) {
            events.add("incompatible " + colorSet.getName());
        }

        @Override
        public void onChromaMatchResults(ChromaModuleInfo info, VTRGBCReading reading, List<ChromaMatchColor> matches) {
            events.add(matches);
        }

        @Override
        public void onLabMatch(ColorSet set, ColorConverter.Lab color, List<ChromaMatchColor> matches) {
            events.add(matches);
        }
    }
}
