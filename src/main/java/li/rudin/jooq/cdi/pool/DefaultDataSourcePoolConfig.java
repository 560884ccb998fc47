/*
 * Supplies fixed pool sizing: at least five connections, at most fifty, acquired five at a time
 * when more are needed.
 */
package li.rudin.jooq.cdi.pool;

import li.rudin.jooq.cdi.DataSourcePoolConfig;

public class DefaultDataSourcePoolConfig implements DataSourcePoolConfig {

    @Override
    public int getMinPoolSize() {
        return 5;
    }

    @Override
    public int getMaxPoolSize() {
        return 50;
    }

    @Override
    public int getAcquireIncrement() {
        return 5;
    }


}
