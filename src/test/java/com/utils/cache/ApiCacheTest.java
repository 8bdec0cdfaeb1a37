/*
 * Checks when ApiCache treats a stored fetch time as stale.
 */
package com.utils.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.base.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiCacheTest {

    @Test
    public void aListIsFetchedWhenNeverFetchedOrOlderThanTheHours() {
        String key = "user_video_update" + "b1";
        // A key that was never refreshed is stale.
        assertTrue(ApiCache.isStale(1, key));
        ApiCache.refreshTime(key);
        assertFalse(ApiCache.isStale(1, key));
        assertFalse(ApiCache.isExpired(1, key));
        // A fetch time far in the past is stale even with a 3-hour limit.
        AppConfig.getInstance().putString(key, "2000-01-01 10:00:00");
        assertTrue(ApiCache.isStale(3, key));
    }
}
