/*
 * Holds an attribute set id and a lot control reference that temControleLote checks.
 */
package br.com.norderex.pojo;

public class AttributeSetPojo {
    private Integer id;
    private IdRefPojo M_LotCtl_ID;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public IdRefPojo getM_LotCtl_ID() {
        return M_LotCtl_ID;
    }

    public void setM_LotCtl_ID(IdRefPojo m_LotCtl_ID) {
        M_LotCtl_ID = m_LotCtl_ID;
    }

    /**
     * True only when the reference exists and its id is positive, so 0 or null means no lot
     * control.
     */
    public boolean temControleLote() {
        return M_LotCtl_ID != null && M_LotCtl_ID.getId() != null && M_LotCtl_ID.getId() > 0;
    }
}
