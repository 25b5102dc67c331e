/*
 * Starts the activity through a Page and checks two things: that the three notification channels
 * exist right after start, and that a getState call with empty options, posted as the page would
 * post it, returns success with version 1.0.0.
 */
package pro.elvomex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Page page;

    /**
     * Runs after each test so that the Page opened in that test is closed.
     */
    @After public void close() {
        page.close();
    }

    @Test public void startsWithChannelsAndAnswersThePage() throws Exception {
        page = new Page();
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        for (String id : new String[] { "calls", "ongoing", "service" }) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }
        JSONObject reply = page.call("getState", "{}");
        assertTrue(reply.getBoolean("success"));
        assertEquals("1.0.0", reply.getJSONObject("data").getString("version"));
    }
}
