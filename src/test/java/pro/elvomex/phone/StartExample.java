package pro.elvomex.phone;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity in Robolectric, then plays the web page's part and no more. It
 * posts each call of the calls file (-Dcalls, one JSON line each: methodName and options) through
 * the bridge as the page does, and prints every reply that comes back to the page, events included.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void run() throws Exception {
        Page page = new Page();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.jsonl")))) {
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            JSONObject options = call.optJSONObject("options");
            System.out.println("page  > " + call.getString("methodName") + " " + (options == null ? "{}" : options));
            page.call(call.getString("methodName"), options == null ? "{}" : options.toString());
            page.advance(1500);
            for (; printed < page.replies.size(); printed++) {
                System.out.println("reply < " + page.replies.get(printed));
            }
        }
        page.close();
    }
}
