/*
 * Turns a flat JSON object into an android Bundle for Gson. The factory answers only for Bundle
 * types. Its adapter first parses the whole value as a JsonElement, then copies each entry of the
 * object through put, which picks a typed Bundle setter. Nested objects and arrays are kept as
 * their JSON text. The adapter can only read: writing throws.
 */
package util;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * Reads a flat JSON object into a Bundle: strings, booleans, and numbers as int when whole and in
 * range, else long or double.
 */
public class BundleAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so Gson asks the other
        // factories.
        if (!Bundle.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        // The element adapter is looked up once per created adapter and then shared by every read.
        TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle bundle) {
                // The callers only read broadcast messages.
                throw new UnsupportedOperationException();
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                JsonElement element = elements.read(in);
                // A JSON null, an array or a bare value gives a null Bundle rather than an empty
                // one.
                if (element == null || !element.isJsonObject()) {
                    return null;
                }
                Bundle bundle = new Bundle();
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    put(bundle, entry.getKey(), entry.getValue());
                }
                return bundle;
            }
        };
    }

    private static void put(Bundle bundle, String key, JsonElement value) {
        if (!value.isJsonPrimitive()) {
            // An object or array keeps its JSON text, so {"a":1} is stored as the string {"a":1};
            // a JSON null is stored as a null string.
            bundle.putString(key, value.isJsonNull() ? null : value.toString());
            return;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            bundle.putBoolean(key, primitive.getAsBoolean());
        } else if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            // Whole values in int range become int, so 3.0 gives 3; 3000000000 is whole but out of
            // range and falls to the long branch; 2.5 is stored as double.
            if (number == Math.rint(number) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                bundle.putInt(key, (int) number);
            } else if (number == Math.rint(number)) {
                // The long is read from the primitive, not from the double, so digits the double
                // rounded away are kept.
                bundle.putLong(key, primitive.getAsLong());
            } else {
                bundle.putDouble(key, number);
            }
        } else {
            bundle.putString(key, primitive.getAsString());
        }
    }
}
