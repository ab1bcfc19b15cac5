/*
 * One callback per progress step, naming the MotionSensor being read.
 */
package com.welnemex.framework.node.interfaces;

import com.welnemex.framework.node.MotionSensor;

/**
 * Reports how much of a high-speed accelerometer collection has been fetched, from 0 to 100.
 */
public interface PercentProgressListener {
    void onProgressUpdate(MotionSensor sensor, float percent);
}
