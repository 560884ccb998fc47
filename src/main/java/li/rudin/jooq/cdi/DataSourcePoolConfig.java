/*
 * Exposes three pool sizing values that a producer reads when building its connection pool.
 */
package li.rudin.jooq.cdi;

public interface DataSourcePoolConfig {

    int getMinPoolSize();

    int getMaxPoolSize();

    int getAcquireIncrement();

}
