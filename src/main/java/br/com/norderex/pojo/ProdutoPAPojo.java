package br.com.norderex.pojo;

/**
 * Product (M_Product) with its attribute set; lotCtlId is filled on the client from the set's lot
 * control.
 */
public class ProdutoPAPojo {
    private Integer id;
    private String Name;
    private String Value;
    private IdRefPojo M_AttributeSet_ID;
    /**
     * transient: Gson neither reads nor writes it, so it stays null until setLotCtlId.
     */
    private transient Integer lotCtlId;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return Name;
    }

    public String getValue() {
        return Value;
    }

    public IdRefPojo getM_AttributeSet_ID() {
        return M_AttributeSet_ID;
    }

    public Integer getLotCtlId() {
        return lotCtlId;
    }

    public void setLotCtlId(Integer lotCtlId) {
        this.lotCtlId = lotCtlId;
    }
}
