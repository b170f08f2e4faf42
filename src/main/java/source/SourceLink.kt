/*
 * Wraps one link string, which may be null, kept in a source's extras.
 */
package source

class SourceLink(val value: String?)
