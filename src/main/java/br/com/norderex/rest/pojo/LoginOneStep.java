package br.com.norderex.rest.pojo;

/**
 * Body of POST /api/v1/auth/tokens: user, password and the login parameters in one request.
 */
public class LoginOneStep {

	private String userName;
	private String password;
	private ParametersLoginOneStep parameters;

	/**
	 * No getters: this object exists only to be serialized as the request body.
	 */
	public LoginOneStep(String userName, String password, ParametersLoginOneStep parameters) {
		this.userName = userName;
		this.password = password;
		this.parameters = parameters;
	}
}
