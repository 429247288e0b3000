package com.cj.robotClient.entity;

import com.alibaba.fastjson.JSON;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message to or from a module. toString gives the JSON form that modules send and receive,
 * e.g. {"msg":"blink","topic":"eye"}.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ModuleMsg {
    private String topic;
    private String msg;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
