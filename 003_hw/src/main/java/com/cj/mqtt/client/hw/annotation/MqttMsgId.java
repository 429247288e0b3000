package com.cj.mqtt.client.hw.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记服务，方法是只能放在参数上，代表的是所述参数就是request参数信息
 *
 * 如：
 *  @CommandMapping("")
 *  public MqttResponse something(@MqttMsgId String requestId) {
 *      ... Business Code ...
 *      return MqttResponse.success();
 *  }
 *  requestId就是请求时的requestId参数
 *
 */

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MqttMsgId {
}
