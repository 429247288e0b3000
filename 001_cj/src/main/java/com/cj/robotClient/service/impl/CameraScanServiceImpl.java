/*
 * Greets people seen by the camera: a listener registered after injection parses each "image"
 * message into detections, counts those tagged person, and passes the count to handle. handle acts
 * only when more than 15 seconds have passed since the last greeting and no clip is playing. It
 * then shows the star eye, plays a voice clip chosen by the count, waves, and records the time in
 * lastTime, the only state carried between messages.
 */
package com.cj.robotClient.service.impl;

import com.alibaba.fastjson.JSON;
import com.cj.robotClient.component.WebSocketManager;
import com.cj.robotClient.dto.CameraScanResultDTO;
import com.cj.robotClient.service.CameraScanService;
import com.cj.robotClient.service.EyeService;
import com.cj.robotClient.service.HandService;

import java.util.List;
import java.util.Random;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CameraScanServiceImpl implements CameraScanService {

    private static final Logger log = LogManager.getLogger(CameraScanServiceImpl.class);

    @Autowired
    EyeService eyeService;
    @Autowired
    Mp3Player mp3Player;

    @Autowired
    HandService handService;

    @Autowired
    WebSocketManager webSocketManager;

    @PostConstruct
    public void init(){
        webSocketManager.addListener(moduleMsg -> {
            if(moduleMsg.getTopic().equals("image")){
                List<CameraScanResultDTO> cameraScanResultDTOS = JSON.parseArray(moduleMsg.getMsg(), CameraScanResultDTO.class);
                // A null parse result or an empty array is logged and dropped without touching the
                // greeting timer.
                if(cameraScanResultDTOS==null||cameraScanResultDTOS.isEmpty()){
                    log.warn("cameraScanResultDTOS is empty");
                    return;
                }
                //统计扫描结果中标签为person的数量
                int personCnt = 0;
                for(CameraScanResultDTO cameraScanResultDTO:cameraScanResultDTOS){
                    String tag = cameraScanResultDTO.getTag();
                    if(tag.equals("person")){
                        personCnt++;
                    }
                }
                //处理
                handle(personCnt);
            }

        });
    }
    /**
     * Starts at construction time, so no greeting can happen in the first 15 seconds.
     */
    private volatile long lastTime=System.currentTimeMillis();


    private final Random random = new Random();
    // 处理扫描结果
    private void handle(int personCnt) {
        long currentTime = System.currentTimeMillis();

        // 距上次打招呼超过15秒且当前没有在播放语音时才响应
        if (currentTime - lastTime > 15000 && !mp3Player.isPlaying()) {

            // A scan with no person is ignored, and lastTime does not move.
            if(personCnt==0){
                //0
                return;
            }

            // Blocks for about 2 seconds.
            eyeService.star();

            // The first argument picks the clip group and the second a random clip within it: one
            // person draws ids 0 to 7, two or more draw ids 0 to 2.
            if(personCnt==1){
                //1
                mp3Player.say(0,random.nextInt(8));
            }else if(personCnt==2){
                //2
                mp3Player.say(1,random.nextInt(3));
            }else{
                //>2
                mp3Player.say(2,random.nextInt(3));
            }
            //挥手
            handService.fast_wave();

            // Uses the time taken before the 2-second star, so the next 15-second window counts
            // from the start of this greeting.
            lastTime=currentTime;
        }
    }
}
