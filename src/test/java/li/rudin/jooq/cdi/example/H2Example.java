/*
 * Supplies H2 in-memory settings as the discovered DatabaseConfiguration bean. The main method
 * boots a Weld container, takes its DSLContext and prints the results of each SQL argument.
 */
package li.rudin.jooq.cdi.example;

import li.rudin.jooq.cdi.DatabaseConfiguration;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;

/**
 * The application: its DatabaseConfiguration bean (H2 in memory) and a main that runs each argument as SQL.
 */
public class H2Example implements DatabaseConfiguration {

	@Override
	public SQLDialect getDialect() { return SQLDialect.H2; }

	@Override
	public String getDriverClass() { return "org.h2.Driver"; }

	@Override
	public String getDatabaseUrl() { return "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"; }

	@Override
	public String getUserName() { return "sa"; }

	@Override
	public String getPassword() { return ""; }

	public static void main(String[] args) {
		// Closing the container at the end of the try block shuts down its beans with it.
		try (WeldContainer weld = new Weld().initialize()) {
			DSLContext ctx = weld.select(DSLContext.class).get();
			// With no arguments, nothing is queried and the container simply starts and stops.
			for (String sql : args)
				System.out.println(ctx.fetchMany(sql));
		}
	}
}
