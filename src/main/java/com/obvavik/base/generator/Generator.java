package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * Produces a response for a request made to the generator servlet.
 */
public interface Generator {

  void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException;
}
