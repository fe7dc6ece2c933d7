/*
 * When the web application starts, applies pending Flyway migrations to an H2 file database under
 * the servlet container's base directory and prints the result to standard output.
 */
package br.com.norderex.db;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;

public class FlyWayInitializer implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		String dbUrl = "jdbc:h2:file:" + System.getProperty("catalina.base") + "/devbvbs";
		Flyway flyWay = Flyway.configure().dataSource(dbUrl, "sa", "").load();
		// Scripts already recorded as applied are skipped, so a restart applies only new ones.
		MigrateResult result = flyWay.migrate();
		System.out.println("FlyWay Avisos: " + result.warnings);
		System.out.println("Novos Scripts Aplicados: " + result.migrationsExecuted);
		System.out.println("FlyWay Version: " + result.flywayVersion);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

}
