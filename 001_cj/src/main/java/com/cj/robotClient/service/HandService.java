/*
 * Arm gestures: raising, lowering, and waving at fast or slow speed.
 */
package com.cj.robotClient.service;

public interface HandService {
    void raise();
    void lower();
    void fast_wave();
    void slow_wave();
}
