/*
 * Supplies the SQL dialect, JDBC driver, URL and credentials for one database.
 */
package li.rudin.jooq.cdi;

import org.jooq.SQLDialect;

public interface DatabaseConfiguration {

	SQLDialect getDialect();

	String getDriverClass();

	String getDatabaseUrl();

	String getUserName();

	String getPassword();

}
