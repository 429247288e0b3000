/*
 * Integer identifiers for the eye, arm and scan modules.
 */
package com.cj.robotClient.enums;

public class ModuleRouter {
    public static final int EYE_MODULE = 100;
    public static final int ARM_MODULE = 200;
    public static final int SCAN_MODULE = 300;

}
