package com.cj.mqtt.client.hw.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记服务，方法是只能放在参数上，代表的是所述参数就是paras部分的数据
 * 将MQTT请求的paras转换成所标记的参数类型
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MqttBody {
}
