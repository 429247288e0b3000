/*
 * The states a module can be in: offline, online or running.
 */
package com.cj.robotClient.enums;

public enum ModuleState {
    OFFLINE,
    ONLINE,
    RUNNING
}
