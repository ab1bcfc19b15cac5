/*
 * Controls a GPS module through a CommunicationController and decodes its binary position frames.
 * requestGpsStreamingWithLocation records three streaming flags and sends a $GPS command, and
 * startSensor, stopSensor and requestGpsSleep are presets of it. processData checks each frame's
 * header and length, then hands a little-endian ByteBuffer to a decoder. GPRMC frames give
 * latitude, longitude, speed and heading; GPGGA frames give satellites, HDOP, altitude and fix
 * type; a no-fix frame carries no values. Each decoder reports through DefaultNotifier.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public class GPSSensor extends BaseSensor implements SensorAttributes.Streamable {
    /**
     * Set only by requestGpsStreamingWithLocation from the request arguments, not from device
     * replies.
     */
    private boolean streamingLocation, streamingAlitudeAndPrecision, streamingSattelites;
    private CommunicationController controller;

    GPSSensor(CommunicationController controller, NodeEnums.ModuleLocation location, String serial, byte version) {
        super(location, serial, NodeEnums.ModuleType.GPS, NodeEnums.ModuleSubType.NONE, version);
        this.controller = controller;
    }

    /*==============================================
    Location Streaming
    ==============================================*/
    public boolean isStreamingLocation() {
        return this.streamingLocation;
    }

    /*==============================================
    Altitude And Precision Streaming Status
    ==============================================*/
    public boolean isStreamingAlitudeAndPrecision() {
        return this.streamingAlitudeAndPrecision;
    }

    /*==============================================
    Sattelites Streaming Status
    ==============================================*/
    public boolean isStreamingSattelites() {
        return this.streamingSattelites;
    }

    /*==============================================
    Total Streaming Status
    ==============================================*/
    @Override
    public boolean isStreaming() {
        // True while any of the three requested streams is on.
        return this.streamingLocation | this.streamingAlitudeAndPrecision | this.streamingSattelites;
    }

    /*==============================================
    GPS Streaming Control
    ==============================================*/
    public void requestGpsStreamingWithLocation(boolean streamLocation, boolean streamAltAndPrecision, boolean streamSattelites, byte gpsUpdateRate) {
        // Flags are stored before sending; the rate byte is appended as signed decimal, so
        // startSensor sends $GPS,1,1,1,5$.
        streamingLocation = streamLocation;
        streamingAlitudeAndPrecision = streamAltAndPrecision;
        streamingSattelites = streamSattelites;
        StringBuilder cmd = new StringBuilder("$GPS,");
        cmd.append(streamLocation ? "1," : "0,");
        cmd.append(streamAltAndPrecision ? "1," : "0,");
        cmd.append(streamSattelites ? "1," : "0,");
        cmd.append(gpsUpdateRate);
        cmd.append("$");
        controller.sendString(cmd.toString());
    }

    /*==============================================
    Request GPS Power Down
    ==============================================*/
    public void requestGpsPowerDown() {
        // Sends only the power-down command and leaves the streaming flags alone, so isStreaming
        // can stay true after it.
        controller.sendString("$GPS_PD$");
    }

    /*==============================================
    Request GPS Sleep
    ==============================================*/
    public void requestGpsSleep() {
        // All streams off with rate 0, which sends $GPS,0,0,0,0$ and clears every flag.
        requestGpsStreamingWithLocation(false, false, false, (byte) 0);
    }

    /*==============================================
    Start Sensor
    ==============================================*/
    @Override
    public void startSensor() {
        this.requestGpsStreamingWithLocation(true, true, true, (byte) 5);
    }

    /*==============================================
    Stop Sensor
    ==============================================*/
    @Override
    public void stopSensor() {
        this.requestGpsSleep();
    }

    /**
     * Returns false only when a listed header has the wrong length; unlisted headers return true
     * without reading data.
     */
    @Override
    boolean processData(byte header, byte[] data, int offset, int length) {
        switch (header) {
            case PrefixByteCodes.PFX_GPRMC:
                if (length == 29) {
                    // slice makes index 0 the frame start, so the decoder's absolute indexes are
                    // frame-relative. The order is set after slice because slice returns a
                    // big-endian buffer.
                    processGpsGprmc(ByteBuffer.wrap(data, offset, 29).slice().order(ByteOrder.LITTLE_ENDIAN));
                    return true;
                }
                break;
            case PrefixByteCodes.PFX_GPGGA:
                if (length == 14) {
                    // Not sliced: wrap leaves the position at offset, and the decoder uses only
                    // relative reads, which start there and consume frame bytes 0 to 13.
                    processGPSGpgga(ByteBuffer.wrap(data, offset, 15).order(ByteOrder.LITTLE_ENDIAN));
                    return true;
                }
                break;
            case PrefixByteCodes.PFX_GPS_NOFIX:
                if (length == 1) {
                    processGpsNoFix();
                    return true;
                }
                break;
            default:
                return true;
        }
        return false;
    }

    /*==============================================
    GPS Pos
    ==============================================*/
    protected void processGpsGprmc(@NotNull ByteBuffer data) {
        // Frame layout: speed float at 0 and heading float at 4. Latitude is nine ASCII characters
        // at 8 in DDMM.MMMM form, with its hemisphere letter at 17. Longitude is ten characters at
        // 18 in DDDMM.MMMM form, with its hemisphere letter at 28.
        float speed = data.getFloat();
        float heading = data.getFloat();
        char[] latarray = new char[9];
        char[] lonarray = new char[10];
        StringBuffer degreeDigits = new StringBuffer(3); // Degrees is two integer places, insert the latarray after two integer spaces
        for (int i = 0; i < 9; i++) {
            latarray[i] = (char) data.get(i + 8);
        }
        // The first two latitude characters are the whole degrees.
        degreeDigits = degreeDigits.insert(0, latarray, 0, 2);
        // Non-digit characters make parseDouble or the BigDecimal constructor throw
        // NumberFormatException, which is not caught here.
        double latitudedegrees = Double.parseDouble(degreeDigits.toString());
        for (int i = 0; i < 10; i++) {
            lonarray[i] = (char) data.get(i + 18);
        }
        // Longitude has three degree digits; 01131.0000 gives 11 + 31/60 = 11.516667.
        degreeDigits = new StringBuffer(3).insert(0, lonarray, 0, 3); // Longitude is three integer places, insert the lonarray after zero integer spaces
        double longitudedegrees = Double.parseDouble(degreeDigits.toString());
        // The remaining seven characters are decimal minutes, turned into a degree fraction by
        // dividing by 60; for 4807.0380 that is 48 + 7.038/60 = 48.1173.
        String latMinutesString = new String(latarray, 2, 7); // get the substring of minutes
        String longMinutesString = new String(lonarray, 3, 7);
        BigDecimal latitudeMinutes = new BigDecimal(latMinutesString); // turn substring into number
        BigDecimal latDegrees_MinPortion = (latitudeMinutes.divide(new BigDecimal("60.0"), MathContext.DECIMAL64)); // divide by 60 to get "Degrees" of minutes
        latitudedegrees += latDegrees_MinPortion.doubleValue(); // add "Degrees" of minutes to Degrees
        // Only 'S' negates the latitude; any other letter leaves it positive.
        if ((char) data.get(17) == 'S') latitudedegrees = -latitudedegrees;
        BigDecimal longitudeMinutes = new BigDecimal(longMinutesString); // turn substring into number
        BigDecimal lonDegrees_MinPortion = (longitudeMinutes.divide(new BigDecimal("60.0"), MathContext.DECIMAL64)); // divide by 60 to get "Degrees" of minutes
        longitudedegrees += lonDegrees_MinPortion.doubleValue(); // add "Degrees" of minutes to Degrees
        // Likewise only 'W' negates the longitude.
        if ((char) data.get(28) == 'W') longitudedegrees = -longitudedegrees;
        System.out.println(String.format("Process GPS GPRMC - Lat:%f, Lon:%f, Speed:%f, Heading:%f", latitudedegrees, longitudedegrees, speed, heading));
        DefaultNotifier.instance().dispatchGPSDidUpdate(this, latitudedegrees, longitudedegrees, speed, heading);
    }

    /*==============================================
    GPS Precision
    ==============================================*/
    protected void processGPSGpgga(@NotNull ByteBuffer data) {
        // Layout: HDOP float at 0, altitude at 4, the third float at 8 passed on as
        // wgs84_minus_altitude, satellite count byte at 12 and fix type byte at 13.
        float hdop = data.getFloat();
        float altitude = data.getFloat();
        float wgs84_minus_altitude = data.getFloat();
        byte numberSatellites = data.get();
        byte fixType = data.get();
        DefaultNotifier.instance().dispatchGpsDidUpdate(this, numberSatellites, hdop, altitude, wgs84_minus_altitude, fixType);
    }

    /*==============================================
    GPS No Fix
    ==============================================*/
    protected void processGpsNoFix() {
        DefaultNotifier.instance().dispatchGpsNoFix(this);
    }

    public interface GPSListener extends EventListener {
        /**
         * Receives decoded GPRMC data: signed decimal degrees, negative for south and west, plus
         * speed and heading as sent.
         */
        void onCoordinatesUpdate(GPSSensor sensor, double latitude, double longitude, float speed, float heading);

        /**
         * Overload whose parameters match, in order, the values processGPSGpgga decodes.
         */
        void onCoordinatesUpdate(GPSSensor sensor, byte numberSatellites, float hdop, float altitude, float wgs84MinusAltitude, byte fixType);

        void onNoFix(GPSSensor sensor);
    }
}
