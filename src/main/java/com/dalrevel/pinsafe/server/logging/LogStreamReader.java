package com.dalrevel.pinsafe.server.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The log file streaming reader, streams successive events from the main log
 * file wrapped in <?xml?> and <log4j:eventSet> tags.
 *
 * Allows seeking in the underlying file, returning a no of characters to the
 * client in one go rather than the 1 that the inherited method defines.
 * Underlying file is read as a stream with UTF8 encoding.
 */
class LogStreamReader extends Reader {

    /**
     * Prepended so the log4j event fragments in the file read as one XML document. It also
     * declares the log4j prefix those fragments use.
     */
    private static final String HEADER = "<?xml version=\"1.0\" ?>"
            + "<log4j:eventSet version=\"1.2\" "
            + "xmlns:log4j=\"http://jakarta.apache.org/log4j/\">";
    /**
     * Closes the element opened by HEADER and is emitted after the limited part of the file, so
     * the output stays well formed.
     */
    private static final String FOOTER = "</log4j:eventSet>";
    private static final String START_EVENT = "<log4j:event";

    /** The Offset into the current model */
    private long offset;
    /** Are we outputing header or footer */
    private boolean inHeader, inFooter;
    /** Are we at eof? */
    private boolean eof;
    /** The file stream reader */
    private InputStreamReader fileReader;
    /** The current log file, if any */
    private File logFile;
    /** The current log zip file, if any */
    private ZipFile zipFile;
    /** The current log zip file entry, if any */
    private ZipEntry zipEntry;
    /** The real filesize of the current log being parsed */
    private long fileLength;
    /** The starting point in the file, the one from which to parse events */
    private long startOffset;
    /** The end point in the file, up to which events are parsed */
    private long endOffset;

    public LogStreamReader(final File logFile) throws IOException {
        this.logFile = logFile;
        this.zipFile = null;
        this.zipEntry = null;
        final FileInputStream stream = new FileInputStream(logFile);
        fileReader = new InputStreamReader(stream,"UTF8");
        inHeader = true;
        inFooter = false;
        offset = 0;
        eof = false;
        // File.length counts bytes, whereas offsets and skips count characters decoded as UTF-8.
        // The two agree only while the text is single-byte.
        fileLength = logFile.length();
        // limit calls reset, which closes the stream just opened and reopens it at the start of
        // the header.
        limit(0, fileLength);
    }

    public LogStreamReader(final ZipFile zipFile, final ZipEntry zipEntry)
    throws IOException {
        this.logFile = null;
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
        final InputStream inputStream = zipFile.getInputStream(this.zipEntry);
        fileReader = new InputStreamReader(inputStream,"UTF8");
        inHeader = true;
        inFooter = false;
        offset = 0;
        eof = false;
        // ZipEntry.getSize returns -1 when the size is unknown. limit then stores -1 as the end,
        // and read() runs to the end of the stream.
        fileLength = this.zipEntry.getSize();
        limit(0, fileLength);
    }
    
    @Override
    public void close() throws IOException {
        fileReader.close();
    }

    public long getFilesize() {
        return fileLength;
    }

    /**
     * Only parse the parts of the file from start to end
     *
     * @param start the start offset in the file
     * @param end the end offset in the file, negative for the file length
     * @throws IOException
     */
    public void limit(final long start, final long end) throws IOException {
        // A negative start is clamped to 0, and a negative end selects fileLength. Because reset
        // follows, any read in progress starts over from the header.
        this.startOffset = Math.max(0, start);
        if (end >= 0) {
            this.endOffset = Math.max(0, end);
        } else {
            endOffset = fileLength;
        }
        reset();
    }

    /** Use this method to locate an event */
    public long locateEventStart(long position) throws IOException {
        return locateString(position,START_EVENT);
    }

    /**
     * Slightly tricky method here; There is no way to work out the actual
     * physical position of a character in the underlying Readers.
     *
     * As a work-around this method works out the character offset of the pinted
     * string beyond the given start.
     * 
     * This method may return -1 if the string can't be found.
     */
    private long locateString(final long position, final String s)
    throws IOException {
        // reset reopens the file, so position counts characters from the start of the file, not
        // from the start of the wrapped output with HEADER.
        reset();
        // A short skip means the file holds fewer than position characters.
        if (fileReader.skip(position) != position) {
            return -1;
        }
        long result = position;
        for(int i=0; i<s.length();) {
            final int c = fileReader.read();
            if (c < 0) {
                result = -1;
                break;
            } else if (c == s.charAt(i)) {
                i++;
            } else if (c == s.charAt(0)) {
                result += i;
                i = 1;
            } else {
                result += i+1;
                i = 0;
            }
        }
        // Leaves the reader at the start of the header, so the next read begins afresh.
        reset();
        return result;
    }

