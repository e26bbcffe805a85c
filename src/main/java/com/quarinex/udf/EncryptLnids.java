/*
 * Registers encryptLnids, a dynamic function that reads a VarChar, sends its text to
 * VoltageRestApi.encrypt and writes the reply as UTF-8 bytes into the reusable buffer that backs
 * the VarChar output. setup creates the logger that eval uses, so it must run first. Each row logs
 * both the input and the reply.
 */
package com.quarinex.udf;

import com.quarinex.exec.expr.SimpleFunction;
import com.quarinex.exec.expr.annotations.FunctionTemplate;
import com.quarinex.exec.expr.annotations.FunctionTemplate.FunctionScope;
import com.quarinex.exec.expr.annotations.FunctionTemplate.NullHandling;
import com.quarinex.exec.expr.annotations.Output;
import com.quarinex.exec.expr.annotations.Param;
import com.quarinex.exec.expr.annotations.Workspace;
import com.quarinex.exec.expr.fn.impl.StringFunctionHelpers;

import io.netty.buffer.ArrowBuf;

import java.nio.charset.Charset;

import javax.inject.Inject;

import org.apache.arrow.vector.holders.VarCharHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic function to encrypt IDs using Voltage.
 */
@FunctionTemplate(name = "encryptLnids", scope = FunctionScope.SIMPLE,
nulls = NullHandling.NULL_IF_NULL, isDynamic=true)
public class EncryptLnids implements SimpleFunction {
  @Inject
  ArrowBuf buffer;
  @Param VarCharHolder in;
  @Output VarCharHolder out;

  @Workspace
  Logger logger;

  @Override
  public void setup() {
    logger = LoggerFactory.getLogger(EncryptLnids.class);
  }

  @Override
  public void eval() {
    try {
      String lnid = StringFunctionHelpers.getStringFromVarCharHolder(in);
      logger.info("lnids: "+lnid);
      String response = VoltageRestApi.encrypt(lnid);
      logger.info("response: "+response);

      byte[] bytea = response.getBytes(Charset.forName("UTF-8"));
      int finalLength = bytea.length;
      // The buffer grows only when needed, and storing the result back in buffer lets later rows
      // reuse the larger allocation.
      out.buffer = buffer = buffer.reallocIfNeeded(finalLength);
      out.start = 0;
      // end is the byte count, not the char count, because the text was encoded to UTF-8 above.
      out.end = finalLength;
      out.buffer.setBytes(0, bytea, 0, finalLength);
    }
    catch(RuntimeException ex){
      ex.printStackTrace();
      throw ex;
    }
  }
}
