/*
 * Groups three configuration records for the accelerometer, gyroscope and magnetometer. Each
 * record is a set of boxed byte settings stored as given, with no checks. The constructors take
 * their arguments in differing orders, so callers must follow each parameter list and not the
 * field order.
 */
package com.welnemex.framework.node.reading;

public class KoreConfigurationInfo {


    private final Accelerometer mAccelConfig;
    private final Magnetometer mMagConfig;
    private final Gyroscope mGyroConfig;

    /**
     * The order here is accelerometer, gyroscope, magnetometer, while the getters list the
     * magnetometer before the gyroscope.
     */
    public KoreConfigurationInfo(Accelerometer accelConfig, Gyroscope gyroConfig, Magnetometer magConfig) {
        mAccelConfig = accelConfig;
        mGyroConfig = gyroConfig;
        mMagConfig = magConfig;
    }

    public Accelerometer getAccelerometerConfiguration() {
        return mAccelConfig;
    }

    public Magnetometer getMagnetometerConfiguration() {
        return mMagConfig;
    }

    public Gyroscope getGyroscopeConfiguration() {
        return mGyroConfig;
    }

    public static class Accelerometer {
        public final Byte HighPassMode;
        public final Byte HighPassFilterCutOff;
        public final Byte DataRate;
        public final Byte Scale;

        /**
         * The first argument is the high-pass mode, and the data rate comes third.
         */
        public Accelerometer( Byte hpMode, Byte hpFilter, Byte rate, Byte scale) {
            DataRate = rate;
            HighPassMode= hpMode;
            HighPassFilterCutOff = hpFilter;
            Scale = scale;
        }
    }

    public static class Magnetometer {
        public final Byte Gain;
        public final Byte MinimumDataRate;

        public Magnetometer( Byte gain, Byte minDataRate) {
            Gain = gain;
            MinimumDataRate = minDataRate;
        }
    }

    public static class Gyroscope {
        public final Byte DataRate;
        public final Byte HighPassMode;
        public final Byte HighPassFilterCutOff;

        public final Byte Scale;

        /**
         * Unlike Accelerometer, the data rate comes first here and the high-pass mode comes last.
         */
        public Gyroscope( Byte rate, Byte hpFilter, Byte scale, Byte hpMode) {
            this.DataRate = rate;
            this.HighPassFilterCutOff = hpFilter;
            this.Scale = scale;
            this.HighPassMode = hpMode;
        }
    }

}