    /** Mark not supported */
    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Read a single character: first the header, then the limited part of the
     * file, then the footer.
     */
    @Override
    public int read() throws IOException {
        // out put the header
        if (inHeader) {
            // offset changes meaning by phase: it is an index into HEADER, then a character
            // position in the file, then an index into FOOTER. Each phase change resets it.
            if (offset < HEADER.length()) {
                return HEADER.charAt((int)offset++);
            }
            inHeader = false;
            offset = startOffset;
            // The file is skipped only when the header is left, so a limit set while still in the
            // header takes effect.
            fileReader.skip(startOffset);
        }
        // Output the log
        if (!inFooter) {
            int c = fileReader.read();
            // Check if at the end of the stream or at the end offset
            if (c < 0 || (offset++ >= endOffset && endOffset >= 0)) {
                // Past the end of the stream or the end offset, offset is reused as the footer
                // index. A negative endOffset turns the end check off.
                inFooter = true;
                offset = 0;
            }
            else {
                return c;
            }
        }
        // Output the footer
        if (inFooter && offset < FOOTER.length()) {
            return FOOTER.charAt((int)offset++);
        }
        // End the file with an EOF
        eof = true;
        return -1;
    }

    /**
     * Read data from the underlying file reader, reads may start in the HEADER,
     * only the part of the file designated from startOffset to endOffset and
     * finnish with the footer.
     *
     * This method can be called over n times to parse the complete file.
     */
    @Override
    public int read(char[] buffer, int off, int len) throws IOException {
        if (eof) {
            return -1;
        }
        // remaining counts how many requested characters are still unfilled. The return value is
        // len minus what is left.
        int remaining = len;
        // Read off any of the header first
        if (inHeader) {
            // If request entirely now in the header
            if (offset + remaining <= HEADER.length()) {
                // For example, offset 0 and len 10 copies the first 10 header characters and
                // leaves the file untouched.
                HEADER.getChars((int)offset, (int)offset+remaining, buffer, off);
                offset += remaining;
                remaining = 0;
            } else {
                // Copy the rest of the header
                if (offset < HEADER.length()) {
                    int count = HEADER.length() - (int)offset;
                    remaining -= count;
                    HEADER.getChars((int)offset, HEADER.length(), buffer, off);
                    off += count;
                }
                inHeader = false;
                offset = startOffset;
                fileReader.skip(offset);
            }
        }
        // Read of the messages
        int count;
        if (remaining > 0 && !inFooter) {
            // Read the last bit of data
            if (offset + remaining >= endOffset) {
                // Capped at endOffset - offset characters, so nothing past the limit is returned.
                count = fileReader.read(buffer, off, (int)(endOffset - offset));
            } else {
                count = fileReader.read(buffer, off, remaining);
            }
            if (count < 0) {
                count = 0;
            }
            offset += count;
            remaining -= count;
            // A short read means the end offset or the end of the stream was reached, so the
            // remaining room goes to the footer.
            if (remaining > 0) {
                inFooter = true;
                offset = 0;
                off += count;
            }
        }
        // Read off any of the footer
        if (remaining > 0) {
            if (inFooter) {
                if (FOOTER.length() >= offset + remaining) {
                    FOOTER.getChars((int)offset, (int)offset+remaining, buffer, off);
                    offset += remaining;
                    remaining = 0;
                } else {
                    // For example, with 5 of the 17 footer characters already copied and room for
                    // 20, the last 12 go in and 8 stay unfilled. eof then makes the next call
                    // return -1.
                    count = FOOTER.length() - (int)offset;
                    FOOTER.getChars((int)offset, FOOTER.length(), buffer, off);
                    remaining -= count;
                    eof = true;
                }
            } else {
                eof = true;
            }
        }
        return len - remaining;
    }

    /** Reset the stream to the beginning of the file */
    @Override
    public void reset() throws IOException {
        // InputStreamReader cannot rewind, so reset closes it and opens a fresh stream on the file
        // or zip entry.
        fileReader.close();
        if (logFile != null) {
            final FileInputStream stream = new FileInputStream(logFile);
            fileReader = new InputStreamReader(stream,"UTF8");
        }
        else if (zipFile != null && zipEntry != null) {
            final InputStream inputStream = zipFile.getInputStream(zipEntry);
            fileReader = new InputStreamReader(inputStream,"UTF8");
        }
        inHeader = true;
        inFooter = false;
        offset = 0;
        eof = false;
    }
}
