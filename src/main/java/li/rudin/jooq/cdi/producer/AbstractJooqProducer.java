/*
 * Builds one jOOQ Configuration and one c3p0 connection pool when the container initialises the
 * bean, and closes the pool when the bean is destroyed. Subclasses supply the database settings
 * and may replace the default pool sizing. The class is its own jOOQ ConnectionProvider, so every
 * context, configuration and connection the produce methods hand out draws from the same pool.
 */
package li.rudin.jooq.cdi.producer;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import li.rudin.jooq.cdi.DataSourcePoolConfig;
import li.rudin.jooq.cdi.DatabaseConfiguration;
import li.rudin.jooq.cdi.pool.DefaultDataSourcePoolConfig;

import org.jooq.Configuration;
import org.jooq.ConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  JOOQ Configuration Producer
 *  
 *  istanziert die
 *  - Configuration
 *  - DSLContext
 *  - Connection (direkt aus der Config)
 */
public abstract class AbstractJooqProducer implements ConnectionProvider {

	private static final Logger logger = LoggerFactory.getLogger(AbstractJooqProducer.class);
	
	private Configuration configuration;

    private ComboPooledDataSource dataSource;

	/**
	 * @return the configration
	 */
	public abstract DatabaseConfiguration getConfiguration();
	
	/**
	 * Override to change pool sizing; init reads this once while it sets up the pool.
	 */
	public DataSourcePoolConfig getPoolConfig() {
	    return new DefaultDataSourcePoolConfig();
	    
	}

	@PostConstruct
	void init(){
		DatabaseConfiguration dbConfig = getConfiguration();
	
		
		configuration = DSL.using(dbConfig.getDialect()).configuration();
		
		try {
		    dataSource = new ComboPooledDataSource();
		    dataSource.setDriverClass(dbConfig.getDriverClass());
		    dataSource.setUser(dbConfig.getUserName());
		    dataSource.setPassword(dbConfig.getPassword());
		    dataSource.setJdbcUrl(dbConfig.getDatabaseUrl());
		    
		    DataSourcePoolConfig poolConfig = getPoolConfig();
		    // The pool starts at its minimum size, so with the defaults five connections are
		    // opened at startup.
		    dataSource.setInitialPoolSize(poolConfig.getMinPoolSize());
		    dataSource.setMinPoolSize(poolConfig.getMinPoolSize());
		    dataSource.setAcquireIncrement(poolConfig.getAcquireIncrement());
		    dataSource.setMaxPoolSize(poolConfig.getMaxPoolSize());
		    
		    // connections are served by this producer's c3p0 pool
            configuration.set(this);
        } catch (Exception e) {
            // Any setup failure, such as a driver class that cannot be loaded, is logged and
            // rethrown, which makes bean creation fail.
            logger.error("init", e);
            throw new IllegalArgumentException("init", e);
        }
	}
	
	@PreDestroy
	void destroy() {
	    dataSource.close();
	}
	
	public DSLContext produceContext(){
		// Each call gets a new context over the shared configuration and pool.
		return DSL.using(configuration);
	}
	
	public Configuration produceConfiguration(){
		return this.configuration;
	}
	
	public Connection produceConnection(){
	    try {
	        // Goes through the configuration's provider, which is this object, so a pool failure
	        // arrives here as a DataAccessException.
	        return configuration.connectionProvider().acquire();
	    } catch(DataAccessException e){
            throw new IllegalArgumentException("produceConnection", e);
        }
	}
	
	public void disposeConnection(Connection connection){
	    try {
	        configuration.connectionProvider().release(connection);
	        // Release failures are only logged, not rethrown to the caller.
	        logger.debug("closed connection: {}", connection.hashCode());
	    } catch(DataAccessException e){
            logger.error("disposeConnection", e);
        }
	}

    @Override
    public Connection acquire() throws DataAccessException {
        try {
            return dataSource.getConnection();
        }
        catch (SQLException e) {
            throw new DataAccessException("acquire", e);
        }
    }

    @Override
    public void release(Connection connection) throws DataAccessException {
        try {
            // Closing a pooled connection hands it back to c3p0 rather than ending the physical
            // connection.
            connection.close();
        }
        catch (SQLException e) {
            throw new DataAccessException("release", e);
        }
    }
	
	
	
}
