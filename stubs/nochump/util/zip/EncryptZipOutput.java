// Stand-in for the nochump encrypted-zip library's EncryptZipOutput: writes a zip whose entries are
// protected by a password (traditional PKWARE encryption), handing the work on to zip4j.
package nochump.util.zip;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.IOException;
import java.io.OutputStream;

public class EncryptZipOutput extends OutputStream {
    private final ZipOutputStream out;

    public EncryptZipOutput(OutputStream out, String password) throws IOException {
        this.out = new ZipOutputStream(out, password.toCharArray());
    }

    public void putNextEntry(EncryptZipEntry entry) throws IOException {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entry.getName());
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        out.putNextEntry(parameters);
    }

    public void closeEntry() throws IOException {
        out.closeEntry();
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
