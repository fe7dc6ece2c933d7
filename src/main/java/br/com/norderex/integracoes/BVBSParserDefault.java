/*
 * Parses a BVBS string into a SegmentoAngulo: whitespace is stripped, the text is cut into
 * checksum, header and geometry, header fields set the shape's attributes, and geometry fields
 * build its list of segments. Each length field adds a straight segment, and later angle or radius
 * fields change the most recent one.
 */
package br.com.norderex.integracoes;

import br.com.norderex.model.BlocoBVBS;
import br.com.norderex.model.Segmento;
import br.com.norderex.model.SegmentoAngulo;
import br.com.norderex.model.TipoSegmento;

import java.math.BigDecimal;

public class BVBSParserDefault implements IBVBSParser {

	/**
	 * Most recent segment added by parseGeometria; it is instance state and is kept between calls.
	 */
	private Segmento segmentoAtual;

	@Override
	public SegmentoAngulo converterBVBS(String bvbs) {

		bvbs = bvbs.replaceAll("\\s+", "");
		BlocoBVBS blocos = separarBlocos(bvbs);

		SegmentoAngulo forma = new SegmentoAngulo();
		parseHeader(blocos.getHeader(), forma);
		parseGeometria(blocos.getGeometry(), forma);

		return forma;
	}

	private BlocoBVBS separarBlocos(String bvbs) {

		BlocoBVBS b = new BlocoBVBS();
		// The last @C starts the checksum; a match at index 0 is ignored.
		int idxC = bvbs.lastIndexOf("@C");
		if (idxC > 0) {
			b.setChecksum(bvbs.substring(idxC + 2));
			bvbs = bvbs.substring(0, idxC);
		}

		int idxGeo = -1;
		for (int i = 0; i < bvbs.length(); i++) {
			char c = bvbs.charAt(i);
			// idxGeo points at the G rather than the @, so for BF2D@Gl100@w90 the header is BF2D@
			// and the geometry is Gl100@w90.
			if (c == '@' && i + 1 < bvbs.length() && Character.isUpperCase(bvbs.charAt(i + 1))) {
				if (bvbs.charAt(i + 1) == 'G') {
					idxGeo = i + 1;
					break;
				}
			}
		}

		if (idxGeo > 0) {
			b.setHeader(bvbs.substring(0, idxGeo));
			b.setGeometry(bvbs.substring(idxGeo));
		} else {
			b.setHeader(bvbs);
		}

		return b;
	}

	private void parseHeader(String header, SegmentoAngulo forma) {

		// Prefixes are tried in order and the first match wins; unknown fields are ignored.
		String[] campos = header.split("@");

		for (String t : campos) {
			if (t.startsWith("BF")) {
				forma.setFormato(t);
			} else if (t.startsWith("Hj")) {
				forma.setCodigoPeca(t.substring(2));
			} else if (t.startsWith("n")) {
				forma.setQuantidade(new BigDecimal(t.substring(1)));
			} else if (t.startsWith("d")) {
				forma.setDiametro(new BigDecimal(t.substring(1)));
			} else if (t.startsWith("s")) {
				forma.setDiametroMandrino(new BigDecimal(t.substring(1)));
			} else if (t.startsWith("r")) {
				try {
					forma.setIdEtiquetaERP(t.substring(1));
				} catch (Exception e) {
				}
			} else if (t.startsWith("e")) {
				forma.setTolerancia(new BigDecimal(t.substring(1).replace(",", ".")));
			}
		}
	}

	private void parseGeometria(String geo, SegmentoAngulo forma) {

		String[] campos = geo.split("@");
		for (String t : campos) {

			// For Gl100@w90@l200 two segments result: the first becomes DOBRA with angle 90 and
			// the second stays RETA with length 200.
			if (t.startsWith("Gl") || t.startsWith("l")) {

				Segmento s = new Segmento();
				s.setTipo(TipoSegmento.RETA);

				if (t.startsWith("Gl"))
					s.setComprimento(new BigDecimal(t.substring(2)));
				else
					s.setComprimento(new BigDecimal(t.substring(1)));

				forma.getSegmentos().add(s);
				segmentoAtual = s;

			} else if (t.startsWith("w")) {
				segmentoAtual.setTipo(TipoSegmento.DOBRA);
				segmentoAtual.setAngulo(new BigDecimal(t.substring(1)));

			} else if (t.startsWith("r")) {
				segmentoAtual.setTipo(TipoSegmento.CALANDRA);
				segmentoAtual.setRaio(new BigDecimal(t.substring(1)));
			}
		}
	}
}
