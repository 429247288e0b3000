/*
 * Carries one integer eye action type; Lombok generates the accessors and both constructors.
 */
package com.cj.robotClient.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class EyeActionSetDTO {
    private int eyeActionType;

    @Override
    public String toString() {
        return "{" +
                "eyeActionType=" + eyeActionType +
                '}';
    }
}
