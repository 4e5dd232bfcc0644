/*
 * Looks up Throwable's public addSuppressed(Throwable) method once, by reflection, while the class
 * initializes, and publishes it in the static field a. The field is null if no match is found. A
 * second scan of the same method array then runs for getSuppressed.
 */
package c3;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public abstract class a_2 {
    /**
     * Holds the reflected addSuppressed method, or null when the scan found none; it is assigned
     * once, in the static initializer.
     */
    public static final Method a;

    static {
        Method addSuppressed;
        Method[] methods = Throwable.class.getMethods();
        Intrinsics.checkNotNull(methods);
        int length = methods.length;
        int index = 0;
        while (true) {
            if (index >= length) {
                // Running off the end without a match resets the loop variable to null, so a is
                // never left holding the last method inspected.
                addSuppressed = null;
                break;
            }
            addSuppressed = methods[index];
            if (Intrinsics.areEqual(addSuppressed.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = addSuppressed.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                // Only the one-argument overload whose parameter is exactly Throwable is accepted;
                // a same-named method with any other signature is skipped and the scan continues.
                if (parameterTypes.length == 1 && Intrinsics.areEqual(parameterTypes[0], Throwable.class)) {
                    break;
                }
            }
            index++;
        }
        a = addSuppressed;
        // getSuppressed is looked up as well, but the result is not kept.
        int length2 = methods.length;
        int index2 = 0;
        while (index2 < length2 && !Intrinsics.areEqual(methods[index2].getName(), "getSuppressed")) {
            index2++;
        }
    }
}
