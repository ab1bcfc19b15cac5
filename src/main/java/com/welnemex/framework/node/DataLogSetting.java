/*
 * Sends data-logging commands to a device as $-delimited text through a CommunicationController
 * and decodes the device's binary replies. The request methods only send. The cached period, free
 * space, allowed state and logging state change only when processData routes a matching reply to a
 * process method, which stores the value and reports it through DefaultNotifier. requestStart,
 * requestStop and requestAllowedState(boolean) follow their command with a query, so the reply
 * refreshes the cache. The DataType and Operation enums map sensor types and completed operations
 * to the integers used on the wire.
 */
package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.util.Date;
import java.util.EventListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataLogSetting {
    /**
     * Every request method writes through this; it is final and set once by the constructor.
     */
    protected final CommunicationController communicationController;
    /**
     * Caches filled only from replies, period by processDlogPeriod and freeSpace by
     * processDlogFreeSpace; both read 0 until a reply arrives.
     */
    private int period = 0, freeSpace = 0;
    /**
     * Likewise false until processDlogAllowedStatus or processDlogStatus handles a reply.
     */
    private boolean allowedState = false, dataLoggingOn = false;

    DataLogSetting(CommunicationController controller) {
        this.communicationController = controller;
    }

    /*==============================================
    region Event Listeners
    ==============================================*/
    public interface DataLoggingListener extends EventListener {
        void onStatusUpdated(NodeDevice node);

        void onOperationCompleted(NodeDevice node, Operation operation);

        void onAllowedStateUpdated(NodeDevice node);

        void onPeriodUpdated(NodeDevice node);

        void onTotalEntryCountTransmitted(NodeDevice node, int count);

        void onFreeSpaceTransmitted(NodeDevice node);
    }

    /*==============================================
    Datalog Allowed Status
    ==============================================*/
    public boolean isAllowedState() {
        // Reflects the last allowed-state reply, not the last requestAllowedState(boolean) call.
        return this.allowedState;
    }

    /*==============================================
    Free Space
    ==============================================*/
    public int getFreeSpace() {
        // Last free-space value from a reply; requestFreeMemorySpace asks for a new one.
        return this.freeSpace;
    }

    /*==============================================
    Datalog Period
    ==============================================*/
    public int getPeriod() {
        // Last period reply; requestPeriod(byte) does not change it until the device answers.
        return this.period;
    }

    /*==============================================
    Datalog Status
    ==============================================*/
    public boolean isDataLoggingOn() {
        return this.dataLoggingOn;
    }

    /*==============================================
    Set Datalog Period
    ==============================================*/
    public void requestPeriod(byte period) {
        // Sends the period as a signed decimal byte, so requestPeriod((byte) 10) sends $DLOGP,10$.
        communicationController.sendString("$DLOGP," + period + "$");
    }

    /*==============================================
    Clear Memory Block to Block
    ==============================================*/
    public void clearMemory(byte startBlock, byte endBlock) {
        if (endBlock > 255) {
            throw new java.lang.IllegalArgumentException("End Block must be less than 255");
        }
        // Rejects inverted and negative ranges with IllegalArgumentException before anything is
        // sent; clearMemory(2, 5) sends $DLOGCBB,2,5$.
        if (endBlock < startBlock) {
            throw new java.lang.IllegalArgumentException("EndBlock must be greater than StartBlock");
        }
        if (startBlock < 0) {
            throw new java.lang.IllegalArgumentException("StartBlock must be greater than or equal to 0");
        }
        communicationController.sendString("$DLOGCBB," + startBlock + "," + endBlock + "$");
    }

    /*==============================================
    Start/Stop Datalog
    ==============================================*/

    /**
     * Request we start datalogging.
     */
    public void requestStart(@NotNull Date start_time) {
        // Whole seconds since the epoch, so a Date 90500 ms after the epoch sends $DLOG,90$. The
        // status query that follows lets the reply update isDataLoggingOn.
        long timeStamp = start_time.getTime() / 1000;
        communicationController.sendString("$DLOG," + timeStamp + "$");
        requestState();
    }

    /**
     * Request we stop datalogging.
     */
    public void requestStop() {
        // Stop is sent as a start time of 0, and the status query follows for the same reason as
        // in requestStart.
        communicationController.sendString("$DLOG,0$");
        requestState();
    }

    //endregion

    /*==============================================
    Request Allowed State
    ==============================================*/
    public void requestAllowedState() {
        // Query only; the one-byte reply under the DATA_LOG_DLOGA header is handled by
        // processDlogAllowedStatus.
        communicationController.sendString("$DLOGA$");
    }

    public void requestAllowedState(boolean enable) {
        // Sets the permission, then queries it, so the cached allowedState follows the device's
        // answer rather than the argument.
        communicationController.sendString("$DLOGA," + (enable ? "1" : "0") + "$");
        requestAllowedState();
    }

    /*==============================================
    Request Status Update
    ==============================================*/
    public void requestState() {
        // Query whose one-byte reply sets dataLoggingOn.
        communicationController.sendString("$DLOG?$");
    }

    /*==============================================
    Request Period Update
    ==============================================*/
    public void requestPeriod() {
        // Query form; the one-byte reply sets the cached period.
        communicationController.sendString("$DLOGP?$");
    }

    /*============================================
    *
    * DLOG Read Methods
    *
    ============================================*/

    /**
     * Request all entries.
     */
    public void requestAllReadings() {
        // No type or count fields, unlike the other fetch commands.
        communicationController.sendString("$DLOGFETCH$");
    }

    /**
     * Request a count of all available entries.
     *
     * @param type              The sensor type.
     * @param include_tx_entries Should we include transmitter readings.
     */
    public void requestEntryCountByType(@NotNull DataType type, boolean include_tx_entries) {
        // Builds $DLOGFETCH,type,flag,$ with a comma before the terminator; Clima with transmitter
        // entries sends $DLOGFETCH,4,1,$. toInteger is called on type, so null throws
        // NullPointerException.
        communicationController.sendString("$DLOGFETCH," + type.toInteger() + "," + (include_tx_entries ? "1," : "0,") + "$");
    }

    /*==============================================
    Request DLOG Entries
    ==============================================*/

    /**
     * Fetch N entries of the given type.
     *
     * @param type         The sensor type.
     * @param num_readings The number of readings to return.
     */
    public void requestReadingsbyType(@NotNull DataType type, short num_readings) {
        // Builds $DLOGFETCH,type,count$ with the count as signed decimal;
        // requestReadingsbyType(DataTypeOxa, 25) sends $DLOGFETCH,7,25$.
        StringBuilder cmd = new StringBuilder("$DLOGFETCH,");
        cmd.append(type.toInteger() + ",");
        cmd.append(num_readings + "$");
        communicationController.sendString(cmd.toString());
    }

    /**
     * Get the current free space of the datalog memory.
     */
    public void requestFreeMemorySpace() {
        communicationController.sendString("$DLOGFREE$");
    }

    /**
     * Request a range of entries.
     *
     * @param type The sensor type.
     * @param startTimestamp The time at which to start fetching entries.
     * @param endTimestamp The time at which to stop fetching entries.
     */
    public void requestReadingsbyType(@NotNull DataType type, Date startTimestamp, Date endTimestamp) {
        // Builds $DLOGFETCHRNG,type,start,end$; both Dates are dereferenced, so a null bound
        // throws NullPointerException.
        StringBuilder cmd = new StringBuilder("$DLOGFETCHRNG,");
        cmd.append(type.toInteger());
        cmd.append(",");
        // Whole seconds since the epoch, as requestStart sends them.
        cmd.append(startTimestamp.getTime() / 1000);
        cmd.append(",");
        cmd.append(endTimestamp.getTime() / 1000);
        cmd.append("$");
        communicationController.sendString(cmd.toString());
    }

    /**
     * Clear all data from the datalogger.
     */
    public void clearMemory() {
        communicationController.sendString("$DLOGCLEAR$");
    }

    /**
     * This command can be sent to stop Iterating Data.
     */
    public void cancelFetchOperation() {
        communicationController.sendString("$DLOGC$");
    }

    /**
     * Matches the header against the data-log reply codes and checks each one's expected length:
     * one byte for mode, period, allowed state and operation complete, four bytes for free space
     * and entry count. Returns false only for a listed header with the wrong length; any other
     * header returns true without touching the data.
     */
    boolean processData(NodeDevice node, byte header, byte[] data, int offset, int length) {
        switch (header) {
            case PrefixByteCodes.DATA_LOG_MODE:
                if (length == 1) {
                    processDlogStatus(node, data, offset);
                    return true;
                }
                break;
            case PrefixByteCodes.DATA_LOG_PERIOD:
                if (length == 1) {
                    processDlogPeriod(node, data, offset);
                    return true;
                }
                break;
            case PrefixByteCodes.DATA_LOG_DLOGA:
                if (length == 1) {
                    processDlogAllowedStatus(node, data, offset);
                    return true;
                }
                break;
            case PrefixByteCodes.DATA_LOG_DLOGFREE:
                if (length == 4) {
                    processDlogFreeSpace(node, data, offset);
                    return true;
                }
                break;
            case PrefixByteCodes.DATA_LOG_OPCOMPLETE:
                if (length == 1) {
                    processDlogOpComplete(node, data, offset);
                    return true;
                }
                break;
            case PrefixByteCodes.DATA_LOG_ENTRY_COUNT:
                if (length == 4) {
                    processDlogEntryCount(node, data, offset);
                    return true;
                }
                break;
            default:
                return true;
        }
        return false;
    }

    /**
     * Entry count.
     */
    protected void processDlogEntryCount(NodeDevice parent, byte[] data, int offset) {
        // Four-byte little-endian count; it is only dispatched, not cached in a field.
        int count = ByteUtilities.byteArrayToIntLE(data, offset);
        DefaultNotifier.instance().dispatchDataLogEntryCount(parent, count);
    }

    /**
     * Processes Datalog Operation Complete Command.
     */
    protected void processDlogOpComplete(NodeDevice parent, byte[] data, int offset) {
        // The byte is widened to int: 0 maps to DataFetchComplete, 1 to MemEraseComplete, and any
        // other value dispatches a null Operation.
        Operation op = Operation.fromInteger(data[offset]);
        DefaultNotifier.instance().dispatchDataLogCompleted(parent, op);
    }

    /**
     * Processes Datalog Free Space Command.
     */
    protected void processDlogFreeSpace(NodeDevice parent, byte[] data, int offset) {
        // Stored before the dispatch, so getFreeSpace already returns the new value while it runs.
        int freeSpace = ByteUtilities.byteArrayToIntLE(data, offset);
        this.freeSpace = freeSpace;
        DefaultNotifier.instance().dispatchDataLogDidTransmitFreeSpace(parent, freeSpace);
    }

    /*==============================================
    Process DLog Period Command
    ==============================================*/
    protected void processDlogPeriod(NodeDevice parent, byte[] data, int offset) {
        // The byte is signed, so a reply byte above 0x7F is stored as a negative period.
        byte period = data[offset];
        this.period = period;
        DefaultNotifier.instance().dispatchDataLogPeriod(parent, period);
    }

    /*==============================================
    Process DLog Allowed Status
    ==============================================*/
    protected void processDlogAllowedStatus(NodeDevice parent, byte[] data, int offset) {
        // Only exactly 1 counts as allowed; 0 and every other byte value give false. The field is
        // set before the dispatch.
        boolean allowed = (data[offset] == 1);
        this.allowedState = allowed;
        DefaultNotifier.instance().dispatchDataLogAllowedStatus(parent);
    }

    /*==============================================
    Process DLog Status Command
    ==============================================*/
    protected void processDlogStatus(NodeDevice parent, byte[] data, int offset) {
        // Same rule as the allowed state: only 1 means logging is on.
        boolean status = (data[offset] == 1);
        this.dataLoggingOn = status;
        DefaultNotifier.instance().dispatchDataLogStatus(parent);
    }

    //region enums

    /**
     * These are the datatypes available to be read.
     */
    public enum DataType {
        /**
         * Wire codes are Clima 4, Therma 3 and Oxa 7, and fromInteger and toInteger are inverses
         * over these three. The declaration order does not match the codes, so ordinal() cannot
         * stand in for them.
         */
        DataTypeClima,
        DataTypeOxa,
        DataTypeTherma;

        /**
         * Returns the data type from an integer.
         *
         * @return One of DataType, or null if unknown
         */
        @Nullable
        public static DataType fromInteger(@NotNull Integer i) {
            // Unboxes i, so a null argument throws NullPointerException; any code other than 3, 4
            // or 7 returns null.
            switch (i) {
                case 4:
                    return DataTypeClima;
                case 3:
                    return DataTypeTherma;
                case 7:
                    return DataTypeOxa;
                default:
                    return null;
            }
        }

        /**
         * Returns the integer representing this DataType.
         */
        public int toInteger() {
            switch (this) {
                case DataTypeClima:
                    return 0x04;
                case DataTypeTherma:
                    return 0x03;
                case DataTypeOxa:
                    return 0x07;
                default:
                    return -1;
            }
        }
    }

    /**
     * Completion codes from DATA_LOG_OPCOMPLETE replies: 0 for fetch complete, 1 for memory erase
     * complete. Here the codes equal the declaration order.
     */
    public enum Operation {
        DataFetchComplete,
        MemEraseComplete;

        @Nullable
        public static Operation fromInteger(int i) {
            // Unknown codes return null, which processDlogOpComplete passes on unchanged.
            switch (i) {
                case 0:
                    return DataFetchComplete;
                case 1:
                    return MemEraseComplete;
                default:
                    return null;
            }
        }

        public int toInteger() {
            switch (this) {
                case DataFetchComplete:
                    return 0;
                case MemEraseComplete:
                    return 1;
                default:
                    return -1;
            }
        }
    }
    //endregion
}
