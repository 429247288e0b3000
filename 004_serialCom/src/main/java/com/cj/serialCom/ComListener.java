/*
 * Callback that receives each frame a client broadcasts after buffering and filtering.
 */
package com.cj.serialCom;

@FunctionalInterface
public interface ComListener {
    void accept(byte[] rec);
}
