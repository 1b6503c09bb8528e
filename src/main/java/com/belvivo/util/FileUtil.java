/*
 * Static file-system and download helpers. They cover recursive delete, copying files, streams and
 * directory trees, reading a file into bytes and writing bytes back, and listing or logging
 * directory contents. Downloads run either on the calling thread or on a new thread that reports
 * through a Handler. Every copy overload ends in the stream-to-stream fileCopy, which closes both
 * streams. Most methods catch their exceptions and report failure as false or null, while
 * deleteDirectory and ByteToFile declare theirs instead. No state is shared beyond the SDPath
 * constant.
 */
package com.belvivo.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 파일생성, 복사, 삭제 할때 쓰세요.
 */
public class FileUtil {
    /**
     * Resolved once, when the class loads, to the absolute path of the primary external storage
     * root.
     */
    public static final String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Children are deleted depth-first before the directory itself. Their results are ignored, so
     * the return value only says whether path itself was deleted, which fails while anything
     * remains inside. A path that doesn't exist returns false.
     */
    public static boolean deleteDirectory(File path) throws Exception, IOException {
        if (!path.exists()) {
            return false;
        }

        if (path.isDirectory()) {
            for (File child : path.listFiles()) {

                if (child.isDirectory()) {
                    deleteDirectory(child);

                } else {
                    child.delete();
                }
            }
        }

        return path.delete();
    }

    public static boolean fileCopy(File aSource, File aDestination) {
        return fileCopy(aSource.getPath(), aDestination.getPath());
    }

