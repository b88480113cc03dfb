/*
 * Tells text files from binary files by looking for a zero byte in the first read of up to
 * SAMPLE_SIZE bytes.
 */
package jp.prirabex.chai.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルに関するユーティリティ。
 */
public class FileUtils {
    /** Bytes read from the start of a file to tell text from binary. */
    private static final int SAMPLE_SIZE = 1024;

    /**
     * ファイルがテキストファイルかどうかを判定する。先頭にNULバイトがなければテキストとみなす。
     *
     * @param path ファイルのパス。
     * @return テキストファイルの場合{@code true}、それ以外や読めない場合{@code false}。
     */
    public static boolean isTextFile(String path) {
        byte[] buffer = new byte[SAMPLE_SIZE];
        try (InputStream in = new FileInputStream(path)) {
            // One read may return fewer than 1024 bytes, and only those bytes are checked. An
            // empty file gives -1, skips the loop and counts as text.
            int length = in.read(buffer);
            for (int i = 0; i < length; i++) {
                if (buffer[i] == 0) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            ErrorLogger.log(e);
            return false;
        }
    }
}
