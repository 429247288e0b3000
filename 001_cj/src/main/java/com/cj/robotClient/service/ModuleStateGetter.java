/*
 * Reports the current ModuleState of the eye and arm modules.
 */
package com.cj.robotClient.service;

import com.cj.robotClient.enums.ModuleState;

public interface ModuleStateGetter {
    ModuleState getEyeState();

    ModuleState getArmState();
}
