// Stand-in for the SQL engine's string helpers.
package com.quarinex.exec.expr.fn.impl;

import java.nio.charset.StandardCharsets;
import org.apache.arrow.vector.holders.VarCharHolder;

public class StringFunctionHelpers {
  public static String getStringFromVarCharHolder(VarCharHolder holder) {
    byte[] bytes = new byte[holder.end - holder.start];
    holder.buffer.getBytes(holder.start, bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
