package oracle.apmaas.agent.probe.jdbc.system;

/**
 * Cache of normalized SQL statements, keyed by the hash of the SQL text.
 */
public interface IJdbcCache {

    /**
     * Entries are keyed by hash only, so SQL texts whose hashes collide share an entry.
     */
    Object getNormalizedSql(Integer hash);

    void cacheNormalizedSql(Integer hash, Object normQuery);
}
