// Stand-in for DataFixerUpper's MapCodec (written for this project): reads and writes named fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class MapCodec<A> {
    private final Function<JsonObject, DataResult<A>> reader;
    private final BiFunction<A, JsonObject, DataResult<JsonObject>> writer;

    public MapCodec(Function<JsonObject, DataResult<A>> reader, BiFunction<A, JsonObject, DataResult<JsonObject>> writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public DataResult<A> read(JsonObject object) {
        return reader.apply(object);
    }

    public DataResult<JsonObject> write(A value, JsonObject object) {
        return writer.apply(value, object);
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this::read, (owner, object) -> write(getter.apply(owner), object));
    }
}
