/*
 * Gson converts LocalDateTime to and from JSON strings. write emits ISO local text without an
 * offset, and read accepts a JSON null, plain local text, or text that carries an offset.
 */
package br.com.norderex.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Gson adapter for LocalDateTime as ISO text; a value with an offset or "Z" keeps its local part.
 */
public class LocalDateTimeAdapter extends TypeAdapter<LocalDateTime> {

	@Override
	public void write(JsonWriter out, LocalDateTime value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			out.value(value.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		}
	}

	@Override
	public LocalDateTime read(JsonReader in) throws IOException {
		// The null token must be consumed with nextNull, because nextString on a null token
		// throws.
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		String texto = in.nextString();
		// The pattern only recognises a trailing Z or a ±hh:mm offset. An offset written without a
		// colon falls through to LocalDateTime.parse, which throws DateTimeParseException.
		if (texto.endsWith("Z") || texto.matches(".*[+-]\\d{2}:\\d{2}$")) {
			return OffsetDateTime.parse(texto).toLocalDateTime();
		}
		return LocalDateTime.parse(texto);
	}
}
