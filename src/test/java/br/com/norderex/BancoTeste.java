package br.com.norderex;

import br.com.norderex.db.FlyWayInitializer;

import java.nio.file.Files;

/**
 * Test helper: one catalina.base per JVM (EntityManagerProvider builds its factory once), holding
 * a database that Flyway migrated from empty.
 */
public final class BancoTeste {

	private static boolean iniciado;

	private BancoTeste() {}

	public static synchronized void iniciar() throws Exception {
		if (!iniciado) {
			System.setProperty("catalina.base", Files.createTempDirectory("devbvbs-teste").toString());
			new FlyWayInitializer().contextInitialized(null);
			iniciado = true;
		}
	}
}
