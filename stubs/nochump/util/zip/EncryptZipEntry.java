// Stand-in for the nochump encrypted-zip library's EncryptZipEntry: the name of one entry of an
// EncryptZipOutput.
package nochump.util.zip;

public class EncryptZipEntry {
    private final String name;

    public EncryptZipEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
