/*
 * Declares an empty final class with no fields or methods.
 */
package ru.galtebex;

public final /* synthetic */ class Util$$ExternalSyntheticApiModelOutline0 {
}
