package com.veldatro.testing;

import static org.junit.Assert.fail;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What reached the game through the UnityPlayer stand-in. */
public final class Game {
    private Game() {
    }

    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits for the plug-ins' sender thread to deliver the given message. */
    public static void awaitMessage(String message) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (messages().contains(message)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("the game never got " + message + "; it got " + messages());
    }
}
