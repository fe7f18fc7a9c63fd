package com.jalleno.lib.android.ws;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.jalleno.lib.android.models.ws.BaseJsonResponse;

/**
 * Central class for all JSON parsing operations. It uses the GSON library
 * (created by google).
 * 
 * 
 */
public class GsonParser {
	/**
	 * Gson instances are thread-safe, so the static instances are shared by all calls instead of
	 * building one per call.
	 */
	private static final Gson gson = new Gson();
	private static final Gson annotationGson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation().create();

	/**
	 * Parse json string into a object that extends BaseJsonResponse
	 * 
	 * @param json
	 *            the string to be parsed
	 * @param classOfT
	 *            the class representing the object that extends BaseJsonReponse
	 * @return T the parsed object
	 * @throws JsonSyntaxException
	 */
	public static <T> T parse(String json, Class<T> classOfT)
			throws JsonSyntaxException {
		return parse(json, classOfT, false);
	}

	/**
	 * Parse json string into a object that extends BaseJsonResponse
	 * 
	 * @param json
	 *            the string to be parsed
	 * @param classOfT
	 *            the class representing the object that extends BaseJsonReponse
	 * @param exposeOnly
	 *            true if the parsing should take into account only the fields
	 *            exposed with @Expose annotation
	 * @return T the parsed object
	 * @throws JsonSyntaxException
	 */
	public static <T> T parse(String json, Class<T> classOfT, boolean exposeOnly)
			throws JsonSyntaxException {
		// Without exposeOnly, every field is parsed, including fields without @Expose.
		Gson gsonToUse = (exposeOnly) ? annotationGson : gson;
		// Gson returns null for empty input, so result may be null.
		T result = gsonToUse.fromJson(json, classOfT);
		// Any BaseJsonResponse also keeps the raw JSON text it was parsed from.
		if (result != null && result instanceof BaseJsonResponse) {
			((BaseJsonResponse) result).setResponseBody(json);
		}
		return result;
	}

	/**
	 * Serialise an object into json string
	 * 
	 * @param src
	 *            the object to be serialised
	 * @return String the serialised object
	 * @throws JsonSyntaxException
	 */
	public static String toJson(Object src) throws JsonSyntaxException {
		// This serialises with the plain instance, so @Expose is ignored here and every field is
		// written.
		return gson.toJson(src);
	}
}
