/*
 * Gson fills the userId, token and refresh_token fields of the login or refresh answer, and the
 * getters only read them back.
 */
package br.com.norderex.rest.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the login and refresh calls.
 */
public class ResponseLogin {

	private Integer userId;
	private String token;

	@SerializedName("refresh_token")
	private String refreshToken;

	public Integer getUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
