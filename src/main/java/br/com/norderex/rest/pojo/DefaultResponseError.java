package br.com.norderex.rest.pojo;

/**
 * Error body of the ERP REST API: {"title", "status", "detail"}.
 */
public class DefaultResponseError {

	private String title;
	/**
	 * Read from the body but never exposed; callers see title and detail.
	 */
	private Integer status;
	private String detail;

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}
}
