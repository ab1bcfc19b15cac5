/*
 * Exercises NodeManager's lookups, its replace-on-add rule, its index operations, its connection
 * filters and its searches under concurrent writes, plus a few CollectionUtility helpers. Every
 * node comes from node(), a NodeDevice whose transport does nothing. Only its address, name,
 * connection handle, controller and connection flag take part in the checks. connected() sets the
 * flag where a test needs connected nodes. The two controller fields let any lookup that matches
 * on controller tell nodes apart.
 */
package com.welnemex.framework.manager;

import com.welnemex.CollectionUtility;
import com.welnemex.framework.android.bluetooth.BluetoothService;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.interfaces.CommunicationController;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Nodes are equal when address and connection handle are; AndroidNodeDevice keeps one node per
 * address in a NodeManager. The controllers are links as the app's nodes have.
 */
public class DeviceManagerTest {

    /**
     * Two separate BluetoothService instances, so a node can belong to one controller and not the
     * other in controller and channel lookups.
     */
    private final CommunicationController first = new BluetoothService();
    private final CommunicationController second = new BluetoothService();

    @Test
    public void nodeManagerFindsNodesByAddressNameHandleAndController() {
        NodeManager nodes = new NodeManager();
        NodeDevice alpha = node("00:00:00:00:00:01", "Alpha", 1, first);
        NodeDevice beta = node("00:00:00:00:00:02", "Beta", 2, second);
        assertTrue(nodes.add(alpha));
        assertTrue(nodes.add(beta));
        // Null is refused with false and is not stored, which is why the size below is still 2.
        assertFalse(nodes.add(null));

        assertEquals(2, nodes.size());
        assertSame(beta, nodes.findFromAddress("00:00:00:00:00:02"));
        assertNull(nodes.findFromAddress("00:00:00:00:00:03"));
        assertSame(alpha, nodes.findFromName("Alpha"));
        assertNull(nodes.findFromName("Gamma"));
        // A handle lookup needs both the controller and the handle to match. Handle 1 under second
        // finds nothing, and a null handle matches no node.
        assertSame(alpha, nodes.findFromConnectionHandle(first, 1));
        assertNull(nodes.findFromConnectionHandle(second, 1));
        assertNull(nodes.findFromConnectionHandle(first, null));
        assertEquals(Set.of(beta), nodes.findFromChannel(second));
        // A null channel gives an empty set rather than null.
        assertTrue(nodes.findFromChannel(null).isEmpty());
    }

    @Test
    public void addingAnEqualNodeReplacesTheStoredOneAndIndexOperationsAgree() {
        NodeManager nodes = new NodeManager();
        NodeDevice old = node("00:00:00:00:00:01", "Old", 1, first);
        NodeDevice other = node("00:00:00:00:00:02", "Other", 2, first);
        // This node has old's address but handle 2, so it counts as a separate node and add
        // returns true.
        NodeDevice otherHandle = node("00:00:00:00:00:01", "Other handle", 2, first);
        nodes.add(old);
        nodes.add(other);
        assertTrue(nodes.add(otherHandle));

        NodeDevice renamed = node("00:00:00:00:00:01", "Renamed", 1, first);
        // Address and handle both equal old's, so add returns false but swaps the stored node for
        // renamed. The size stays 3, and the name "Old" no longer resolves.
        assertFalse(nodes.add(renamed));
        assertEquals(3, nodes.size());
        assertSame(renamed, nodes.get(old));
        assertSame(renamed, nodes.findFromName("Renamed"));
        assertNull(nodes.findFromName("Old"));

        // For every index, get(i) and findFirstOccurrence must agree, and together the indexes
        // must reach every stored node.
        Set<NodeDevice> seen = new HashSet<>();
        for (int i = 0; i < nodes.size(); i++) {
            NodeDevice at = nodes.get(i);
            assertEquals(i, nodes.findFirstOccurrence(at));
            seen.add(at);
        }
        assertEquals(nodes.all(), seen);
        // Index 3 is past the end of three nodes, so get returns null instead of throwing.
        assertNull(nodes.get(3));
        NodeDevice absent = node("00:00:00:00:00:09", "Absent", 1, first);
        assertEquals(-1, nodes.findFirstOccurrence(absent));
        // Asking get for a node that is not stored hands the argument itself back.
        assertSame(absent, nodes.get(absent));

        NodeDevice atOne = nodes.get(1);
        assertSame(atOne, nodes.removeAt(1));
        assertEquals(-1, nodes.findFirstOccurrence(atOne));
        // After the removal only two nodes are left, so index 2 is out of range and gives null.
        assertNull(nodes.removeAt(2));
        // Clearing the set that all() returns leaves the manager untouched, so the size is still
        // 2.
        nodes.all().clear();
        assertEquals(2, nodes.size());
        assertTrue(nodes.remove(nodes.get(0)));
        assertFalse(nodes.remove(null));
        nodes.add(atOne);
        nodes.clear();
        assertEquals(0, nodes.size());
    }

