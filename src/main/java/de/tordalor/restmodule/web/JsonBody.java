/*
 * Parses a request body once into a JsonObject, then reads typed fields from it. The optional
 * readers return null for an absent or JSON-null field and throw a 400 for a wrong type; the
 * require readers also turn null into a 400.
 */
package de.tordalor.restmodule.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.javalin.http.Context;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/** The JSON object of a request body; a missing field or one of the wrong type is a 400. */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class JsonBody {

    private final JsonObject json;

    public static JsonBody of(Context ctx) {
        String body = ctx.body();
        // An empty or whitespace body counts as an empty object, so optional fields read null and
        // required ones report that they are required.
        if (body.isBlank()) {
            return new JsonBody(new JsonObject());
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                return new JsonBody(element.getAsJsonObject());
            }
        } catch (JsonParseException exception) {
            // answered below like any other body that is not an object
        }
        // Reached both for malformed JSON and for valid JSON that is not an object, such as an
        // array or a number.
        throw ApiException.badRequest("The body must be a JSON object");
    }

    public String requireString(String field) {
        return require(field, optionalString(field));
    }

    public int requireInt(String field) {
        return require(field, optionalInt(field));
    }

    public boolean requireBoolean(String field) {
        return require(field, optionalBoolean(field));
    }

    public String optionalString(String field) {
        JsonElement element = this.get(field);
        if (element == null) {
            return null;
        }
        // A number or boolean is rejected here rather than turned into text.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw wrongType(field, "a string");
        }
        return element.getAsString();
    }

    public Integer optionalInt(String field) {
        JsonElement element = this.get(field);
        if (element == null) {
            return null;
        }
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                // The exact conversion accepts 3.0 and 1e2 as 3 and 100, but rejects 3.5 and
                // 3000000000, which is above the int range.
                return element.getAsBigDecimal().intValueExact();
            }
        } catch (ArithmeticException | NumberFormatException exception) {
            // answered below like any other value that is not a whole number
        }
        throw wrongType(field, "a whole number");
    }

    public Boolean optionalBoolean(String field) {
        JsonElement element = this.get(field);
        if (element == null) {
            return null;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw wrongType(field, "true or false");
        }
        return element.getAsBoolean();
    }

    public List<String> optionalStringList(String field) {
        JsonElement element = this.get(field);
        if (element == null) {
            return null;
        }
        if (!element.isJsonArray()) {
            throw wrongType(field, "a list of strings");
        }
        List<String> list = new ArrayList<>();
        // An empty array gives an empty list; a single non-string entry fails the whole field.
        for (JsonElement entry : element.getAsJsonArray()) {
            if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()) {
                throw wrongType(field, "a list of strings");
            }
            list.add(entry.getAsString());
        }
        return list;
    }

    private JsonElement get(String field) {
        JsonElement element = this.json.get(field);
        // A field set to null counts as missing, so {"name":null} reads like a body without name.
        return element == null || element.isJsonNull() ? null : element;
    }

    /**
     * Also used for ints and booleans, which arrive boxed, so a missing one is caught here before
     * it is unboxed.
     */
    private static <T> T require(String field, T value) {
        if (value == null) {
            throw ApiException.badRequest("The field '" + field + "' is required");
        }
        return value;
    }

    private static ApiException wrongType(String field, String type) {
        return ApiException.badRequest("The field '" + field + "' must be " + type);
    }
}
