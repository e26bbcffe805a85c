// Stand-in for the SQL engine's part that loads a function by name and runs it over rows.
package com.quarinex.exec;

import com.quarinex.exec.expr.SimpleFunction;
import com.quarinex.exec.expr.annotations.FunctionTemplate;
import com.quarinex.exec.expr.annotations.FunctionTemplate.NullHandling;
import com.quarinex.exec.expr.annotations.Output;
import com.quarinex.exec.expr.annotations.Param;
import com.quarinex.exec.expr.fn.impl.StringFunctionHelpers;
import com.quarinex.udf.EncryptIdentifier;
import com.quarinex.udf.EncryptLnid;
import com.quarinex.udf.EncryptLnids;
import io.netty.buffer.ArrowBuf;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.inject.Inject;
import org.apache.arrow.memory.BufferManager;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.holders.BigIntHolder;
import org.apache.arrow.vector.holders.VarCharHolder;

public class FunctionRunner implements BufferManager {
  private static final List<Class<?>> FUNCTIONS = List.of(EncryptLnid.class, EncryptLnids.class,
      EncryptIdentifier.EncryptLnid.class, EncryptIdentifier.EncryptLnids.class);

  private final RootAllocator allocator = new RootAllocator(Long.MAX_VALUE);
  private final List<ArrowBuf> buffers = new ArrayList<>();

  public static List<String> run(String name, String... rows) throws ReflectiveOperationException {
    Class<?> type = FUNCTIONS.stream()
        .filter(c -> c.getAnnotation(FunctionTemplate.class).name().equals(name)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No function named " + name));
    try (FunctionRunner runner = new FunctionRunner()) {
      SimpleFunction function = (SimpleFunction) type.getDeclaredConstructor().newInstance();
      Field param = null;
      Field output = null;
      for (Field field : type.getDeclaredFields()) {
        field.setAccessible(true);
        if (field.isAnnotationPresent(Inject.class)) {
          field.set(function, runner.getManagedBuffer());
        }
        param = field.isAnnotationPresent(Param.class) ? field : param;
        output = field.isAnnotationPresent(Output.class) ? field : output;
      }
      boolean nullIfNull = type.getAnnotation(FunctionTemplate.class).nulls() == NullHandling.NULL_IF_NULL;
      ArrowBuf input = runner.getManagedBuffer();
      List<String> results = new ArrayList<>();
      function.setup();
      for (String row : rows) {
        VarCharHolder out = new VarCharHolder();
        if (!(nullIfNull && row.equals("NULL"))) {
          if (param.getType() == BigIntHolder.class) {
            BigIntHolder in = new BigIntHolder();
            in.value = Long.parseLong(row);
            param.set(function, in);
          } else {
            byte[] bytes = row.getBytes(StandardCharsets.UTF_8);
            VarCharHolder in = new VarCharHolder();
            in.buffer = input = input.reallocIfNeeded(bytes.length);
            in.buffer.setBytes(0, bytes);
            in.end = bytes.length;
            param.set(function, in);
          }
          output.set(function, out);
          function.eval();
        }
        results.add(out.buffer == null ? null : StringFunctionHelpers.getStringFromVarCharHolder(out));
      }
      return results;
    }
  }

  @Override
  public ArrowBuf replace(ArrowBuf old, int newSize) {
    buffers.removeIf(buffer -> buffer == old);
    old.close();
    return getManagedBuffer(newSize);
  }

  @Override
  public ArrowBuf getManagedBuffer() {
    return getManagedBuffer(256);
  }

  @Override
  public ArrowBuf getManagedBuffer(int size) {
    ArrowBuf buffer = allocator.buffer(size, this);
    buffers.add(buffer);
    return buffer;
  }

  @Override
  public void close() {
    buffers.forEach(ArrowBuf::close);
    allocator.close();
  }

  public static void main(String[] args) throws ReflectiveOperationException {
    run(args[0], Arrays.copyOfRange(args, 1, args.length)).forEach(System.out::println);
  }
}
