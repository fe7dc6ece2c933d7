/*
 * Pairs an element id, read and written under the plain key "id", with an encode string that is
 * kept exactly as given.
 */
package br.com.norderex.pojo;

import com.google.gson.annotations.SerializedName;

public class ElementoImagemPojo {
    
    /**
     * The annotation maps the short JSON key id onto this long field name.
     */
    @SerializedName("id")
    private Long z_ced_elementoplanilhamento_id;

    private String encode;

   
    public Long getZ_ced_elementoplanilhamento_id() {
        return z_ced_elementoplanilhamento_id;
    }
    public void setZ_ced_elementoplanilhamento_id(Long z_ced_elementoplanilhamento_id) {
        this.z_ced_elementoplanilhamento_id = z_ced_elementoplanilhamento_id;
    }

    public String getEncode() {
        return encode;
    }
    public void setEncode(String encode) {
        this.encode = encode;
    }

 
}
