package br.com.norderex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MapeamentoTest {

	@BeforeAll
	static void iniciar() throws Exception {
		BancoTeste.iniciar();
	}

	@Test
	void todasAsEntidadesConferemComAMigracao() {
		// validate fails the factory when a mapped table or column is missing or of another type.
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("devbvbs", Map.of("hibernate.hbm2ddl.auto", "validate"));
		try {
			// 14 mapped entities: a new entity changes this count and needs its migration.
			assertEquals(14, emf.getMetamodel().getEntities().size());
		} finally {
			emf.close();
		}
	}
}
