/*
 * Appends a line and a newline to the file at path, creating the file if it is absent; the writer
 * closes even when a write throws.
 */
package com.weldevex.dyutils.file;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class DYFileWriter
{
    public static void appendToEOF(String path, String line) throws IOException
    {
        try (Writer writer = new FileWriter(path, true))
        {
            writer.write(line);
            writer.write('\n');
        }
    }
}
