package com.cj.robotClient.dto;

import lombok.Data;

/**
 * Any topic and action, sent to the modules as they are.
 */
@Data
public class TestActionSetDTO {
    private String topic;
    private String action;
}
