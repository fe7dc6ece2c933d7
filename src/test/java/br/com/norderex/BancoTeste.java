package br.com.norderex;

import br.com.norderex.db.FlyWayInitializer;

import java.nio.file.Files;

import org.flywaydb.core.Flyway;

/**
 * Test helper: one catalina.base per JVM (EntityManagerProvider builds its factory once), holding
 * a database that Flyway migrated from empty.
 */
public final class BancoTeste {

	/**
	 * Set once per JVM; the synchronized methods keep two tests from migrating at once.
	 */
	private static boolean iniciado;

	private BancoTeste() {}

	public static synchronized void iniciar() throws Exception {
		if (!iniciado) {
			System.setProperty("catalina.base", Files.createTempDirectory("devbvbs-teste").toString());
			new FlyWayInitializer().contextInitialized(null);
			iniciado = true;
		}
	}

	/** Empties the database and migrates it again, so a test starts from the seed row alone. */
	public static synchronized void recriar() throws Exception {
		// Makes sure catalina.base is set before the H2 URL is built from it.
		iniciar();
		// Flyway refuses clean unless cleanDisabled is false.
		Flyway.configure().cleanDisabled(false)
				.dataSource("jdbc:h2:file:" + System.getProperty("catalina.base") + "/devbvbs", "sa", "").load().clean();
		new FlyWayInitializer().contextInitialized(null);
	}
}
