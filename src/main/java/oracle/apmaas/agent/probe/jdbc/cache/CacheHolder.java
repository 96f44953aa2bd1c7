/*
 * Stores normalized JDBC SQL by integer hash in a single static LRU cache, so every CacheHolder
 * instance reads and writes the same entries.
 */
package oracle.apmaas.agent.probe.jdbc.cache;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.probe.jdbc.system.IJdbcCache;
import oracle.apmaas.common.utility.cache.LruCache;

/**
 * A cache holder used for JDBC SQLs.
 *
 */
public class CacheHolder implements IJdbcCache {

    /**
     * Capacity is read from the agent property oracle.apmaas.agent.SqlCacheSize, defaulting to
     * 2048 entries.
     */
    public static final int MAX_CACHE_SIZE = (int) GlobalDefinitions.getLong("oracle.apmaas.agent.SqlCacheSize", 2048);
    
    public static final LruCache<Integer, Object> jdbcCache = new LruCache<Integer, Object>("JdbcSql", MAX_CACHE_SIZE);
        
    @Override
    public Object getNormalizedSql(Integer hash) {
        return jdbcCache.get(hash);
    }

    @Override
    public void cacheNormalizedSql(Integer hash, Object normQuery) {
        jdbcCache.put(hash, normQuery);
    }

}
