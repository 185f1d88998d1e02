// Stand-in for brigadier's CommandExceptionType (written for this project).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
