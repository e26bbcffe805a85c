// Stand-in for the SQL engine's mark of a function's param holder.
package com.quarinex.exec.expr.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Param {}
