/*
 * An outline entry wrapping a DOM Node, with an expansion flag, parent link, path and attributes.
 */
package app.outline;

import org.w3c.dom.Node;

public interface Section
{
  Node getNode();

  void setExpanded(boolean expanded);

  boolean isExpanded();

  String getTitle();

  String getType();

  Section getParent();

  String getPath();

  Attributes getAttributes();
}
