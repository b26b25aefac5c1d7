package com.wn.logger.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an interface whose implementations may be wrapped by a decorator that logs every call,
 * its arguments and its result.
 */
@Documented
@Target(ElementType.TYPE)
public @interface WithLogWrapper
{
}