    public static boolean fileCopy(String aSource, String aDestination) {
        boolean aIsOk = false;

        try {
            // Missing parent directories of the destination are created; a destination with no
            // parent component makes getParentFile null, which ends in the catch and returns
            // false.
            if (!new File(aDestination).getParentFile().isDirectory()) {
                new File(aDestination).getParentFile().mkdirs();
            }

            InputStream is = new FileInputStream(aSource);
            OutputStream fos;
            try {
                // If the output can't be opened, the input already opened is closed before
                // rethrowing so it isn't left open.
                fos = new FileOutputStream(aDestination);
            } catch (Exception e) {
                is.close();
                throw e;
            }

            // Both streams pass to the stream overload, which closes them.
            fileCopy(is, fos);
            aIsOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aIsOk;
    }

    public static boolean fileCopy(InputStream aSource, File aDestination) {
        return fileCopy(aSource, aDestination.getPath());
    }

    public static boolean fileCopy(InputStream aSource, String aDestination) {
        boolean aIsOk = false;

        try {
            if (!new File(aDestination).getParentFile().isDirectory()) {
                new File(aDestination).getParentFile().mkdirs();
            }

            // Once the output opens, aSource is closed by the stream overload whatever the
            // outcome.
            OutputStream aOut = new FileOutputStream(aDestination);
            fileCopy(aSource, aOut);

            aIsOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aIsOk;
    }

    public static boolean fileCopy(InputStream aSource, OutputStream aDestination) {
        boolean aIsOk = false;

        try {
            // Copies in 8 KB chunks until read returns -1, then closes both streams. The finally
            // closes them again quietly, so a failed copy still releases them, and callers must
            // not use either stream afterwards.
            byte[] buf = new byte[8192];
            int len;

            while ((len = aSource.read(buf)) != -1) {
                aDestination.write(buf, 0, len);
            }

            aDestination.close();
            aDestination.close();
            aSource.close();

            aIsOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(aDestination);
            closeQuietly(aSource);
        }

        return aIsOk;
    }

    /**
     * Recurses through the tree, creating each destination directory with mkdir, so the parent of
     * aDestination must already exist. The first failing entry aborts the copy with false and
     * leaves whatever was copied so far in place.
     */
    public static boolean copyDirectory(File aSource, File aDestination) {
        boolean aIsOk = false;

        try {
            if (aSource.isDirectory()) {
                if (!aDestination.exists()) {
                    aDestination.mkdir();
                }

                String files[] = aSource.list();

                for (String file : files) {
                    File srcFile = new File(aSource, file);
                    File destFile = new File(aDestination, file);

                    if (!copyDirectory(srcFile, destFile)) {
                        throw new Exception();
                    }
                }

            } else {
                if (!fileCopy(aSource, aDestination)) {
                    throw new Exception();
                }
            }

            aIsOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aIsOk;
    }

    public static byte[] FileToByte(String aPath) {
        return FileToByte(new File(aPath));
    }

    /**
     * A missing or unreadable file returns null.
     */
    public static byte[] FileToByte(File aFile) {
        try {
            return FileToByte(new FileInputStream(aFile));

        } catch (Exception e) {
        }

        return null;
    }

    public static byte[] FileToByte(InputStream aStream) {
        byte[] bytes = null;

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(aStream);

            try {
                // The array is sized from what the stream reports as available at this moment; the
                // stream and its buffered wrapper are both closed in finally.
                bytes = new byte[aStream.available()];
                while (bis.read(bytes) > 0) ;

            } catch (Exception e) {
            }

        } catch (Exception e) {
        } finally {
            try {
                bis.close();
                aStream.close();

            } catch (Exception e) {
            }
        }

        return bytes;
    }

    /**
     * Creates or overwrites the file; a write error propagates to the caller after the stream is
     * closed.
     */
    public static void ByteToFile(byte[] aByteData, String aFilePath) throws IOException {
        FileOutputStream fos = new FileOutputStream(aFilePath);
        try {
            fos.write(aByteData);
        } finally {
            fos.close();
        }
    }

    /**
     * Blocks the calling thread: parent directories are created, reads time out after 30 seconds
     * and data is copied in 1 KB chunks.
     */
    public static boolean fileDownloadNoThread(String aDownUrl, String aSaveFullPath) {
        boolean succ = false;
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            File file = new File(aSaveFullPath);

            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            byte[] tmpByte = new byte[1024];
            int readLength = 0;

            URL url = new URL(aDownUrl);
            URLConnection urlConn = url.openConnection();
            urlConn.setReadTimeout(30000);

            is = urlConn.getInputStream();
            fos = new FileOutputStream(file);

            while ((readLength = is.read(tmpByte)) >= 0) {
                fos.write(tmpByte, 0, readLength);
            }

            fos.close();
            is.close();

            succ = true;
        } catch (Exception e) {
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            // Once the output file has been opened, a failure deletes it so no truncated download
            // is left behind.
            if (!succ && fos != null) {
                new File(aSaveFullPath).delete();
            }
        }

        return succ;
    }

    /**
     * Runs the download on a new thread and reports through aCompleteHan: aIndex when the file
     * already exists or was downloaded, -1 on failure, so callers should not use -1 as their own
     * index.
     */
    public static void doThreadFileDownload(final String aDownUrl, final String aFilePath, final String aSaveFileName, final Handler aCompleteHan, int aIndex) {
        final int aCompleteHanIndex = aIndex;

        new Thread(new Runnable() {
            @Override
            public void run() {
                File aFile = new File(aFilePath);

                if (!aFile.exists()) {
                    aFile.mkdirs();
                }

                // aFilePath and aSaveFileName are joined as plain strings, so aFilePath needs a
                // trailing separator; an existing file counts as done and is not downloaded again.
                if (new File(aFilePath + aSaveFileName).isFile()) {
                    aCompleteHan.sendEmptyMessage(aCompleteHanIndex);
                    return;

                } else {
                    String aTempFile = aFilePath + aSaveFileName;
                    byte[] tmpByte = new byte[1024];
                    int readLength = 0;

                    InputStream is = null;
                    FileOutputStream fos = null;

                    try {
                        URL url = new URL(aDownUrl);
                        URLConnection urlConn = url.openConnection();
                        urlConn.setReadTimeout(30000);

                        is = urlConn.getInputStream();
                        fos = new FileOutputStream(aTempFile);

                        while ((readLength = is.read(tmpByte)) >= 0) {
                            fos.write(tmpByte, 0, readLength);
                        }

                        fos.close();
                        is.close();

                        aCompleteHan.sendEmptyMessage(aCompleteHanIndex);

                    } catch (Exception e) {
                        closeQuietly(fos);
                        closeQuietly(is);
                        // Removing the partial file keeps the existence check above from treating
                        // it as complete on the next call.
                        new File(aTempFile).delete();
                        aCompleteHan.sendEmptyMessage(-1);
                    }
                }
            }
        }).start();
    }

    /**
     * aRoot must be a directory, but aPath is resolved on its own, not under aRoot. The new File
     * is returned only when this call created it; an existing file or a failed create gives null.
     */
    public static File MakeFile(File aRoot, String aPath) {
        File aFile = null;
        boolean aSucc = false;

        if (aRoot.isDirectory()) {
            aFile = new File(aPath);

            if (!aFile.exists()) {
                try {
                    aSucc = aFile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return aSucc ? aFile : null;
    }

    /** Closes c if it is open, ignoring a failure to close. */
    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only overwrites a file that already exists; a missing file or null data returns false
     * without creating anything.
     */
    public static boolean WriteFile(File aFile, byte[] aData) {
        boolean aResult = false;

        if (aFile != null && aFile.exists() && aData != null) {
            try {
                FileOutputStream fos = new FileOutputStream(aFile);

                try {
                    fos.write(aData);
                    fos.flush();
                    fos.close();
                    aResult = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    closeQuietly(fos);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return aResult;
    }

    public static void FileDelete(String aFile) {
        new File(aFile).delete();
    }

    public static boolean IsFileExist(String aFile) {
        return new File(aFile).isFile();
    }

    public static boolean IsDirectory(String aPath) {
        return new File(aPath).isDirectory();
    }

    public static void MakeDirectory(String aPath) {
        File tempFile = new File(aPath);

        if (!tempFile.isDirectory()) {
            tempFile.mkdirs();
        }
    }

    /**
     * Deletes only direct children, so a subdirectory that still has contents stays and the final
     * delete of aPath then fails; RemoveDirectory2 recurses instead.
     */
    public static void RemoveDirectory(String aPath) {
        File tempFile = new File(aPath);

        if (tempFile.isDirectory()) {
            File[] aFileList = tempFile.listFiles();

            for (File aFile : aFileList) {
                aFile.delete();
            }

            tempFile.delete();
        }
    }

    public static void RemoveDirectory2(String aPath) {
        File tempFile = new File(aPath);

        if (tempFile.isDirectory()) {
            for (File child : tempFile.listFiles()) {
                if (child.isDirectory()) {
                    RemoveDirectory2(child.getAbsolutePath());

                } else {
                    child.delete();
                }
            }

            tempFile.delete();
        }
    }

    public static File[] GetFileList(String aPath) {
        File tempFile = new File(aPath);
        // Null when aPath is not a directory.
        return tempFile.listFiles();
    }

    //---------------------------------------------------//
    // 로컬 dir 파일패스 불러오기
    //--------------------------------------------------//
    public static final String getLocalFileDir(Context context) {
        String filesDir = null;
        try {
            filesDir = context.getFilesDir().getAbsolutePath();
        } catch (Exception e) {
            filesDir = null;
        }
        return filesDir;
    }

    //---------------------------------------------------//
    // 메모리카드 dir 파일패스 불러오기
    //--------------------------------------------------//
    public static final String getExternalFileDir(Context context) {
        String filesDir = null;
        try {
            // getExternalFilesDir can return null when shared storage is unavailable; the
            // exception that follows is caught and null is returned.
            filesDir = context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e) {
            filesDir = null;
        }
        return filesDir;
    }

    /**
     * Logs the tree depth-first, directories at error level and files at info level, adding one
     * '-' to the prefix per level.
     */
    static public void ShowFileDirLog(File aFile, String aTab) {
        if (!aFile.exists()) return;

        if (aTab == null) aTab = "";
        if (aFile.isDirectory()) {
            Log.e(FileUtil.class.getSimpleName(), aTab + " " + aFile.getName());

            for (File child : aFile.listFiles()) {
                ShowFileDirLog(child, aTab + "-");
            }

        } else {
            Log.i(FileUtil.class.getSimpleName(), aTab + " " + aFile.getName());
        }
    }

}
