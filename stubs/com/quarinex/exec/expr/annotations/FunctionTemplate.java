// Stand-in for the SQL engine's function registration.
package com.quarinex.exec.expr.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FunctionTemplate {
  String name();

  FunctionScope scope();

  NullHandling nulls();

  boolean isDynamic() default false;

  enum FunctionScope { SIMPLE }

  enum NullHandling { NULL_IF_NULL }
}
