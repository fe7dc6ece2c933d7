package erp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Part of the ERP stand-in: evaluates the $filter grammar this program sends
 * (column op literal, AND/OR, parentheses; eq, neq/ne, ge, gt, le, lt; quoted strings, numbers,
 * Y/N/true/false, unquoted timestamps and null).
 */
class Filtro {

	private final List<String> tokens = new ArrayList<>();
	private final String recurso;
	private final TreeSet<String> colunas = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private int pos;

	Filtro(String texto, String recurso, Collection<JsonObject> linhas) {
		this.recurso = recurso;
		for (JsonObject linha : linhas) colunas.addAll(linha.keySet());
		int i = 0;
		while (i < texto.length()) {
			char c = texto.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else if (c == '\'') {
				StringBuilder s = new StringBuilder("'");
				i++;
				while (i < texto.length()) {
					if (texto.charAt(i) == '\'') {
						if (i + 1 < texto.length() && texto.charAt(i + 1) == '\'') {
							s.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					s.append(texto.charAt(i++));
				}
				tokens.add(s.toString());
			} else {
				int inicio = i;
				while (i < texto.length() && !Character.isWhitespace(texto.charAt(i)) && texto.charAt(i) != '('
						&& texto.charAt(i) != ')') {
					i++;
				}
				tokens.add(texto.substring(inicio, i));
			}
		}
	}

	Predicate<JsonObject> analisar() {
		Predicate<JsonObject> p = ou();
		if (pos != tokens.size()) throw new IllegalArgumentException("Filtro inválido perto de: " + tokens.get(pos));
		return p;
	}

	private Predicate<JsonObject> ou() {
		Predicate<JsonObject> p = e();
		while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("or")) {
			pos++;
			p = p.or(e());
		}
		return p;
	}

	private Predicate<JsonObject> e() {
		Predicate<JsonObject> p = termo();
		while (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase("and")) {
			pos++;
			p = p.and(termo());
		}
		return p;
	}

	private Predicate<JsonObject> termo() {
		if (tokens.get(pos).equals("(")) {
			pos++;
			Predicate<JsonObject> p = ou();
			pos++;
			return p;
		}
		String coluna = tokens.get(pos++);
		String op = tokens.get(pos++).toLowerCase();
		String literal = tokens.get(pos++);
		boolean chavePrimaria = coluna.equalsIgnoreCase(recurso + "_ID");
		if (!chavePrimaria && !colunas.contains(coluna)) {
			throw new IllegalArgumentException("Invalid column for filter: " + coluna);
		}
		return linha -> comparar(chavePrimaria ? linha.get("id") : valor(linha, coluna), op, literal);
	}

	private static JsonElement valor(JsonObject linha, String coluna) {
		for (String chave : linha.keySet()) {
			if (chave.equalsIgnoreCase(coluna)) return linha.get(chave);
		}
		return null;
	}

	private static boolean comparar(JsonElement valor, String op, String literal) {
		if (valor != null && valor.isJsonObject()) valor = valor.getAsJsonObject().get("id");
		boolean nulo = valor == null || valor.isJsonNull();
		if (literal.equalsIgnoreCase("null")) {
			return op.equals("eq") ? nulo : !nulo;
		}
		int comparacao;
		if (literal.startsWith("'")) {
			if (nulo) return op.equals("neq") || op.equals("ne");
			comparacao = valor.getAsString().compareTo(literal.substring(1));
		} else if (literal.matches("(?i)Y|N|true|false")) {
			boolean esperado = literal.equalsIgnoreCase("Y") || literal.equalsIgnoreCase("true");
			boolean atual = !nulo && (valor.getAsString().equalsIgnoreCase("Y") || valor.getAsString().equalsIgnoreCase("true"));
			comparacao = Boolean.compare(atual, esperado);
		} else if (literal.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			if (nulo) return false;
			comparacao = dataHora(valor.getAsString()).compareTo(dataHora(literal));
		} else {
			if (nulo) return op.equals("neq") || op.equals("ne");
			comparacao = valor.getAsBigDecimal().compareTo(new BigDecimal(literal));
		}
		switch (op) {
		case "eq": return comparacao == 0;
		case "neq":
		case "ne": return comparacao != 0;
		case "ge": return comparacao >= 0;
		case "gt": return comparacao > 0;
		case "le": return comparacao <= 0;
		case "lt": return comparacao < 0;
		default: throw new IllegalArgumentException("Operador inválido: " + op);
		}
	}

	/** Naive local date-time: an offset or "Z" is dropped, a date alone is its midnight. */
	private static LocalDateTime dataHora(String texto) {
		String t = texto.replace(' ', 'T').replaceAll("(Z|[+-]\\d{2}:?\\d{2})$", "");
		return t.length() == 10 ? LocalDateTime.parse(t + "T00:00:00") : LocalDateTime.parse(t);
	}
}
