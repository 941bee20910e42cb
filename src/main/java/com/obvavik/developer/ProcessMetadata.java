package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.thread.ProcessMetadataThread;

import java.io.IOException;

/**
 * Create process to extract metadata from documents.
 *
 * <p>This generator can only be used from a group (not a project).
 *
 * <p>The member must be able to edit the group.
 *
 * <p>The following parameters can be passed to this generator.
 *
 * <ul>
 *   <li><i>overwrite</i> if true, existing metadata should be overwritten. False by default.</li>
 *   <li><i>extension</i> the source file extension to process</li>
 * </ul>
 *
 */
@Requires(database=true, group=true, member=true, parameters="extension")
public final class ProcessMetadata implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Combines a check on the current member with the edit check on the group.
    return new ViewMemberCheck(req.getMember(), new EditGroupCheck(req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String extension = req.getParameter(StandardParameters.extension);
    // Only the exact value "true" enables overwrite. Any other value, including "TRUE", leaves it
    // off.
    boolean overwrite = "true".equals(req.getParameter(StandardParameters.overwrite, "false"));

    // Check group
    if (GroupRule.isProject(req.getGroup())) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Metadata can only be processed from a group (not a project).");
      return;
    }

    // Cannot process from PSML
    if (extension.toLowerCase().equals("psml")) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Metadata from PSML documents can not be processed.");
      return;
    }

    ProcessMetadataThread thread = new ProcessMetadataThread(req.getMember().getUsername(), req.getGroup(), extension, overwrite);
    ProcessManager.getInstance().start(thread);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("metadata-process");
    out.write(thread);
    out.endObject(); // metadata-process
    // The status is ACCEPTED because the work is handed to the process manager. The output
    // describes the thread as written right after it was started.
    res.setStatus(GeneratorStatus.ACCEPTED);
  }


}
