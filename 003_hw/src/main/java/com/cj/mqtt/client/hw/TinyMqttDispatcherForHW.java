/*
 * Routes incoming MQTT command messages to controller methods by reflection. As a Spring bean
 * post-processor it records each @MqttController bean under its service name and each of its
 * @CommandMapping methods under its command name; dispatch later reads service_id and command_name
 * from the JSON payload, looks both up in those two maps, binds arguments and invokes the method.
 * Registration has to finish before dispatching, since both steps share the maps. An optional
 * filter may stop a message before parsing, and an optional decorator may adjust the finished
 * response.
 */
package com.cj.mqtt.client.hw;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cj.mqtt.client.hw.annotation.CommandMapping;
import com.cj.mqtt.client.hw.annotation.MqttBody;
import com.cj.mqtt.client.hw.annotation.MqttController;
import com.cj.mqtt.client.hw.annotation.MqttMsgId;
import com.cj.mqtt.client.hw.entity.MqttRequest;
import com.cj.mqtt.client.hw.entity.MqttResponse;
import com.cj.mqtt.client.hw.exception.MqttBeansException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

@Component
public class  TinyMqttDispatcherForHW implements MqttDisPatcher , BeanPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(TinyMqttDispatcherForHW.class);

    private static final int ARGS_MISSING_CODE = 5001;

    private static final String ARGS_MISSING_MSG = "缺少参数";

    private static final int ARGS_ILLEGAL_CODE = 5002;

    private static final String ARGS_ILLEGAL_MSG = "参数格式错误";

    private static final int METHOD_ILLEGAL_CODE = 5003;

    private static final String METHOD_ILLEGAL_MSG = "方法权限错误";

    /**
     * Service and command lookups that fail return 5004 or 5005, with the message built from the
     * missing name instead of a constant.
     */
    private static final int SERVICE_NOT_FOUND_CODE = 5004;

    private static final int METHOD_NOT_FOUND_CODE = 5005;

    /**
     * Both hooks are optional beans, so they stay null when none is defined, and dispatch checks
     * for null before each call.
     */
    @Autowired(required = false)
    MqttMessageFilter mqttMessageFilter;

    @Autowired(required = false)
    MqttMessageDecorator mqttMessageDecorator;

    /**
     * Maps service name to controller bean. The second map holds command name to method for all
     * controllers together, so a command name can belong to only one controller.
     */
    private final Map<String,Object> mqttControllerMap = new HashMap<>();
    private final Map<String,Method> mqttMethodMap =new HashMap<>();

 @Override
 public void dispatch(MqttRequest mqttRequest , MqttResponse response) {
     // A false result ends dispatch with the response left as the filter set it, and the decorator
     // is not called.
     if (mqttMessageFilter != null && !mqttMessageFilter.filter(mqttRequest,response)){
         return;
     }

     String topic = mqttRequest.getTopic();
     MqttMessage message = mqttRequest.getMessage();

     // Takes the topic text after "request_id=" up to the next slash: a topic ending in
     // "request_id=abc12" gives "abc12", and a topic without it gives an empty string.
     Pattern pattern = Pattern.compile("request_id=([^/]+)");
     Matcher matcher = pattern.matcher(topic);
     String requestId;

     if (matcher.find()) {
         requestId = matcher.group(1);
     } else {
         requestId="";
     }

     // Parse errors in the payload are not caught in this method.
     JSONObject jsonObject = JSON.parseObject(message.toString());

     // The casts need string values, and data stays null when paras is absent.
     String serviceName = (String) jsonObject.get("service_id");
     String commandName = (String) jsonObject.get("command_name");
     JSONObject data = jsonObject.getJSONObject("paras");

     //以下判断请求数据包含的参数是否满足最低要求
     //如需增加 判断请在方法内进行
     List<String> need_para = new ArrayList<>();
     // A payload without command_name, for example, yields code 5001 with data ["command_name"].
     if (serviceName == null) {need_para.add("service_id");}
     if (commandName == null) {need_para.add("command_name");}

     if (!need_para.isEmpty()) {
         response.setCode(ARGS_MISSING_CODE);
         response.setMsg(ARGS_MISSING_MSG);
         response.setData(need_para);
     } else {
         //取出MqttController
         Object mqttController = mqttControllerMap.get(serviceName);

         //判断是否存在
         if (mqttController == null) {
             log.error("没有找到{}服务", serviceName);
             response.setCode(SERVICE_NOT_FOUND_CODE);
             response.setMsg("没有找到" + serviceName + "服务");
             // These early returns, and the one for paras of the wrong form, skip the decorator.
             return;
         }

         //取出MqttController中的方法
         Method method = mqttMethodMap.get(commandName);

         // 判断是否存在: a command of another controller is not this service's
         if (method == null || !method.getDeclaringClass().isInstance(mqttController)) {
             log.error("没有找到{}方法", commandName);
             response.setCode(METHOD_NOT_FOUND_CODE);
             response.setMsg("没有找到" + commandName + "方法");
             return;
         }

         //获取运行方法需要的参数
         Parameter[] parameters = method.getParameters();

         //反射运行方法
         //组成反射的参数数组
         Object[] paramValues = new Object[parameters.length];

         //对value参数进行确认
         for (int i = 0; i < parameters.length; i++) {
             // 找到参数上的注解
             //requestId标记
             if (parameters[i].isAnnotationPresent(MqttMsgId.class)) {
                 paramValues[i] = requestId;
             //paras 参数
             } else if (parameters[i].isAnnotationPresent(MqttBody.class)) {
                 Class<?> parameterClazz = parameters[i].getType();
                 try {
                     // paras is turned back into text and parsed into the parameter's declared
                     // type; any failure returns 5002 with the raw paras as data.
                     paramValues[i] = JSONObject.parseObject(String.valueOf(data), parameterClazz);
                 } catch (Exception e) {
                     response.setCode(ARGS_ILLEGAL_CODE);
                     response.setMsg(ARGS_ILLEGAL_MSG);
                     response.setData(data);
                     return;
                 }
             }
             //if参数 无 注释 -->>value null
             else {
                 paramValues[i] = null;
             }
         }

         try {
             //方法 接收 特定方法 和 以及 包含参数
             MqttResponse res = (MqttResponse) method.invoke(mqttController, paramValues);
             response.setCode(res.getCode());
             response.setMsg(res.getMsg());
             response.setData(res.getData());
         } catch (IllegalAccessException | InvocationTargetException e) {
             log.error("{}方法执行出错", commandName, e);
             response.setCode(METHOD_ILLEGAL_CODE);
             response.setMsg(METHOD_ILLEGAL_MSG);
             response.setData(need_para);
         }
     }

     // Reached after a successful call, a missing-argument reply or a 5003 failure.
     if (mqttMessageDecorator != null) {
         mqttMessageDecorator.decorator(mqttRequest,response);
     }
 }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        //获得类
        Class<?> beanClazz = bean.getClass();

        //判断是否属于 Controller 类
        //有@MqttController注解
        if (beanClazz.isAnnotationPresent(MqttController.class)) {

            //获得service名称
            String serviceName = beanClazz.getAnnotation(MqttController.class).value();
            if (serviceName.isEmpty()) {serviceName = "BasicService";}

            // A repeated service name is only logged, and the bean registered later replaces the
            // earlier one.
            if (null != mqttControllerMap.get(serviceName)) {
                log.error(bean.getClass().getSimpleName() + " service 重复定义,值为" + serviceName);
            }
            mqttControllerMap.put(serviceName, bean);

            // getMethods lists public methods only, including inherited ones, so an annotated
            // non-public method is never registered.
            for (Method method :beanClazz.getMethods()) {

                if (method.isAnnotationPresent(CommandMapping.class)) {

                    String commandName =method.getAnnotation(CommandMapping.class).value();

                    // A repeated command name, even in another controller, throws and fails that
                    // bean's creation.
                    if (null != mqttMethodMap.get(commandName)) {
                        throw new MqttBeansException(bean.getClass().getSimpleName() + " command 重复定义,值为" +commandName );
                    }

                    mqttMethodMap.put(commandName, method);
                }
            }
        }
        return bean;
    }
}
