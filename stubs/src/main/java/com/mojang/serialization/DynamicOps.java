// Stand-in for DataFixerUpper's DynamicOps (written for this project).
// In this stand-in every codec reads and writes Gson JSON; an ops object only converts its own format to and from JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface DynamicOps<T> {
    JsonElement toJson(T input);

    T fromJson(JsonElement json);
}
