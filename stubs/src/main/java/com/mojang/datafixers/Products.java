// Stand-in for DataFixerUpper's Products (written for this project): the groups of record fields RecordCodecBuilder combines.
package com.mojang.datafixers;

import com.google.gson.JsonObject;
import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.BiFunction;
import java.util.function.Function;

public final class Products {
    private Products() {}

    @SuppressWarnings("unchecked")
    private static <R, T> RecordCodecBuilder<R, T> field(App<?, T> box) {
        return (RecordCodecBuilder<R, T>) box;
    }

    private static <R> DataResult<JsonObject> writeAll(R value, JsonObject object, App<?, ?>... fields) {
        DataResult<JsonObject> result = DataResult.success(object);
        for (App<?, ?> box : fields) {
            RecordCodecBuilder<R, ?> builder = field(box);
            result = result.flatMap(out -> builder.write(value, out));
        }
        return result;
    }

    public static final class P1<F, T1> {
        private final App<F, T1> t1;

        public P1(App<F, T1> t1) { this.t1 = t1; }

        public <T2> P2<F, T1, T2> and(App<F, T2> t2) {
            return new P2<>(t1, t2);
        }

        public <R> App<F, R> apply(RecordCodecBuilder.Instance<R> instance, Function<T1, R> function) {
            RecordCodecBuilder<R, T1> f1 = field(t1);
            return (App<F, R>) (Object) new RecordCodecBuilder<R, R>(object -> f1.read(object).map(function),
                    (value, object) -> writeAll(value, object, t1));
        }
    }

    public static final class P2<F, T1, T2> {
        private final App<F, T1> t1;
        private final App<F, T2> t2;

        public P2(App<F, T1> t1, App<F, T2> t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        /**
         * The instance argument goes unused here, unlike DataFixerUpper, which combines the fields
         * through it; P2 also lacks and, so records stop at two fields, where the library reaches
         * sixteen.
         */
        public <R> App<F, R> apply(RecordCodecBuilder.Instance<R> instance, BiFunction<T1, T2, R> function) {
            RecordCodecBuilder<R, T1> f1 = field(t1);
            RecordCodecBuilder<R, T2> f2 = field(t2);
            return (App<F, R>) (Object) new RecordCodecBuilder<R, R>(
                    object -> f1.read(object).flatMap(a -> f2.read(object).map(b -> function.apply(a, b))),
                    (value, object) -> writeAll(value, object, t1, t2));
        }
    }
}
