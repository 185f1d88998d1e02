// Stand-in for DataFixerUpper's RecordCodecBuilder (written for this project).
// Use: RecordCodecBuilder.create(inst -> inst.group(A.fieldOf("a").forGetter(..), ...).apply(inst, Ctor::new)).
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<JsonObject, DataResult<F>> reader;
    private final BiFunction<O, JsonObject, DataResult<JsonObject>> writer;

    public RecordCodecBuilder(Function<JsonObject, DataResult<F>> reader, BiFunction<O, JsonObject, DataResult<JsonObject>> writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public DataResult<F> read(JsonObject object) {
        return reader.apply(object);
    }

    public DataResult<JsonObject> write(O owner, JsonObject object) {
        return writer.apply(owner, object);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        // In this stub the codec reads and writes only Gson JSON objects, whereas DataFixerUpper's
        // codecs work through any DynamicOps.
        return Codec.of(json -> json != null && json.isJsonObject() ? record.read(json.getAsJsonObject())
                : DataResult.error(() -> "Not a JSON object: " + json),
                value -> record.write(value, new JsonObject()).map(object -> object));
    }

    public interface Mu<O> {
    }

    /**
     * Only group with one or two fields exists here, whereas DataFixerUpper's Instance offers
     * group up to sixteen fields.
     */
    public static final class Instance<O> {
        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<Mu<O>, T1, T2> group(App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }
    }
}
