/*
 * Builds a java.lang.reflect.Proxy implementing ZK's Session whose attribute methods read and
 * write one private HashMap, and installs it with SessionsCtrl.setCurrent so that code asking this
 * thread for the current session gets it.
 */
package br.com.norderex;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.sys.SessionsCtrl;

/**
 * Test helper: a ZK session holding only its attributes, made current on this thread.
 */
public final class SessaoTeste {

	private SessaoTeste() {}

	public static Session nova() {
		Map<String, Object> atributos = new HashMap<>();
		Session sessao = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Session.class },
				(proxy, metodo, args) -> switch (metodo.getName()) {
					case "getAttribute" -> atributos.get(args[0]);
					case "setAttribute" -> atributos.put((String) args[0], args[1]);
					case "removeAttribute" -> atributos.remove(args[0]);
					case "hasAttribute" -> atributos.containsKey(args[0]);
					case "getAttributes" -> atributos;
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					// Any other method returns null; one with a primitive return type then fails
					// with NullPointerException.
					default -> null;
				});
		SessionsCtrl.setCurrent(sessao);
		return sessao;
	}
}
