/*
 * Checks that CacheHolder evicts the least recently used normalized SQL once MAX_CACHE_SIZE is
 * passed, and that a read counts as a use.
 */
package oracle.apmaas.agent.probe.jdbc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheHolderTest {

    @Test
    public void leastRecentlyUsedSqlGoesPastTheCacheSize() {
        CacheHolder cache = new CacheHolder();
        // Filling exactly up to the maximum evicts nothing yet.
        for (int hash = 0; hash < CacheHolder.MAX_CACHE_SIZE; hash++) {
            cache.cacheNormalizedSql(hash, "SELECT " + hash);
        }
        // reading entry 0 makes entry 1 the least recently used
        assertEquals("SELECT 0", cache.getNormalizedSql(0));
        // This entry is one past the maximum, so it pushes out entry 1, which is now the least
        // recently used.
        cache.cacheNormalizedSql(-1, "SELECT ?");

        assertEquals("SELECT ?", cache.getNormalizedSql(-1));
        assertEquals("SELECT 0", cache.getNormalizedSql(0));
        assertNull(cache.getNormalizedSql(1));
    }
}
