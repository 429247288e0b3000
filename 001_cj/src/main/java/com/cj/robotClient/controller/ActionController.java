/*
 * MQTT command handlers under the ActionService name. The eye and hand commands map a numeric
 * action type to a single service call. The test command forwards a topic and an action to every
 * connected WebSocket module. Each handler returns an MqttResponse, and an unknown action type
 * produces an error response.
 */
package com.cj.robotClient.controller;

import com.cj.mqtt.client.hw.annotation.CommandMapping;
import com.cj.mqtt.client.hw.annotation.MqttBody;
import com.cj.mqtt.client.hw.annotation.MqttController;
import com.cj.mqtt.client.hw.entity.MqttResponse;
import com.cj.robotClient.component.ModuleStateManage;
import com.cj.robotClient.component.WebSocketManager;
import com.cj.robotClient.dto.EyeActionSetDTO;
import com.cj.robotClient.dto.HandActionSetDTO;
import com.cj.robotClient.dto.TestActionSetDTO;
import com.cj.robotClient.entity.ModuleMsg;
import com.cj.robotClient.service.EyeService;
import com.cj.robotClient.service.HandService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@MqttController("ActionService")
public class ActionController {

    private static final Logger log = LogManager.getLogger(ActionController.class);

    @Autowired
    ModuleStateManage moduleStateManage;

    @Autowired
    EyeService eyeService;

    @Autowired
    HandService handService;

    @Autowired
    WebSocketManager webSocketManager;

    @CommandMapping("eye_action_set")
    public MqttResponse eyeActionSet(@MqttBody EyeActionSetDTO dto) {
        log.info("eye_action_set:" + dto.toString());
        // Types 1 to 4 select normal, blink, star and momomo. Any other value, such as 0 or 5,
        // returns an error without calling the service.
        int eyeActionType = dto.getEyeActionType();
        switch (eyeActionType) {
            case 1:
                eyeService.normal();
                break;
            case 2:
                eyeService.blink();
                break;
            case 3:
                eyeService.star();
                break;
            case 4:
                eyeService.momomo();
                break;
            default:
                return MqttResponse.error("错误，没有这个动作");
        }
        return MqttResponse.ok();
    }

    @CommandMapping("hand_action_set")
    public MqttResponse handActionSet(@MqttBody HandActionSetDTO dto) {
        log.info("hand_action_set:" + dto.toString());
        // Type 1 is raise, 2 lower, 3 fast wave and 4 slow wave; any other value is rejected with
        // an error response.
        int handActionType = dto.getHandActionType();
        switch (handActionType) {
            case 1:
                handService.raise();
                break;
            case 2:
                handService.lower();
                break;
            case 3:
                handService.fast_wave();
                break;
            case 4:
                handService.slow_wave();
                break;
            default:
                return MqttResponse.error("错误，没有这个动作");
        }
        return MqttResponse.ok();
    }

    @CommandMapping("test_action_set")
    public MqttResponse testActionSet(@MqttBody TestActionSetDTO dto) {
        log.info("test_action_set:{}", dto.toString());
        // The ModuleMsg goes through the Object overload, so modules receive whatever its
        // toString() yields. The reply is ok even when no module is connected or a send fails,
        // because that overload logs failures instead of throwing them.
        webSocketManager.sendMessage(new ModuleMsg(dto.getTopic(), dto.getAction()));
        return MqttResponse.ok();
    }
}
