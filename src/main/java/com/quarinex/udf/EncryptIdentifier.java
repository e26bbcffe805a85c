/*
 * Defines two functions, named encryptLnidsOld and encryptLnidOld, that turn one input value into
 * text, pass it to VoltageRestApi.encrypt and write the returned text as UTF-8 bytes into the
 * injected buffer that backs the VarChar output. The first reads a VarChar and the second a
 * BigInt. Both grow the buffer on demand and keep the grown buffer for later rows. Both rethrow
 * any RuntimeException after printing it.
 */
package com.quarinex.udf;

import com.quarinex.exec.expr.SimpleFunction;
import com.quarinex.exec.expr.annotations.FunctionTemplate;
import com.quarinex.exec.expr.annotations.FunctionTemplate.FunctionScope;
import com.quarinex.exec.expr.annotations.FunctionTemplate.NullHandling;
import com.quarinex.exec.expr.annotations.Output;
import com.quarinex.exec.expr.annotations.Param;
import com.quarinex.exec.expr.fn.impl.StringFunctionHelpers;

import io.netty.buffer.ArrowBuf;

import java.nio.charset.Charset;

import javax.inject.Inject;

import org.apache.arrow.vector.holders.BigIntHolder;
import org.apache.arrow.vector.holders.VarCharHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptIdentifier {
  private static final Logger logger = LoggerFactory.getLogger(EncryptIdentifier.class);

  /**
   * Function to encrypt IDs using Voltage.
   */
  @FunctionTemplate(scope = FunctionScope.SIMPLE,
                    nulls = NullHandling.NULL_IF_NULL,
                    name = "encryptLnidsOld")
  public static class EncryptLnids implements SimpleFunction {
    /**
     * Scratch memory for the output bytes, replaced by the grown buffer whenever a result needs
     * more room.
     */
    @Inject
    ArrowBuf buffer;
    @Param VarCharHolder in;
    @Output VarCharHolder out;

    @Override
    public void setup() {}

    @Override
    public void eval() {
      // A RuntimeException is printed and thrown on, so a failed row never keeps a stale out.
      try {
        String lnid = StringFunctionHelpers.getStringFromVarCharHolder(in);
        String response = VoltageRestApi.encrypt(lnid);
        // Length is counted in bytes, not chars: a five-char response with one two-byte char needs
        // six bytes.
        byte[] bytea = response.getBytes(Charset.forName("UTF-8"));
        // Assigning the result back to buffer keeps the larger allocation for the next row instead
        // of growing again.
        out.buffer = buffer = buffer.reallocIfNeeded(bytea.length);
        out.buffer.setBytes(out.start, bytea);
        out.end = bytea.length;
      } catch (RuntimeException ex) {
        ex.printStackTrace();
        throw ex;
      }
    }
  }

  /**
   * Function to encrypt IDs using Voltage.
   */
  @FunctionTemplate(scope = FunctionScope.SIMPLE,
                    nulls = NullHandling.NULL_IF_NULL,
                    name = "encryptLnidOld")
  public static class EncryptLnid implements SimpleFunction {
    @Inject
    ArrowBuf buffer;
    @Param BigIntHolder in;
    @Output VarCharHolder out;

    @Override
    public void setup() {
      logger.info("EncryptLnid: In Setup...");
    }

    @Override
    public void eval() {
      try{
        // The decimal text of the long is what gets encrypted; for example, -42 becomes "-42".
        String lnid = Long.toString(in.value);
        logger.info("EncryptLnid: In eval...in.value="+in.value, " String: " + lnid);
        String response = VoltageRestApi.encrypt(lnid);
        logger.info("EncryptLnid: Post Rest call...response="+response);
        byte[] bytea = response.getBytes(Charset.forName("UTF-8"));
        logger.info("EncryptLnid: Post byte [] conversion="+bytea+" out.start="+out.start);
        // Same buffer growth as the VarChar variant, sized by the UTF-8 byte count.
        out.buffer = buffer = buffer.reallocIfNeeded(bytea.length);
        out.buffer.setBytes(out.start, bytea);
        out.end=bytea.length;
        logger.info("EncryptLnid: end"+bytea+" out.end="+out.end);
      }
      catch(RuntimeException ex){
        ex.printStackTrace();
        logger.error("ERROR: EncryptLnid: In Catch block..."+ex.getMessage()+"Stack Trace"+ex.getStackTrace());
        throw ex;
      }
    }
  }
}
