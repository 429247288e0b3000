/*
 * Marks a controller method. value is the command_name that dispatch matches and must be unique
 * across all controllers, while description is never read by dispatch.
 */
package com.cj.mqtt.client.hw.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Component
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandMapping {

    /**
     * 指令名称
     * @return
     */
    String value() default "";

    /**
     * 指令说明
     */
    String description() default "暂无说明";
}
