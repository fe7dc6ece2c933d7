package br.com.norderex.pojo;

/**
 * Product reference of a label: ERP id and its identifier (name).
 */
public class Produto {

	/**
	 * Boxed, so a product not yet set keeps a null id, not zero.
	 */
	private Long id;
	private String identifier;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
