/*
 * Pairs an integer type with an integer id, with Lombok accessors.
 */
package com.cj.robotClient.dto;

import lombok.Data;

@Data
public class SpeakTypeIdDTO {
    private int type;
    private int id;

    public SpeakTypeIdDTO() {
    }

    public SpeakTypeIdDTO(int type, int id) {
        this.type = type;
        this.id = id;
    }
}
