/*
 * Holds one OperadorContext per ZK session, created lazily on first access and stored as a session
 * attribute.
 */
package br.com.norderex.util;

import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.Sessions;

public class OperadorSession {
	
    private static final String KEY = "OPERADORES_ATIVOS";

    /**
     * Obtém o contexto do operador da sessao ZK atual.
     */
    public static OperadorContext get() {
        // This must run on a thread that has a current ZK session.
        Session session = Sessions.getCurrent();
        OperadorContext ctx = (OperadorContext) session.getAttribute(KEY);
        if (ctx == null) {
            ctx = new OperadorContext();
            session.setAttribute(KEY, ctx);
        }
        return ctx;
    }
}
