package com.welnemex.framework.chroma.service;

import android.content.Context;
import android.net.ConnectivityManager;

import com.welnemex.application.NodeApplication;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.web.HttpUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudReportsTest extends ChromaTestCase {

    private final List<String> versions = new CopyOnWriteArrayList<>();
    /**
     * Versions are stored as "major.minor" strings, the form the assertions compare.
     */
    private final List<String> updates = new CopyOnWriteArrayList<>();

    @Test
    public void anIncompatibleColorSetIsReportedToTheCloudWhenOnline() throws Exception {
        ChromaModuleInfo info = new ChromaModuleInfo(0, "2100000000AA", "2.1", new ArrayList<>());
        ColorSet colorSet = new ColorSet("cs-interior", "ACME", "Interior", 1700000000L);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back after the offline step.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network the service treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NodeApplication.getChromaServiceClient().registerNotifications("offline@example.com", info, colorSet);
        // The service handles requests one after another: once this one is answered, the report
        // before it has been dropped.
        NodeApplication.getChromaServiceClient().lookupVendor("NOPE");
        // The only event is the failure of the NOPE lookup, which means the offline report before
        // it was handled.
        await(() -> events.size() == 1);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        NodeApplication.getChromaServiceClient().registerNotifications("ann@example.com", info, colorSet);
        // This overload takes a subject, and only the first message's body is checked.
        NodeApplication.getChromaServiceClient().registerNotifications("bob@example.com", "Wrong colours", info, colorSet);
        // Exactly two messages arrive, so the report made while offline was never sent.
        await(() -> cloud.automatedMessages().size() == 2);

        Map<String, String> message = cloud.automatedMessages().get(0);
        // A report without a subject gets this default subject.
        assertEquals("Chroma device doesn't work with selected color set.", message.get("automated_message[subject]"));
        String body = message.get("automated_message[body]");
        assertTrue(body.contains("ann@example.com") && body.contains("2100000000AA") && body.contains("cs-interior")
                && body.contains("ACME"));
        assertEquals("Wrong colours", cloud.automatedMessages().get(1).get("automated_message[subject]"));
    }

    @Test
    public void aNodeOlderThanTheCurrentFirmwareNeedsAnUpdate() throws Exception {
        StatusAdapter listener = new StatusAdapter() {
            @Override
            public void onFirmwareVersionReceived(NodeDevice device) {
                versions.add(device.getFirmwareVersion());
            }

            @Override
            public void onFirmwareUpdateRequired(NodeDevice device) {
                updates.add(device.getFirmwareVersion());
            }
        };
        DefaultNotifier.instance().addStatusListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeStatusListener(listener));
        // The current release is 21.3.
        cloudData("ext_api/firmware_releases/current", "{\"version\": \"21.3\", \"version_major\": 21, "
                + "\"version_minor\": 3, \"hex_file_url\": \"http://localhost/fw.hex\"}");

        connectWithVersion(21, 3);
        connectWithVersion(20, 9);
        connectWithVersion(21, 2);
        awaitChecks();
        // 21.3 equals the current release and is not flagged. 20.9 and 21.2 are older and are
        // recorded in connection order.
        assertEquals(List.of("20.9", "21.2"), updates);

        // The stub is not served at this address, so the release cannot be fetched, and version
        // 1.0 is then not flagged.
        System.setProperty(HttpUtil.CLOUD_URL_PROPERTY, "http://localhost:9");
        connectWithVersion(1, 0);
        awaitChecks();
        assertEquals(List.of("20.9", "21.2"), updates);
    }

    /**
     * The checks run one after another on the notifier's worker: a task handed on after them ends
     * after them.
     */
    private static void awaitChecks() throws InterruptedException {
        // A task queued behind the checks counts the latch down, so a successful wait means the
        // checks are finished.
        CountDownLatch checked = new CountDownLatch(1);
        ((DefaultNotifier) DefaultNotifier.instance()).submit(checked::countDown);
        assertTrue(checked.await(5, TimeUnit.SECONDS));
        // Tasks waiting on the main looper run before the caller asserts.
        idleMainLooper();
    }

    /**
     * A node's check is handed on before its version is reported.
     */
    private void connectWithVersion(int major, int minor) throws Exception {
        connectNode();
        send(versionFrame(major, minor));
        // Waiting for the version report means this node's check has already been handed on.
        await(() -> versions.contains(major + "." + minor));
    }
}
