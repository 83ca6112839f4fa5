package org.galrovia.ui;

/**
 * Source and destination of one moved file, kept so a failed batch can be moved back.
 */
class FilePair {
    final String source; // full file path
    final String target; // full file path

    public FilePair(String srcFile, String dstFile) {
        source = srcFile;
        target = dstFile;
    }
}
