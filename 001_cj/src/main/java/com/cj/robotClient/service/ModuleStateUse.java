/*
 * Marks a module, given by integer id, as in use or released.
 */
package com.cj.robotClient.service;

public interface ModuleStateUse {
    void use(int moduleId);
    void release(int moduleId);
}
