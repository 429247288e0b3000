/*
 * Eye expressions to trigger, plus clearLock to release the action lock.
 */
package com.cj.robotClient.service;

public interface EyeService {
    void normal();
    void blink();

    void star();

    void momomo();

    void smile();

    void clearLock();
}
