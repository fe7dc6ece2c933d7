package br.com.norderex.rest.pojo;

/**
 * Login context sent with the one-step login: company, role, organization, warehouse and language.
 */
public class ParametersLoginOneStep {

	/**
	 * Primitive ints: an unset id is sent as 0, never left out like a null.
	 */
	private int clientId;
	private int roleId;
	private int organizationId;
	private int warehouseId;
	private String language;

	public ParametersLoginOneStep(int clientId, int roleId, int organizationId, int warehouseId, String language) {
		this.clientId = clientId;
		this.roleId = roleId;
		this.organizationId = organizationId;
		this.warehouseId = warehouseId;
		this.language = language;
	}
}
