/*
 * Callback that the WebSocket endpoint invokes with each parsed module message it accepts.
 */
package com.cj.robotClient;

import com.cj.robotClient.entity.ModuleMsg;

@FunctionalInterface
public interface ModuleMsgListener {

    void solve(ModuleMsg moduleMsg);
}
