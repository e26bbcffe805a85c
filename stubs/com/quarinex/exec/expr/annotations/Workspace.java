// Stand-in for the SQL engine's mark of a field kept across rows.
package com.quarinex.exec.expr.annotations;

public @interface Workspace {}