    @Test
    public void connectionFiltersMatchStatusAndTheControllerInstance() {
        NodeManager nodes = new NodeManager();
        NodeDevice connectedFirst = connected(node("00:00:00:00:00:01", "A", 1, first));
        NodeDevice connectedSecond = connected(node("00:00:00:00:00:02", "B", 2, second));
        NodeDevice idle = node("00:00:00:00:00:03", "C", 3, first);
        for (NodeDevice node : List.of(connectedFirst, connectedSecond, idle)) {
            nodes.add(node);
        }

        // findByConnectionStatus returns a list, which is compared as a set because its order is
        // not asserted.
        assertEquals(Set.of(connectedFirst, connectedSecond), new HashSet<>(nodes.findByConnectionStatus(true)));
        assertEquals(List.of(idle), nodes.findByConnectionStatus(false));
        assertEquals(List.of(connectedFirst), nodes.findAllConnected(first));
        // A different BluetoothService instance matches none of the connected nodes, so matching
        // goes by the controller instance, not by its type.
        assertTrue(nodes.findAllConnected(new BluetoothService()).isEmpty());
    }

    @Test
    public void searchesStaySoundWhileAnotherThreadAddsAndRemoves() throws Exception {
        NodeManager nodes = new NodeManager();
        for (int i = 0; i < 50; i++) {
            // Gives addresses 00:00:00:00:01:00 up to 00:00:00:00:01:31 (i in two-digit hex), all
            // on first.
            nodes.add(node(String.format("00:00:00:00:01:%02X", i), "N" + i, i, first));
        }
        // coming uses second, so the churn never changes the set of nodes on first.
        NodeDevice coming = node("00:00:00:00:02:00", "Coming", 0, second);
        AtomicBoolean done = new AtomicBoolean();
        // Keeps adding and removing coming until done is set, so the searches on the main thread
        // run against a set that is changing.
        Thread churn = new Thread(() -> {
            while (!done.get()) {
                nodes.add(coming);
                nodes.remove(coming);
            }
        });
        churn.start();
        try {
            for (int i = 0; i < 2000; i++) {
                // No search may throw, and none may find a node that never exists, while the other
                // thread writes.
                assertNull(nodes.findFromName("Missing"));
                assertNull(nodes.findFromAddress("00:00:00:00:03:00"));
                assertEquals(0, nodes.findByConnectionStatus(true).size());
                assertTrue(nodes.findFromChannel(first).size() >= 50);
            }
        } finally {
            // Runs even when an assertion fails, so the churn thread always stops and is joined
            // before the test ends.
            done.set(true);
            churn.join();
        }
    }

    @Test
    public void collectionUtilityIndexesSetsInIterationOrderAndCombinesCollections() {
        Set<String> set = new LinkedHashSet<>(List.of("a", "b", "c"));
        // Indexes follow the LinkedHashSet's insertion order, so for a, b, c the element c is at
        // 2.
        assertEquals(2, CollectionUtility.IndexOf(set, "c"));
        assertEquals(-1, CollectionUtility.IndexOf(set, "z"));
        assertEquals("b", CollectionUtility.ElementAt(set, 1));
        assertNull(CollectionUtility.ElementAt(set, 3));
        // A new String that equals "a" but is not the literal's instance, so assertSame proves
        // GetElement returns the stored object.
        String stored = new String("a");
        Set<String> holding = new HashSet<>(Set.of("x"));
        holding.add(stored);
        assertSame(stored, CollectionUtility.GetElement(holding, "a"));
        assertNull(CollectionUtility.GetElement(holding, "z"));
        assertEquals("b", CollectionUtility.RemoveAt(set, 1));
        // After b is removed two elements are left, so index 2 gives null.
        assertNull(CollectionUtility.RemoveAt(set, 2));
        assertEquals(List.of("a", "c"), new ArrayList<>(set));

        // Duplicates within and across the inputs collapse: 1,2,2,3 with 3,4 gives four elements.
        Collection<Integer> union = CollectionUtility.union(List.of(1, 2, 2, 3), List.of(3, 4));
        assertEquals(4, union.size());
        assertEquals(Set.of(1, 2, 3, 4), new HashSet<>(union));
        // Keeps the first collection's order and its duplicates and drops what the second lacks:
        // 3,5,1,1 against 1,3,4 gives 3,1,1.
        assertEquals(List.of(3, 1, 1), CollectionUtility.intersection(List.of(3, 5, 1, 1), Set.of(1, 3, 4)));
        // The cast makes the call bind with a Collection-typed second argument instead of a Set,
        // and the result must be the same.
        assertEquals(List.of(3, 1, 1), CollectionUtility.intersection(List.of(3, 5, 1, 1), (Collection<Integer>) List.of(1, 3, 4)));
        assertTrue(CollectionUtility.intersection(List.of(1), List.of(2)).isEmpty());
    }

    /**
     * Marks the node connected and returns the same node, so it can wrap node() inline.
     */
    private static NodeDevice connected(NodeDevice node) {
        node.isConnected(true);
        return node;
    }

    private static NodeDevice node(String address, String name, int handle, CommunicationController controller) {
        // sendBytes, connect and disconnect do nothing, so these nodes never touch a real link.
        NodeDevice node = new NodeDevice(controller, address) {
            @Override
            public boolean sendBytes(byte[] buffer, int offset, int length) {
                return false;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }
        };
        node.setName(name);
        node.setConnectionHandle(handle);
        return node;
    }
}
