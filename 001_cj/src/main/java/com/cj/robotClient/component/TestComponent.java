/*
 * Spring component that is injected with the eye service and the module-state getter but defines
 * no behaviour of its own.
 */
package com.cj.robotClient.component;

import com.cj.robotClient.service.EyeService;
import com.cj.robotClient.service.ModuleStateGetter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestComponent {

    private static final Logger log = LogManager.getLogger(TestComponent.class);

    @Autowired
    EyeService eyeService;

    @Autowired
    ModuleStateGetter moduleStateGetter;

}
