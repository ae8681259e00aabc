/*
 * Mutable holder of four public string fields, with no logic.
 */
package info.zenberex.fwe.nexuscodeplus;

public class FileData {
    public FileData() {}
    public String filename;
    public String download;
    public String last_modified;
    public String size;
}
