/*
 * Holds a user's login together with the company, profile, organization and warehouse ids used
 * with it, as a plain object with no persistence mapping.
 */
package br.com.norderex.model;

/**
 * User logged in against the ERP, with the login context taken from the configuration.
 */
public class Usuario {

	/**
	 * Null until setId is called.
	 */
	private Integer id;
	private String usuario;
	private String senha;
	/**
	 * These four ids are Integer and default to null, so any that are unset print as null in
	 * toString.
	 */
	private Integer empresa;
	private Integer perfil;
	private Integer organizacao;
	private Integer armazem;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public Integer getEmpresa() {
		return empresa;
	}

	public void setEmpresa(Integer empresa) {
		this.empresa = empresa;
	}

	public Integer getPerfil() {
		return perfil;
	}

	public void setPerfil(Integer perfil) {
		this.perfil = perfil;
	}

	public Integer getOrganizacao() {
		return organizacao;
	}

	public void setOrganizacao(Integer organizacao) {
		this.organizacao = organizacao;
	}

	public Integer getArmazem() {
		return armazem;
	}

	public void setArmazem(Integer armazem) {
		this.armazem = armazem;
	}

	/**
	 * Logged after a login, so the password is left out.
	 */
	@Override
	public String toString() {
		// String concatenation renders each null field as the text null instead of throwing.
		return "Usuario [id=" + id + ", usuario=" + usuario + ", empresa=" + empresa + ", perfil=" + perfil
				+ ", organizacao=" + organizacao + ", armazem=" + armazem + "]";
	}
}
