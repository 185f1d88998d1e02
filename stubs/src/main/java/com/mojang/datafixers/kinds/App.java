// Stand-in for DataFixerUpper's App (written for this project): a type-level marker of "F applied to A".
package com.mojang.datafixers.kinds;

public interface App<F, A> {
}
