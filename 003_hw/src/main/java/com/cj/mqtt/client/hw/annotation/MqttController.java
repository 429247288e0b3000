package com.cj.mqtt.client.hw.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Controller;

/**
 * value is matched against service_id. Controllers without a value share "BasicService"; the
 * empty default keeps Spring from naming every such bean "BasicService".
 */
@Controller
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MqttController {
    /**
     * 服务名称
     * @return
     */
    String value() default "";
}
