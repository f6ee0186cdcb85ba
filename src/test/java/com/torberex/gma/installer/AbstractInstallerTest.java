package com.torberex.gma.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torberex.gma.core.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The archive extraction that every bundled installer runs at the start. */
@RunWith(RobolectricTestRunner.class)
public class AbstractInstallerTest {

    /** An archive whose entry count cannot be read (no central directory) is still extracted, reporting no progress. */
    @Test
    public void archiveWithoutEntryCountIsExtracted() throws Exception {
        byte[] zip = zip("a.txt");
        File archive = archive(Arrays.copyOf(zip, indexOf(zip, new byte[] {'P', 'K', 1, 2})));
        File folder = Files.createTempDirectory("install").toFile();
        assertTrue(installer().extractZipArchive(archive.getPath(), folder));
        assertTrue(new File(folder, "a.txt").isFile());
    }

    /** An entry whose file cannot be written fails the extraction, so the archive is not recorded as installed. */
    @Test
    public void entryThatCannotBeWrittenFailsTheExtraction() throws Exception {
        File folder = Files.createTempDirectory("install").toFile();
        assertTrue(new File(folder, "a.txt/kept").mkdirs());
        assertFalse(installer().extractZipArchive(archive(zip("a.txt")).getPath(), folder));
    }

    /** An installer as the start runs it, its cache folders made. */
    private static FglRunInstaller installer() {
        Path.createStaticCacheFolders(RuntimeEnvironment.getApplication());
        FglRunInstaller installer = new FglRunInstaller(RuntimeEnvironment.getApplication());
        installer.setCallbacks();
        return installer;
    }

    private static byte[] zip(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static File archive(byte[] zip) throws IOException {
        File archive = File.createTempFile("archive", ".zip");
        Files.write(archive.toPath(), zip);
        return archive;
    }

    private static int indexOf(byte[] bytes, byte[] part) {
        for (int i = 0; i + part.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + part.length), part)) return i;
        }
        throw new AssertionError("not found");
    }
}
