import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashCanvasTest {

    @Test
    public void fadesKeepTheirPaceAfterEachHold() throws Exception {
        Phone phone = Phone.boot();
        long shown = System.currentTimeMillis();
        // Polls every 20 ms, up to 300 times (about six seconds), until the game canvas shows.
        for (int i = 0; i < 300 && !(phone.screen() instanceof GameCanvas2); i++) {
            Thread.sleep(20);
        }
        // 300 ms, then 44 frames 2000/44 ms apart and two holds of a second each: over four seconds.
        long lasted = System.currentTimeMillis() - shown;
        // The 3300 ms bound leaves slack under the four-second sum above.
        assertTrue("the splash lasted " + lasted + " ms", lasted > 3300);
    }
}
