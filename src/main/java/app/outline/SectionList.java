/*
 * A read-only sequence of sections, fetched by index and bounded by getLength.
 */
package app.outline;

public interface SectionList
{
  Section getSection(int index);

  int getLength();
}
