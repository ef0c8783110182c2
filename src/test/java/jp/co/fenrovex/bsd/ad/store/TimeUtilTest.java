package jp.co.fenrovex.bsd.ad.store;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

public class TimeUtilTest {
    @Test
    public void timestampIsReadBackByItsOwnParser() {
        long before = System.currentTimeMillis() / 1000 * 1000;
        // the ALM send hands this timestamp to PespClient, which parses it this way
        Date parsed = TimeUtil.parseIsoDate(TimeUtil.getIsoTimestamp());
        long after = System.currentTimeMillis();

        assertNotNull(parsed);
        assertTrue(parsed.getTime() >= before && parsed.getTime() <= after);
    }
}
