/*
 * Indexed attribute access with a length, a key, and name, value and label setters that may throw
 * DOMException.
 */
package app.outline;

import org.w3c.dom.DOMException;

public interface Attributes
{
  String getAttribute(int index);

  void setName(String name) throws DOMException;

  void setValue(String value) throws DOMException;

  void setLabel(String label) throws DOMException;

  String getKey();

  int getLength();
}
