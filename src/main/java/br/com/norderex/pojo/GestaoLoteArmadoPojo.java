/*
 * Groups a product, its attribute set, its lot control and a list of attribute set instances in
 * one mutable holder so they can be passed around together. Accessors do no checks, so any field
 * stays null until set.
 */
package br.com.norderex.pojo;

import java.util.List;

public class GestaoLoteArmadoPojo {
    private ProdutoPAPojo produto;
    private AttributeSetPojo conjuntoAtributos;
    private LotCtlPojo controleLote;
    /**
     * The list reference is stored and returned as given, so a caller changing the list after
     * setInstancias or through getInstancias changes it here too.
     */
    private List<AttributeSetInstancePojo> instancias;

    public ProdutoPAPojo getProduto() {
        return produto;
    }

    public void setProduto(ProdutoPAPojo produto) {
        this.produto = produto;
    }

    public AttributeSetPojo getConjuntoAtributos() {
        return conjuntoAtributos;
    }

    public void setConjuntoAtributos(AttributeSetPojo conjuntoAtributos) {
        this.conjuntoAtributos = conjuntoAtributos;
    }

    public LotCtlPojo getControleLote() {
        return controleLote;
    }

    public void setControleLote(LotCtlPojo controleLote) {
        this.controleLote = controleLote;
    }

    public List<AttributeSetInstancePojo> getInstancias() {
        return instancias;
    }

    public void setInstancias(List<AttributeSetInstancePojo> instancias) {
        this.instancias = instancias;
    }
}
