/*
 * Carries one integer hand action type; Lombok generates the accessors and both constructors.
 */
package com.cj.robotClient.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class HandActionSetDTO {
    private int handActionType;

    @Override
    public String toString() {
        return "{" +
                "handActionType=" + handActionType +
                '}';
    }
}
