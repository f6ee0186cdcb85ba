/*
 * Static utilities for the local file system, app assets and plain-text URL downloads. Copy and
 * delete walk directory trees recursively and depth-first, handling one child at a time. Write and
 * the text readers catch I/O errors, log them and report through a false result or partial text.
 * The stream-based copy and digest leave their streams open for the caller. The URL reader runs
 * its download on a separate thread and blocks until that thread ends.
 */
package com.torberex.gma.core.helpers;

import android.content.Context;

import com.torberex.gma.core.android.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {
    /**
     * Charset that readAsset passes to readAssetWithEncoding.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    public static void copy(String from, String to) throws IOException {
        Log.v("public void copy(from='", from, "', to='", to, "')");

        copy(new File(from), new File(to));
    }

    public static void copy(File from, File to) throws IOException {
        Log.v("public void copy(from='", from, "', to='", to, "')");

        // A directory is copied into the destination under its own name. For example,
        // copy("/a/dir", "/b") creates /b/dir and then copies each child of /a/dir into /b/dir,
        // descending further for any subdirectories.
        if (from.isDirectory()) {
            File dest = new File(to, from.getName());
            dest.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, dest);
            }
        } else {
            FileChannel inputChannel = new FileInputStream(from).getChannel();
            try {
                FileChannel outputChannel;
                // If the destination is an existing directory, the file keeps its name inside it.
                // Otherwise the destination path is the target file itself, and it is created or
                // truncated.
                if (to.isDirectory()) {
                    outputChannel = new FileOutputStream(new File(to, from.getName())).getChannel();
                } else {
                    outputChannel = new FileOutputStream(to).getChannel();
                }

                try {
                    // Channel transfer from position 0 for the whole source size. The finally
                    // blocks close the output channel before the input channel.
                    outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                } finally {
                    outputChannel.close();
                }
            } finally {
                inputChannel.close();
            }
        }
    }

    /**
     * Neither stream is closed or flushed here; the caller owns both.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        Log.v("public void copy(is='", is, "', os='", os, "')");

        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            os.write(buffer, 0, n);
        }
    }

    public static void symlink(String from, String to) throws InterruptedException, IOException {
        Log.v("public void symlink(from='", from, "', to='", to, "')");

        symlink(new File(from), new File(to));
    }

    public static void symlink(File from, File to) throws InterruptedException, IOException {
        Log.v("public void symlink(from='", from, "', to='", to, "')");

        // Delegates to the system ln command with the link target first and the link path second.
        // The method returns only after the process exits, and the exit status is not checked.
        Process process = Runtime.getRuntime().exec(new String[] {"ln", "-s", from.getPath(), to.getPath()});
        process.waitFor();
        process.destroy();
    }

    public static boolean delete(String item) {
        Log.v("public boolean delete(item='", item, "')");

        // A null path string yields false, while the File overload treats null as nothing to
        // delete and returns true.
        return item != null && delete(new File(item));
    }

    public static boolean delete(File item) {
        Log.v("public boolean delete(item='", item, "')");

        // Depth-first: every child must be removed before the directory itself, because
        // File.delete fails on a non-empty directory. The first child that cannot be deleted stops
        // the walk, which can leave the tree partly removed.
        if (item != null) {
            if (item.isDirectory()) {
                for (File child : item.listFiles()) {
                    if (!delete(child)) {
                        return false;
                    }
                }
            }

            return item.delete();
        } else {
            return true;
        }
    }

    public static boolean write(String itemPath, byte[] buffer) {
        Log.v("public boolean write(itemPath='", itemPath, "', buffer='", buffer, "')");

        return write(new File(itemPath), buffer);
    }

    public static boolean write(File item, byte[] buffer) {
        Log.v("public boolean write(item='", item, "', buffer='", buffer, "')");

        boolean state = true;

        OutputStream bufferedOutputStream = null;

        try {
            // FileOutputStream creates the file or truncates existing content; the parent folder
            // must already exist.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(item));
            bufferedOutputStream.write(buffer);
        } catch (FileNotFoundException e) {
            Log.e("[CORE] File not found: ", item.getAbsolutePath());
            state = false;
        } catch (IOException e) {
            Log.e("[CORE] Something went wrong when trying to write into the file: ", e);
            state = false;
        } finally {
            // Closing also flushes the buffered bytes, so a failure here can mean the data never
            // reached the file, and it is reported as false too.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Log.e("[CORE] Something went wrong when trying to close output stream: ", e);
                    state = false;
                }
            }
        }

        return state;
    }

    public static boolean createFolder(String item){
        Log.v("public boolean createFolder(item='", item, "')");

        return createFolder(new File(item));
    }

    public static boolean createFolder(File item) {
        Log.v("public boolean createFolder(item='", item, "')");

        // Returns true when anything already exists at the path, without checking that it is a
        // directory; otherwise mkdirs also creates any missing parents.
        return item.exists() || item.mkdirs();
    }

    /**
     * Reads the stream to its end without closing it and returns the digest as lowercase hex. Two
     * characters are produced per byte, so SHA-256 gives 64 characters. Formatting a Byte with
     * %02x is unsigned, so byte -1 becomes "ff".
     */
    public static String getDigest(InputStream inputStream, String algorithm) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        byte[] buffer = new byte[1024];
        int nread;
        while ((nread = inputStream.read(buffer)) != -1) {
            messageDigest.update(buffer, 0, nread);
        }
        StringBuilder result = new StringBuilder();
        for (byte b : messageDigest.digest()) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    public static String readAsset(Context context, String assetName) {
        Log.v("public String readAsset(context='", context, "', assetName='", assetName, "')");

        return readAssetWithEncoding(context, assetName, DEFAULT_ENCODING);
    }

    public static String readAssetWithEncoding(Context context, String assetName, String encoding) {
        Log.v("public String readAssetWithEncoding(context='", context, "', assetName='", assetName, "', encoding='", encoding, "')");

        // A separator is appended after every line, including the last, so "a\nb" comes back as
        // "a" + sep + "b" + sep. An empty or missing asset yields "", and a read error returns
        // whatever text was collected before it.
        StringBuilder buffer = new StringBuilder();

        InputStream assetStream = null;
        try {
            assetStream = context.getAssets().open(assetName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(assetStream, encoding));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            Log.e(e);
        } finally {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Unlike the File overload, a missing path is reported to the caller as an exception instead
     * of an empty string.
     */
    public static String readFile(String filePath) throws FileNotFoundException {
        Log.v("public String readFile(filePath='", filePath, "')");

        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException("the file " + filePath + " doesn't exists");
        }
        return readFile(file);
    }

    public static String readFile(File file) {
        Log.v("public String readFile(file='", file, "')");

        StringBuilder buffer = new StringBuilder();

        FileReader fileReader = null;
        try {
            // FileReader decodes with the platform default charset, not DEFAULT_ENCODING. Line
            // handling and error reporting match readAssetWithEncoding.
            fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            Log.e(e);
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        }

        return buffer.toString();
    }

    public static String getExtension(String file) {
        return getExtension(new File(file));
    }

    public static String getExtension(File file) {
        String fileName = file.getName();
        int i = fileName.lastIndexOf('.');
        // A dot at index 0 does not count, so ".bashrc" gives "" and "a.tar.gz" gives "gz".
        if (i > 0) {
            return fileName.substring(i + 1);
        } else {
            return "";
        }
    }
    public static boolean isUnixOrWindowsAbsolute(String path) {
        return isUnixOrWindowsAbsolute(new File(path));
    }
    public static boolean isUnixAbsolute(String path) {
        return isUnixAbsolute(new File(path));
    }
    private static boolean isUnixAbsolute(File file) {
        // Holds for paths beginning with "/".
        return file.isAbsolute();
    }

    public static boolean isWindowsAbsolute(String path) {
        return isWindowsAbsolute(new File(path));
    }

    private static boolean isWindowsAbsolute(File file) {
        // Matches a single word character, a colon and then a backslash or slash, as in "C:\\x" or
        // "C:/x". A bare "C:" does not match.
        return file.getPath().matches("^(\\w:\\\\|\\w:/).*");
    }

    public static boolean isUnixOrWindowsAbsolute(File file) {
        return isUnixAbsolute(file) || isWindowsAbsolute(file);
    }

    public static String readFromURL(final String stringUrl){
        Log.v("public String readFromURL(stringUrl='", stringUrl, "')");

        // Lines are joined with no separator between them, so "a\nb" becomes "ab".
        List<String> lines = readLinesFromURL(stringUrl);
        StringBuilder stringBuilder = new StringBuilder();

        for (String line : lines) {
            stringBuilder.append(line);
        }

        return stringBuilder.toString();
    }

    public static List<String> readLinesFromURL(final String stringUrl){
        Log.v("public readLinesFromURL(stringUrl='", stringUrl, "')");

        final List<String> lines = new ArrayList<>();


        // The download runs on its own thread, because on Android network I/O on the main thread
        // throws NetworkOnMainThreadException. The caller still blocks in join. Errors are logged
        // and leave the lines read so far in the list.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                BufferedReader bufferedReader = null;
                try {
                    URL url = new URL(stringUrl);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();

                    InputStreamReader inputStreamReader =  new InputStreamReader(urlConnection.getInputStream());
                    bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        lines.add(line);
                    }

                } catch (IOException e) {
                    Log.e(e);
                } finally {
                    try {
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (IOException e) {
                        Log.e(e);
                    }
                }
            }
        };

        Thread thread = new Thread(task);
        thread.start();

        try {
            // join makes the worker's additions to lines visible here, so the list is read only
            // after the thread has finished.
            thread.join();
        } catch (InterruptedException e) {
            Log.e(e);
            // Restores the interrupt flag for the caller's code and discards any lines collected
            // so far.
            Thread.currentThread().interrupt();
            return new ArrayList<>();
        }

        return lines;
    }

}
