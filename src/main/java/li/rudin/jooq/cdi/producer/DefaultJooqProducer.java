/*
 * Exposes the pooled jOOQ setup to CDI: the injected database settings feed init, and the
 * container injects DSLContext, Configuration and Connection from the produce methods, returning
 * each Connection to the pool through the disposer.
 */
package li.rudin.jooq.cdi.producer;

import java.sql.Connection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;

import li.rudin.jooq.cdi.DatabaseConfiguration;

import org.jooq.Configuration;
import org.jooq.DSLContext;

/**
 * Application scope keeps a single pool and configuration for the whole application.
 */
@ApplicationScoped
public class DefaultJooqProducer extends AbstractJooqProducer {

	@Inject
	DatabaseConfiguration dbConfig;
	
	@Override
	public DatabaseConfiguration getConfiguration() {
		return dbConfig;
	}
	
	

    @Override
    public void disposeConnection(@Disposes Connection connection) {
        super.disposeConnection(connection);
    }

    @Override
    @Produces
    public Connection produceConnection() {
        return super.produceConnection();
    }



    @Override
    @Produces
	public DSLContext produceContext(){
		return super.produceContext();
	}
	
	@Override
    @Produces
	public Configuration produceConfiguration(){
		return super.produceConfiguration();
	}

}
