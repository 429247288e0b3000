/*
 * Plays numbered voice clips from the classpath and keeps a volatile flag telling whether a clip
 * is playing, so callers can skip, force or wait. Clip paths are built as voice/type_id.mp3. say
 * drops the request when the flag is set, mustSay plays regardless of it, and waitAndSay polls
 * every 10 ms until it clears.
 */
package com.cj.robotClient.service.impl;

import java.io.InputStream;

import javazoom.jl.player.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * Plays classpath MP3s on the calling thread. play, and typeVoice through it, block until the clip
 * finishes.
 */
@Service
public class Mp3Player {
    private static final Logger log = LogManager.getLogger(Mp3Player.class);
    private volatile boolean playing = false;

    private final ResourceLoader resourceLoader;

    @Autowired
    public Mp3Player(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public void play(String mp3Path) {
        Resource resource = resourceLoader.getResource("classpath:" + mp3Path);
        // Any failure, such as a missing resource, is logged by message only and swallowed, so
        // callers cannot tell that a clip did not play.
        try (InputStream inputStream = resource.getInputStream()) {
            Player player = new Player(inputStream);
            // Set only once the decoder is built, and cleared in finally so an exception during
            // play cannot leave it stuck true.
            playing = true;
            try {
                player.play();
            } finally {
                playing = false;
                player.close();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    public void say(int type, int id) {
        if(playing)return;
        typeVoice(type, id);

    }
    public void mustSay(int type, int id){
        typeVoice(type, id);
    }
    public void waitAndSay(int type, int id) {
        // Waits for the clip now playing to end, then plays this one.
        while (playing) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        typeVoice(type, id);
    }

    private static class VoiceTask {
        int type;
        int id;
    }
    private void typeVoice(int type, int id) {
        // Type 1 with id 2 loads classpath:voice/1_2.mp3.
        play("voice/"+type+"_"+id+".mp3");
    }

    public boolean isPlaying() {
        return playing;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }
}
