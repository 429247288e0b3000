package com.cj.robotClient.dto;

import lombok.Data;

@Data
public class SpeakTypeIdDTO {
    private int type;
    private int id;

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SpeakTypeIdDTO() {
    }

    public SpeakTypeIdDTO(int type, int id) {
        this.type = type;
        this.id = id;
    }
}
