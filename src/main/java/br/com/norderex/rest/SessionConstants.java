/*
 * Holds the attribute names under which the ZK session stores login data, tokens and machine
 * settings; RequestService reads TOKEN_EXPIRATION as a LocalDateTime, USER as a Usuario and
 * MAQUINA as a ConfigWindow.MaquinaConfig.
 */
package br.com.norderex.rest;

public abstract class SessionConstants {
	
	public static final String USER = "user";
	public static final String PASSWORD = "password";
	public static final String ORGANIZATION = "organization";
	public static final String ROLE = "role";
	public static final String CLIENT = "client";
	public static final String WAREHOUSE = "warehouse";
	public static final String SERVER = "server";
	public static final String PORT = "port";
	public static final String LANGUAGE = "language";
	public static final String TABLE = "table";
	/**
	 * Same text as the literal key RequestService uses to read the bearer token.
	 */
	public static final String TOKEN = "token";
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String TOKEN_EXPIRATION = "toke_expiration";
	public static final String MAQUINA = "maquina";
	public static final String CONFIGURACAOLOGIN = "configuracao_login";
	public static final String ETIQUETA_MESTRE_ATUAL = "mestre.atual";
	public static final String SCANNER = "scanner";
}
