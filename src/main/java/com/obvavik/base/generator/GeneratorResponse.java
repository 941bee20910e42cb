package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

/**
 * The response of a generator: a status and a buffered output, or an error replacing the output.
 */
public final class GeneratorResponse {

  private final UniversalPrinter out;

  private GeneratorStatus status = GeneratorStatus.OK;

  private ErrorID errorId;

  private String errorMessage;

  GeneratorResponse(OutputType type) {
    this.out = UniversalPrinter.newWriter(type);
  }

  public void setError(GeneratorStatus status, String message) {
    setError(status, FrameworkErrorID.UNSPECIFIED, message);
  }

  public void setError(GeneratorStatus status, ErrorID id) {
    setError(status, id, null);
  }

  public void setError(GeneratorStatus status, ErrorID id, String message) {
    this.status = status;
    this.errorId = id;
    this.errorMessage = message;
  }

  public void setStatus(GeneratorStatus status) {
    this.status = status;
  }

  /**
   * @return the buffered printer of the output (discarded when an error is set).
   */
  public UniversalPrinter getUniversalWriter() {
    return this.out;
  }

  public boolean hasError() {
    return this.errorId != null;
  }

  GeneratorStatus getStatus() {
    return this.status;
  }

  ErrorID getErrorID() {
    return this.errorId;
  }

  String getErrorMessage() {
    return this.errorMessage;
  }
}
