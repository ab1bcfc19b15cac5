/*
 * Holds the one-byte prefix codes that tag incoming data packets, plus a check for whether a
 * header byte is a known top-level code. Many values repeat (0x01, 0x02, 0x20 and others), so a
 * code has meaning only at its level: a top-level header such as OXA picks the family, and a
 * following byte is read against that family's sub-codes, as OxaSensor.processData does with the
 * OXA_* reading, baseline and status codes.
 */
package com.welnemex.framework.node;

/**
 * A class that contains the prefix byte codes of the incoming data packets.
 */
class PrefixByteCodes {
    static final byte HSA = 0x15; // 21
    static final byte KORE = 0x01;
    /**
     * ACC, GYRO, MAG, TS and MOTION_EVENT each take a distinct single bit: 0x01, 0x02, 0x04, 0x08
     * and 0x10.
     */
    static final byte ACC = 0x01;
    static final byte GYRO = 0x02;
    static final byte MAG = 0x04;
    static final byte TS = 0x08;
    static final byte MOTION_EVENT = 0x10;
    static final byte HSA_TRANSMISSION = 0x01;
    static final byte HSA_EVENT = 0x02;
    static final byte VIBRA_FREQ = 0x09;
    static final byte VIBRA_FFT = 0x0A;
    static final byte VIBRA_INPUT = 0x0B;
    static final byte ORI = 0X02;
    static final byte YPR = 0X01;
    static final byte QUAT = 0X02;
    static final byte IRTHRM = 0X03;
    static final byte IRTHRM_PFX_TS_MASK = 0x10;
    static final byte CLIMA = 0X04;
    static final byte CLIMA_TP = 0X00;
    static final byte CLIMA_H = 0X01;
    static final byte CLIMA_LUX = 0X03;
    static final byte CLIMA_PFX_TS_MASK = 0x10;
    static final byte STATUS = 0X05;
    static final byte STATUS_B = 0X00;
    static final byte STATUS_BUTTON_PUSH = 0X05;
    static final byte STATUS_BUTTON_RLS = 0X06;
    static final byte STATUS_MODULES = 0X07;
    static final byte STATUS_MOD_SUBTYPES = 0X08;
    static final byte STATUS_SERIAL = 0X09;
    static final byte STATUS_MOD_VER = 0X0A;
    static final byte STATUS_ALL_MODULES = 0X0B;
    static final byte STATUS_CRYPTO_DATA = 0x10;
    static final byte STATUS_QUIETMODE = 0x11;
    static final byte STATUS_VERSION = 0x12;
    static final byte STATUS_KORE_CONF = 0x14;
    static final byte STATUS_MODEL = 0x20;
    static final byte CHROMA = 0X06;
    static final byte CHROMA_RGBC = 0X00;
    static final byte CHROMA_CAL = 0X01;
    static final byte CHROMA_TEMP = 0X02;
    static final byte CHROMA_8_SENSE = 0X03;
    static final byte OXA = 0X07;
    static final byte OXA_READING_LEGACY = 0X00;  // used for legacy update streams that did not qualify to which port the reading belongs to.
    /**
     * OxaSensor.processData handles reading codes 0x00 to 0x02 alike, and likewise baseline codes
     * 0x11 to 0x13; it decodes a body only when it is exactly 4 bytes, read as a little-endian
     * float.
     */
    static final byte OXA_READING_PORT_A = 0X01;
    static final byte OXA_READING_PORT_B = 0X02;
    static final byte OXA_BASELINE_LEGACY = 0X11;  // used for legacy update streams that did not qualify to which port the baseline belongs to.
    static final byte OXA_BASELINE_PORT_A = 0X12;
    static final byte OXA_BASELINE_PORT_B = 0X13;
    /**
     * Shares 0x20 with DATA_LOG. Under OXA, its one-byte body indexes CO2CalibrationStatusCode, so
     * 0 is Unknown and 3 is InProgress.
     */
    static final byte OXA_STATUS = 0X20;
    static final byte DATA_LOG = 0X20;
    static final byte DATA_LOG_MODE = 0X01;
    static final byte DATA_LOG_PERIOD = 0X02;
    static final byte DATA_LOG_DLOGA = 0X03;
    static final byte DATA_LOG_DLOGFREE = 0X04;
    static final byte DATA_LOG_OPCOMPLETE = 0X05;
    static final byte DATA_LOG_ENTRY_COUNT = 0X06;
    /**
     * Declared int but set by casting 0x88 to byte, so it holds -120, the same value a byte header
     * of 0x88 widens to when compared.
     */
    static final int DATA_LOG_DATA = (byte) 0x88;
    static final byte GPS = 0X0A;
    static final byte PFX_GPRMC = 0x1;
    static final byte PFX_GPGGA = 0x2;
    static final byte PFX_GPGSA = 0x3;
    static final byte PFX_GPS_NOFIX = 0x4;
    static final byte PFX_THERMOCOUPLE = 0X09;
    static final byte PFX_BARCODE = 0X0C;
    static final byte PFX_IO = 0X0D;
    static final byte PFX_IO_UART_PINS = 0X05;
    static final byte PFX_IO_UART = 0X01;
    static final byte PFX_IO_PINS = 0X02;
    static final byte PFX_IO_A2D = 0X03;
    static final byte PFX_IO_IRQ = 0X04;
    static final byte LENGTH_OF_TIMESTAMP = 0x02;
    static final byte LENGTH_OF_MOTION_SENSOR_READING = 0x06;

    // Tests whether the header is one of the known top-level prefix codes.
    static boolean isValidPrefixCode(byte header){
        // Only top-level codes are matched, so 0x20 passes through DATA_LOG while 0x08 (TS) fails.
        return header == HSA ||
                header == KORE ||
                header == ORI ||
                header == IRTHRM ||
                header == CLIMA ||
                header == STATUS ||
                header == CHROMA ||
                header == OXA ||
                header == GPS ||
                header == DATA_LOG ||
                header == PFX_THERMOCOUPLE ||
                header == PFX_BARCODE ||
                header == PFX_IO;
    }
}
