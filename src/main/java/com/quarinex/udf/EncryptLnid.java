/*
 * Registers encryptLnid, a dynamic function that writes the UTF-8 bytes of VoltageRestApi.encrypt,
 * applied to a BigInt's decimal text, into a VarChar output. setup must run before eval, because
 * eval logs through the logger that setup creates. The result always starts at offset 0 of the
 * reusable buffer, which grows when a row's bytes do not fit.
 */
package com.quarinex.udf;

import com.quarinex.exec.expr.SimpleFunction;
import com.quarinex.exec.expr.annotations.FunctionTemplate;
import com.quarinex.exec.expr.annotations.FunctionTemplate.FunctionScope;
import com.quarinex.exec.expr.annotations.FunctionTemplate.NullHandling;
import com.quarinex.exec.expr.annotations.Output;
import com.quarinex.exec.expr.annotations.Param;
import com.quarinex.exec.expr.annotations.Workspace;

import io.netty.buffer.ArrowBuf;

import java.nio.charset.Charset;

import javax.inject.Inject;

import org.apache.arrow.vector.holders.BigIntHolder;
import org.apache.arrow.vector.holders.VarCharHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FunctionTemplate(name = "encryptLnid", scope = FunctionScope.SIMPLE, 
nulls = NullHandling.NULL_IF_NULL, isDynamic=true)
public class EncryptLnid implements SimpleFunction {
  @Inject
  ArrowBuf buffer;
  @Param BigIntHolder in;
  @Output VarCharHolder out;

  /**
   * Held per function instance and filled in setup, so it stays null until then.
   */
  @Workspace
  Logger logger;

  @Override
  public void setup() {
    logger = LoggerFactory.getLogger(EncryptLnid.class);
    logger.info("EncryptLnid: In Setup...");
  }

  @Override
  public void eval() {
    try{
      String lnid = Long.toString(in.value);
      logger.info("EncryptLnid: In eval...in.value="+in.value, " String: " + lnid);
      String response = VoltageRestApi.encrypt(lnid);
      logger.info("EncryptLnid: Post Rest call...response="+response);

      byte[] bytea = response.getBytes(Charset.forName("UTF-8"));
      int finalLength = bytea.length;
      out.buffer = buffer = buffer.reallocIfNeeded(finalLength);
      // Fixing start at 0 makes the range from start to finalLength match the bytes copied below;
      // a 7-byte response gives start 0 and end 7.
      out.start = 0;
      out.end = finalLength;
      out.buffer.setBytes(0, bytea, 0, finalLength);
    }
    catch(RuntimeException ex){
      ex.printStackTrace();
      logger.error("ERROR: EncryptLnid: In Catch block..."+ex.getMessage()+"Stack Trace"+ex.getStackTrace());
      throw ex;
    }
  }
}
