package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Envelope of an ERP collection GET; only the records and their count are read.
 */
public class ModelPojo<T> {

	public List<T> records;

	/**
	 * The ERP names this key with a hyphen, which no Java field can carry.
	 */
	@SerializedName("row-count")
	public int rowCount;

	public List<T> getRecords() {
		return records;
	}

	public int getRowCount() {
		return rowCount;
	}
}
