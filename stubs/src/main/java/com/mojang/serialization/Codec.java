// Stand-in for DataFixerUpper's Codec (written for this project).
// A codec reads and writes Gson JSON; DynamicOps convert other formats (NBT, ...) through JSON.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    Codec<Integer> INT = number("int", Number::intValue);
    Codec<Long> LONG = number("long", Number::longValue);
    Codec<Float> FLOAT = number("float", Number::floatValue);
    Codec<Double> DOUBLE = number("double", Number::doubleValue);
    Codec<Boolean> BOOL = of(json -> json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()
            ? DataResult.success(json.getAsBoolean()) : DataResult.error(() -> "Not a boolean: " + json),
            value -> DataResult.success(new JsonPrimitive(value)));
    Codec<String> STRING = of(json -> json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()
            ? DataResult.success(json.getAsString()) : DataResult.error(() -> "Not a string: " + json),
            value -> DataResult.success(new JsonPrimitive(value)));

    DataResult<A> read(JsonElement json);

    DataResult<JsonElement> write(A value);

    static <A> Codec<A> of(Function<JsonElement, DataResult<A>> reader, Function<A, DataResult<JsonElement>> writer) {
        return new Codec<>() {
            @Override
            public DataResult<A> read(JsonElement json) { return reader.apply(json); }

            @Override
            public DataResult<JsonElement> write(A value) { return writer.apply(value); }
        };
    }

    private static <N extends Number> Codec<N> number(String kind, Function<Number, N> convert) {
        return of(json -> json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
                ? DataResult.success(convert.apply(json.getAsNumber())) : DataResult.error(() -> "Not a " + kind + ": " + json),
                value -> DataResult.success(new JsonPrimitive(value)));
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return read(ops.toJson(input));
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return write(value).map(ops::fromJson);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(json -> read(json).map(to), value -> write(from.apply(value)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        return of(json -> read(json).flatMap(value -> to.apply(value).map(result -> (S) result)),
                value -> from.apply(value).map(result -> (A) result).flatMap(this::write));
    }

    default Codec<List<A>> listOf() {
        return of(json -> {
            if (json == null || !json.isJsonArray()) return DataResult.error(() -> "Not a list: " + json);
            DataResult<List<A>> result = DataResult.success(new ArrayList<>());
            for (JsonElement element : json.getAsJsonArray()) {
                result = result.flatMap(list -> read(element).map(value -> {
                    list.add(value);
                    return list;
                }));
            }
            return result.map(List::copyOf);
        }, values -> {
            DataResult<JsonArray> result = DataResult.success(new JsonArray());
            for (A value : values) {
                result = result.flatMap(array -> write(value).map(element -> {
                    array.add(element);
                    return array;
                }));
            }
            return result.map(array -> array);
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(object -> object.has(name) ? read(object.get(name)) : DataResult.error(() -> "No key " + name),
                (value, object) -> write(value).map(element -> {
                    object.add(name, element);
                    return object;
                }));
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(object -> object.has(name) ? read(object.get(name)) : DataResult.success(defaultValue),
                (value, object) -> value == null || value.equals(defaultValue) ? DataResult.success(object)
                        : write(value).map(element -> {
                            object.add(name, element);
                            return object;
                        }));
    }

    // Objects whose "type" key (read with this codec) selects the codec of the rest.
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        return of(json -> {
            if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("type")) {
                return DataResult.error(() -> "Missing type in " + json);
            }
            // Reading passes the whole object, type key included, to the chosen codec;
            // DataFixerUpper reads a non-map codec's data from a separate value key instead.
            return read(json.getAsJsonObject().get("type")).flatMap(key -> ((Codec<E>) codec.apply(key)).read(json));
        }, value -> {
            A key = type.apply(value);
            return write(key).flatMap(keyJson -> ((Codec<E>) codec.apply(key)).write(value).flatMap(body -> {
                // A body that is not a JSON object fails here, unlike DataFixerUpper's dispatch,
                // which writes such a body under a value key beside the type.
                if (!body.isJsonObject()) return DataResult.error(() -> "Not an object: " + body);
                JsonObject object = body.getAsJsonObject().deepCopy();
                object.add("type", keyJson);
                return DataResult.success(object);
            }));
        });
    }
}
