/*
 * MQTT command handlers under the SpeakService name that ask the MP3 player to play a clip chosen
 * by type and id.
 */
package com.cj.robotClient.controller;

import com.cj.mqtt.client.hw.annotation.CommandMapping;
import com.cj.mqtt.client.hw.annotation.MqttBody;
import com.cj.mqtt.client.hw.annotation.MqttController;
import com.cj.mqtt.client.hw.entity.MqttResponse;
import com.cj.robotClient.dto.SpeakTypeIdDTO;
import com.cj.robotClient.service.impl.Mp3Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@MqttController("SpeakService")
public class SpeakController {

    private static final Logger log = LogManager.getLogger(SpeakController.class);

    @Autowired
    private Mp3Player mp3Player;

    @CommandMapping("say_hello")
    public MqttResponse sayHello() {
        // Fixed to type 0 and id 0; the reply is ok whenever say returns normally.
        mp3Player.say(0, 0);
        return MqttResponse.ok();
    }

    @CommandMapping("say_type_id")
    public MqttResponse sayTypeId(@MqttBody SpeakTypeIdDTO dto) {
        // Passes the DTO's type and id straight through, with no range check at this level.
        mp3Player.say(dto.getType(), dto.getId());
        return MqttResponse.ok();
    }

}
