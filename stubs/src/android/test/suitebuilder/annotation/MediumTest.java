/*
 * Stand-in for android.test.suitebuilder.annotation.MediumTest, from Android's legacy test
 * library, which no package registry serves: marks a test of medium size.
 */
package android.test.suitebuilder.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface MediumTest {
}
