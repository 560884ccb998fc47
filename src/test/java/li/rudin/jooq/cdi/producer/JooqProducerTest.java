/*
 * Tests the jOOQ CDI producers by starting a Weld SE container in each test and reading
 * DSLContext, Configuration or Connection beans from it. Default containers discover H2Example as
 * the database settings. The pool and missing-database tests disable discovery and register only
 * the beans they name. Each test closes its container, and poolSizes needs the earlier pool gone
 * because it expects exactly one registered c3p0 pool.
 */
package li.rudin.jooq.cdi.producer;

import static org.junit.Assert.*;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;

import javax.enterprise.inject.Alternative;
import javax.enterprise.inject.Instance;

import li.rudin.jooq.cdi.DataSourcePoolConfig;
import li.rudin.jooq.cdi.DatabaseConfiguration;
import li.rudin.jooq.cdi.example.H2Example;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.exception.DataAccessException;
import org.junit.Test;

public class JooqProducerTest {

	static {
		// c3p0 reads this once: one failed try instead of 30 a second apart
		System.setProperty("c3p0.acquireRetryAttempts", "1");
	}

	@Test
	public void contextQueriesOnePooledDatabase() {
		try (WeldContainer weld = new Weld().initialize()) {
			DSLContext ctx = weld.select(DSLContext.class).get();
			// The H2 database outlives each connection, so the table is created and filled in the
			// same container.
			ctx.execute("create table item(id int)");
			ctx.execute("insert into item values (1), (2)");
			assertEquals(2, ctx.fetch("select * from item").size());
		}
	}

	@Test
	public void configurationHasDialectAndPoolAsProvider() throws Exception {
		try (WeldContainer weld = new Weld().initialize()) {
			Configuration configuration = weld.select(Configuration.class).get();
			assertEquals(SQLDialect.H2, configuration.dialect());
			// The producer itself acts as jOOQ's ConnectionProvider, so acquire and release go
			// through its pool.
			assertTrue(configuration.connectionProvider() instanceof DefaultJooqProducer);
			Connection connection = configuration.connectionProvider().acquire();
			configuration.connectionProvider().release(connection);
			// Releasing a pooled connection closes the handle the caller holds and hands the
			// connection back to the pool.
			assertTrue(connection.isClosed());
		}
	}

	@Test
	public void eachConnectionIsNewAndDisposedToThePool() throws Exception {
		try (WeldContainer weld = new Weld().initialize()) {
			Instance<Connection> connections = weld.select(Connection.class);
			// Each get on the Instance calls the producer again, so the two connections are
			// distinct objects.
			Connection first = connections.get(), second = connections.get();
			assertNotSame(first, second);
			// destroy runs the disposer for first only, which closes it while second stays open.
			connections.destroy(first);
			assertTrue(first.isClosed());
			assertFalse(second.isClosed());
		}
	}

	@Test
	public void poolSizesComeFromThePoolConfig() {
		try (WeldContainer weld = new Weld().initialize()) {
			weld.select(DSLContext.class).get();
			// The values are read as initial, min, max and acquire increment, so initial pool size
			// follows the min size.
			assertEquals("5 5 50 5", poolSizes());
		}
		// Only SmallPoolProducer is registered, so its pool config replaces the default one.
		try (WeldContainer weld = new Weld().disableDiscovery().addBeanClasses(SmallPoolProducer.class).initialize()) {
			weld.select(SmallPoolProducer.class).get().produceContext();
			// The small config gives min 2, max 3 and increment 1, so the initial size is also 2.
			assertEquals("2 2 3 1", poolSizes());
		}
	}

	private static String poolSizes() {
		// This assertion holds only if each earlier container's pool left the registry when that
		// container closed.
		assertEquals(1, C3P0Registry.getPooledDataSources().size());
		ComboPooledDataSource pool = (ComboPooledDataSource) C3P0Registry.getPooledDataSources().iterator().next();
		return pool.getInitialPoolSize() + " " + pool.getMinPoolSize() + " " + pool.getMaxPoolSize() + " " + pool.getAcquireIncrement();
	}

	@Test
	public void stoppedContainerClosesThePool() {
		Configuration configuration;
		try (WeldContainer weld = new Weld().initialize()) {
			configuration = weld.select(Configuration.class).get();
			configuration.connectionProvider().release(configuration.connectionProvider().acquire());
		}
		// After the container stops, its pool is closed, so a new acquire must fail.
		assertThrows(DataAccessException.class, () -> configuration.connectionProvider().acquire());
	}

	@Test
	public void unreachableDatabaseFailsOnUse() {
		try (WeldContainer weld = new Weld().disableDiscovery().addBeanClasses(DefaultJooqProducer.class, MissingDatabase.class)
				.alternatives(MissingDatabase.class).initialize()) {
			// With IFEXISTS=TRUE, H2 will not create a database that does not exist, so producing
			// a connection fails. The exception message names the producer method.
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> weld.select(Connection.class).get());
			assertEquals("produceConnection", e.getMessage());
			// The DSLContext is still produced, and the failure appears only when it runs a query.
			assertThrows(DataAccessException.class, () -> weld.select(DSLContext.class).get().fetch("select 1"));
		}
	}

	/**
	 * Overrides both hooks so that poolSizes can check that the producer uses the config values.
	 */
	public static class SmallPoolProducer extends AbstractJooqProducer {

		@Override
		public DatabaseConfiguration getConfiguration() {
			return new H2Example();
		}

		@Override
		public DataSourcePoolConfig getPoolConfig() {
			return new DataSourcePoolConfig() {
				@Override public int getMinPoolSize() { return 2; }
				@Override public int getMaxPoolSize() { return 3; }
				@Override public int getAcquireIncrement() { return 1; }
			};
		}
	}

	/**
	 * As an alternative, this bean replaces H2Example only in containers that enable it through
	 * alternatives().
	 */
	@Alternative
	public static class MissingDatabase extends H2Example {

		@Override
		public String getDatabaseUrl() {
			return "jdbc:h2:mem:missing;IFEXISTS=TRUE";
		}
	}
}
