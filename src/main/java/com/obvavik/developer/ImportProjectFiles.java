package com.obvavik.developer;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.DevelopCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.common.io.TemplatePacker;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

/**
 * Imports the files of a template pack into its project.
 *
 * <p>Access is only granted when the template pack belongs to the template of the current group
 * and the template is not the default one.
 *
 * <p>The following parameters can be passed to this generator.
 *
 * <ul>
 *   <li><i>pack</i> the location to the zip file containing the files; </li>
 *   <li><i>check-only</i> if true, only lists the files that would be unpacked; </li>
 * </ul>
 *
 */
@Requires(database=true, group=true)
@Output(types={OutputType.XML, OutputType.JSON})
public final class ImportProjectFiles implements Generator, SingleCheck {

  // Grants develop access only when the pack location resolves to a template that is not the
  // default one and whose name equals the group's template. A missing group, an unresolvable
  // location or a name mismatch is forbidden.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    String owner = GroupRule.getTemplate(group);
    Template template = TemplateFactory.forLocation(req.getParameter(StandardParameters.pack));
    // If the group has no template, owner is null and equals returns false, so access is
    // forbidden.
    if (template != null && !template.isDefault() && template.name().equals(owner))
      return new DevelopCheck();
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    // Get the webapp directory
    File webapp = new File(Settings.getContextPath());
    // Find the pack based on its location
    String location = req.getParameter(StandardParameters.pack);
    Template template = TemplateFactory.forLocation(location);
    // The template is resolved again here because this method only receives the request.
    if (template == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid location.");
      return;
    }

    // The location is resolved against the webapp directory, so it is read as relative to the
    // context path.
    File pack = new File(webapp, location);
    // Check it is a template pack
    if (!TemplatePacker.isTemplatePack(pack)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid template pack.");
      return;
    }

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("import");
    out.field("project", template.name());
    out.field("datetime", ISO8601.format(System.currentTimeMillis(), ISO8601.DATETIME));
    out.field("file", pack.getName());
    try {
      TemplatePacker packer = new TemplatePacker(webapp);
      // Without the check-only parameter the default is false, so the files are unpacked.
      if (req.getParameter("check-only", false)) {
        TemplatePacker.PackCheck check = packer.checkUnpack(template, pack);
        out.field("check", true);
        out.field("from-obvavik", check.isObvavik());
        out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);
        for (File f : check.getFiles()) {
          out.writeFile(f, 0, false);
        }
        out.endCollection(); // files
      } else {
        packer.unpack(template, pack);
      }
    } catch (ZipException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Not a valid template pack.");
    } finally {
      // This runs even when the pack is not a valid zip, so the started import object is always
      // ended.
      out.endObject(); // import
    }
    out.flush();
  }
}
