/*
 * Lets any object expose the Section it carries.
 */
package app.outline;

public interface SectionHolder
{
  Section getSection();
}
