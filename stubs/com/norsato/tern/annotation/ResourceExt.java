// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 列表字段及其元素类型. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ResourceExt {

	Class<?> component();
}
