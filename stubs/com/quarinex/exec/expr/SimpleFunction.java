// Stand-in for the SQL engine's simple function interface.
package com.quarinex.exec.expr;

public interface SimpleFunction {
  void setup();

  void eval();
}
