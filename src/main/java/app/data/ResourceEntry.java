package app.data;

/**
 * An entry of the text window's resource table, read by the %fc tag. That tag was never written
 * (it ends in a throw), so an entry has no members.
 */
public class ResourceEntry {
}
