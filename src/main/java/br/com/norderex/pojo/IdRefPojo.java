package br.com.norderex.pojo;

/**
 * Foreign-key reference in the ERP's object form; only its id is read.
 */
public class IdRefPojo {
    /**
     * Boxed, so an absent id reads as null rather than zero.
     */
    private Integer id;

    public Integer getId() {
        return id;
    }
}
