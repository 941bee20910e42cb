package com.obvavik.developer;

import com.obvavik.common.io.Template;
import com.obvavik.common.io.TemplateFactory;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.Collection;

/**
 * Rules for viewing and editing the resources of templates.
 */
public final class DevUtils {

  private DevUtils() {
  }

  /**
   * @param location The location of the resource
   * @param projects The projects whose templates may be viewed (null entries are skipped)
   *
   * @return <code>true</code> if the location is in the default template or in the template of one of the projects
   */
  public static boolean allowViewing(String location, Collection<Group> projects) {
    Template template = TemplateFactory.forLocation(location);
    if (template == null) return false;
    if (template.isDefault()) return true;
    if (projects == null) return false;
    for (Group project : projects) {
      if (project != null && template.name().equals(project.getName())) return true;
    }
    return false;
  }

  /**
   * @param db The database
   * @param location The location of a resource or folder (with or without trailing '/')
   * @param project The project the template must be named after, or <code>null</code> for any existing project
   *
   * @return <code>true</code> if the location is in a non-default template named after the project
   *
   * @throws QueryFailedException If the project could not be looked up
   */
  public static boolean allowEditing(Database db, String location, Group project) throws QueryFailedException {
    if (location == null) return false;
    Template template = TemplateFactory.forLocation(location.endsWith("/") ? location : location + "/");
    if (template == null || template.isDefault()) return false;
    if (project != null) return template.name().equals(project.getName());
    Group group = DatabaseQuery.getGroupByName(db, template.name());
    return group != null && group.isProject();
  }
}
