/*
 * Anything that can supply its sections as a SectionList.
 */
package app.outline;

public interface SectionSource
{
    SectionList getSections();
}
