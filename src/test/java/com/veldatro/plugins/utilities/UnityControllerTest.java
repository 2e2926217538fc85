/*
 * Checks that sendMessageToUnity delivers object, method and value to the game, read back through
 * Game as the log line object.method(value). It also checks that a null value, an empty method or
 * an empty object is dropped, with one log line each under the tag RG_Utils->.
 */
package com.veldatro.plugins.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldatro.testing.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityControllerTest {

    @Test
    public void messageReachesTheGame() throws Exception {
        UnityController.sendMessageToUnity("GameManager", "OnMessage", "hello");

        // Delivery happens on a separate sender thread, so the test waits rather than checking at
        // once.
        Game.awaitMessage("GameManager.OnMessage(hello)");
    }

    @Test
    public void nullMessageOrMissingNamesAreLoggedAndDropped() throws Exception {
        UnityController.sendMessageToUnity("GameManager", "OnMessage", null);
        UnityController.sendMessageToUnity("GameManager", "", "hello");
        UnityController.sendMessageToUnity("", "OnMessage", "hello");
        // The sleep gives any message sent by mistake time to arrive before the empty check.
        Thread.sleep(500);

        assertTrue(Game.messages().isEmpty());
        assertEquals(3, ShadowLog.getLogsForTag("RG_Utils->").size());
    }
}
