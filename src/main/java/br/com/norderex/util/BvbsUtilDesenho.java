/*
 * Turns the geometry part of a BVBS string into a 2D polyline, returned as points, an SVG path and
 * a complete SVG document. processar collects the w angles and the length tokens, then walks the
 * lengths in order while summing the angles. For each length it calls drawSegment, which appends
 * to the shared point and command lists. gerarSvg then sizes the viewBox from the bounding box of
 * those points.
 */
package br.com.norderex.util;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BvbsUtilDesenho {
    // Resultado final: lista de pontos, path SVG e um SVG pronto
    public static class Resultado {
        /**
         * Starts at the origin and holds one more point than there are drawn segments.
         */
        public List<Point2D> pontos;
        public String pathSvg;   // "M ... l ..."
        public String svg;       // Svg completo "<svg> .... </svg>"
    }

    public static Resultado processar(String geom, double mandrelDiameter) {

    	// geom must contain "@G": otherwise indexOf gives -1 and substring throws.
    	geom = geom.substring(geom.indexOf("@G"));
        // 1) Extrair sequência de ângulos w (cada w inicia um novo segmento)
        Pattern pt = Pattern.compile("w(-?\\d+(?:\\.\\d+)?)");
        Matcher m = pt.matcher(geom);

        List<Double> angles = new ArrayList<>();
        angles.add(0.0); // primeiro segmento (antes do primeiro w) sempre inicia a 0°

        // Angles are relative: the n-th length token takes the n-th entry, and more length tokens
        // than w values plus one makes angles.get throw.
        while (m.find()) {
            double ang = Double.parseDouble(m.group(1));
            angles.add(ang);
        }

        // 2) Dividir geometria por tokens @
        String[] tokens = geom.split("@");

        double x = 0;
        double y = 0;
        double accumulatedAngle = 0;

        List<Point2D> pts = new ArrayList<>();
        List<String> cmds = new ArrayList<>();

        pts.add(new Point2D.Double(x, y));
        cmds.add("M " + x + " " + y);

        int i, indexAngle = 0;

        for (i = 0; i < tokens.length; i++) {

            String t = tokens[i].trim();
            if (t.isEmpty()) continue;

            
            // Ignorar tokens que não sejam de comprimento
            if (!(
                    t.startsWith("G") || t.startsWith("Gl") || t.startsWith("I") || t.startsWith("l")
               )) {
                continue;
            }

            // 3) Comprimento do segmento
            double L;
            // "Gl" needs a two-character prefix strip; "G", "I" and "l" need one. An empty number
            // parses as 0.
            if (t.startsWith("Gl"))
            	L = parseNumberSafe(t.substring(2));
            else
            	L = parseNumberSafe(t.substring(1));
            	
            double relativeAngle = angles.get(indexAngle++);

            // Example: for @Gl100@w90@l50@w90@l100 the headings are 0°, 90° and 180°. The points
            // are (0,0), (100,0), (100,-50) and about (0,-50).
            accumulatedAngle+=relativeAngle;

            // 4) Desenhar segmento
            Point2D next = drawSegment(pts, cmds,x, y,accumulatedAngle, L);

            x = next.getX();
            y = next.getY();
        }

        Resultado r = new Resultado();
        r.pontos = pts;
        r.pathSvg = String.join(" ", cmds);
        r.svg=gerarSvg(r.pathSvg.replace(",","."), r.pontos);

        return r;
    }

    /**
     * Moves dist along heading angDeg and records the relative move as an SVG "l" command. Y is
     * subtracted so positive angles point up on screen.
     */
    private static Point2D drawSegment( List<Point2D> pts, List<String> cmds, double x, double y, double angDeg, double dist) {

    	double rad = Math.toRadians(angDeg);

        double nx = x + dist * Math.cos(rad);
        double ny = y - dist * Math.sin(rad);  // invertido Y (SVG)

        double dx = nx - x;
        double dy = ny - y;

        // String.format uses the default locale and may write commas as decimal separators, which
        // is why processar replaces commas before building the SVG.
        cmds.add(String.format("l %f %f", dx, dy));

        Point2D p = new Point2D.Double(nx, ny);
        pts.add(p);
        return p;
    }


    private static double parseNumberSafe(String s) {
        if (s == null || s.isEmpty()) return 0;

        return Double.parseDouble(s.replace(",", "."));
    }

    /**
     * The viewBox starts at the minimum corner and is 30% larger than the extent, so the margin
     * falls on the right and bottom only. Example: points spanning x 0..100 and y -50..0 give
     * viewBox "0.0 -50.0 130.0 65.0".
     */
    private static String gerarSvg(String path, List<Point2D> pts) {

        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        for (Point2D p : pts) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }

        double width = (maxX - minX) * 1.3;
        double height = (maxY - minY) * 1.3;

        // A straight horizontal bar has zero height, so a fixed height keeps the viewBox from
        // being degenerate.
        if (height==0)
        	height=200;

        String template = """
<svg xmlns="http://www.w3.org/2000/svg"
     width="30%" height="30%"
     viewBox="VIEW_MINX VIEW_MINY VIEW_W VIEW_H"
     preserveAspectRatio="xMinYMin meet">

  <g id="grupoBarra">
    <path d="PATH_SVG"
          stroke="black" fill="none" stroke-width="4"/>
  </g>

</svg>
""";

        return template
                .replace("PATH_SVG", path)
                .replace("VIEW_MINX", String.valueOf(minX))
                .replace("VIEW_MINY", String.valueOf(minY))
                .replace("VIEW_W", String.valueOf(width))
                .replace("VIEW_H", String.valueOf(height));
    }
}
