/*
 * Maps a stored element drawing to cof_elemento_imagem, with a database-generated id and the
 * drawing as a large text object, tied to its element only through the plain elementoId column
 * rather than a mapped relation.
 */
package br.com.norderex.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * Drawing of an element (base64 SVG), linked to the production labels by the element id.
 */
@Entity
@Table(name = "cof_elemento_imagem")
public class ElementoImagem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required, so a row cannot be inserted until setElementoId has been called.
     */
    @Column(name = "elemento_id", nullable = false)
    private Long elementoId;

    @Lob
    private String svg;

    public void setElementoId(Long elementoId) { this.elementoId = elementoId; }

    public String getSvg() { return svg; }
    public void setSvg(String svg) { this.svg = svg; }
}
