/*
 * Holds the outcome of a process run: a summary, an error flag and two optional file contents,
 * from which getReportContent picks one.
 */
package br.com.norderex.pojo;

public class ProcessResponsePojo {
    private String summary;
    private boolean isError;
    // Campo possível para response
    private String reportFile;
    private String exportFile;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public String getReportFile() {
        return reportFile;
    }

    public void setReportFile(String reportFile) {
        this.reportFile = reportFile;
    }

    public String getExportFile() {
        return exportFile;
    }

    public void setExportFile(String exportFile) {
        this.exportFile = exportFile;
    }

    /**
     * Prefers reportFile when it is non-null and non-empty, otherwise returns exportFile
     * unchanged, which may itself be null or empty; for example reportFile "" and exportFile "x"
     * give "x".
     */
    public String getReportContent() {
        if (reportFile != null && !reportFile.isEmpty()) {
            return reportFile;
        }
        return exportFile;
    }
}
