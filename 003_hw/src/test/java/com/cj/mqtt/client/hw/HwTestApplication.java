package com.cj.mqtt.client.hw;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The tests' host for the library: a filter that stops requests with the id "blocked", and a
 * decorator that marks every response it sees.
 */
@SpringBootApplication
public class HwTestApplication {

    @Bean
    MqttMessageFilter blockedFilter() {
        return (request, response) -> !request.getTopic().endsWith("request_id=blocked");
    }

    @Bean
    MqttMessageDecorator markingDecorator() {
        return (request, response) -> response.setMsg("decorated");
    }
}
