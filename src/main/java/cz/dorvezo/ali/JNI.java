package cz.dorvezo.ali;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that the engine reaches through JNI: a native method, or a field, constructor or
 * method that native code reads or calls. Such members must keep their names and signatures.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface JNI {
}
