/*
 * Tracks the lifecycle of the eye and arm modules as OFFLINE, ONLINE or RUNNING, and exposes it
 * through separate register, use and getter interfaces. WebSocket open and close drive register
 * and logout. Use and release move a module between ONLINE and RUNNING. Each transition fires only
 * from its expected prior state, so repeated or out-of-order calls leave the state unchanged.
 * Unknown module ids are ignored.
 */
package com.cj.robotClient.component;

import com.cj.robotClient.enums.ModuleRouter;
import com.cj.robotClient.enums.ModuleState;
import com.cj.robotClient.service.ModuleStateGetter;
import com.cj.robotClient.service.ModuleStateRegister;
import com.cj.robotClient.service.ModuleStateUse;

import lombok.Data;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Data
public class ModuleStateManage implements
        ModuleStateRegister,
        ModuleStateUse,
        ModuleStateGetter {

    private static final Logger log = LogManager.getLogger(ModuleStateManage.class);

    /**
     * Volatile so that changes made on WebSocket or MQTT threads are seen by readers through the
     * Lombok-generated getters.
     */
    private volatile ModuleState eyeState = ModuleState.OFFLINE;

    private volatile ModuleState armState = ModuleState.OFFLINE;

    @Override
    public void register(int moduleId) {
        switch (moduleId) {
            case ModuleRouter.EYE_MODULE:
                log.info("Module EYE_MODULE register");
                if (eyeState == ModuleState.OFFLINE)
                    eyeState = ModuleState.ONLINE;
                break;
            case ModuleRouter.ARM_MODULE:
                log.info("Module ARM_MODULE register");
                if (armState == ModuleState.OFFLINE)
                    armState = ModuleState.ONLINE;
            default:
        }
    }

    @Override
    public void logout(int moduleId) {
        switch (moduleId) {
            case ModuleRouter.EYE_MODULE:
                this.eyeState = ModuleState.OFFLINE;
                break;
            case ModuleRouter.ARM_MODULE:
                this.armState = ModuleState.OFFLINE;
            default:
        }
    }

    @Override
    public void use(int moduleId) {
        switch (moduleId) {
            case ModuleRouter.EYE_MODULE:
                if (this.eyeState == ModuleState.ONLINE)
                    this.eyeState = ModuleState.RUNNING;
                break;
            case ModuleRouter.ARM_MODULE:
                if (this.armState == ModuleState.ONLINE)
                    this.armState = ModuleState.RUNNING;
            default:
        }
    }

    @Override
    public void release(int moduleId) {
        switch (moduleId) {
            case ModuleRouter.EYE_MODULE:
                if (this.eyeState == ModuleState.RUNNING)
                    this.eyeState = ModuleState.ONLINE;
                break;
            case ModuleRouter.ARM_MODULE:
                if (this.armState == ModuleState.RUNNING)
                    this.armState = ModuleState.ONLINE;
            default:
        }
    }
}
