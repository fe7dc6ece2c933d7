package br.com.norderex.model;

/**
 * The parts of a BVBS string: header, geometry block and checksum.
 */
public class BlocoBVBS {

	private String header;
	/**
	 * Geometry starts as an empty string, while header and checksum stay null until set.
	 */
	private String geometry = "";
	private String checksum;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
}
