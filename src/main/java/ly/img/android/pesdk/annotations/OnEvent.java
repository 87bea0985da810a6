package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method for the given events. Its parameters are filled with the state models of
 * their types. doInitCall also calls it on registration when one of its events was already
 * triggered; triggerDelay (ms) bundles quick triggers into one late call; ignoreReverts skips
 * reverted triggers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnEvent {
    String[] value();

    boolean doInitCall() default false;

    int triggerDelay() default 0;

    boolean ignoreReverts() default false;
}
