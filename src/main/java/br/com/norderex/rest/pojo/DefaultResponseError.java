package br.com.norderex.rest.pojo;

/**
 * Error body of the ERP REST API: {"title", "status", "detail"}.
 */
public class DefaultResponseError {

	private String title;
	private Integer status;
	private String detail;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
