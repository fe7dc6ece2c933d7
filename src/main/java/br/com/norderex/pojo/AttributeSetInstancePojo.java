/*
 * Holds an attribute set instance with id, description, lot text and lot reference. temLote checks
 * the reference, and toString picks the display text.
 */
package br.com.norderex.pojo;

public class AttributeSetInstancePojo {
    private Integer id;
    private String Description;
    private String Lot;
    private IdRefPojo M_Lot_ID;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public IdRefPojo getM_Lot_ID() {
        return M_Lot_ID;
    }

    public void setM_Lot_ID(IdRefPojo m_Lot_ID) {
        M_Lot_ID = m_Lot_ID;
    }

    /**
     * True only when the reference exists and has a positive id. An id of 0 or null gives false.
     */
    public boolean temLote() {
        return M_Lot_ID != null && M_Lot_ID.getId() != null && M_Lot_ID.getId() > 0;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getLot() {
        return Lot;
    }

    public void setLot(String lot) {
        Lot = lot;
    }

    @Override
    public String toString() {
        // Prefers Description, then Lot, then id. When all three are null, String.valueOf returns
        // the text "null".
        return Description != null ? Description : (Lot != null ? Lot : String.valueOf(id));
    }
}
