/*
 * Wrapper for one nullable Integer whose field name is also its key.
 */
package br.com.norderex.pojo;

public class CorridaUpdatePojo {

	 private Integer COF_PP_Recursos_ID;
	    
	    public CorridaUpdatePojo() {
		}
	  

		public Integer getCOF_PP_Recursos_ID() {
			return COF_PP_Recursos_ID;
		}

		public void setCOF_PP_Recursos_ID(Integer cOF_PP_Recursos_ID) {
			COF_PP_Recursos_ID = cOF_PP_Recursos_ID;
		}

	
	
	
}
