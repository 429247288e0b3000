/*
 * Marks a module, given by integer id, as registered or logged out.
 */
package com.cj.robotClient.service;

public interface ModuleStateRegister {
    void register(int moduleId);
    void logout(int moduleId);
}
