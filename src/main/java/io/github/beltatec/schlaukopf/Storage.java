package io.github.beltatec.schlaukopf;

/**
 * Files kept in one directory.
 *
 * <p>Nothing is written over, only beside it: content goes into a new file
 * and is only swapped in once it stands complete.
 */
public final class Storage
{
    private final java.io.File dir;

    /** Keep everything in {@code dir}, creating the directory if need be. */
    public Storage(java.io.File dir)
    {
        this.dir = dir;
        // The result of mkdirs is ignored. A failure shows at the first write.
        dir.mkdirs();
    }

    /** The file this storage keeps under {@code name}. */
    public java.io.File file(String name)
    {
        return new java.io.File(dir, name);
    }

    /** The text kept under {@code name}, or null if there is none. */
    public synchronized String read(String name)
    {
        java.io.File f = file(name);
        // A missing name, a directory, or an I/O error all give null. Callers cannot tell absent
        // from unreadable.
        if (!f.isFile())
            return null;
        try (java.io.InputStream in = new java.io.FileInputStream(f))
        {
            return readAll(in);
        }
        catch (java.io.IOException e)
        {
            return null;
        }
    }

    /** Store {@code text} as {@code name}, never leaving half an old file behind. */
    public synchronized void write(String name, String text) throws java.io.IOException
    {
        writeBytes(name, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Like {@link #write}, but for raw bytes. */
    public synchronized void writeBytes(String name, byte[] bytes) throws java.io.IOException
    {
        java.io.File f = file(name);
        // create the parent directory if it is missing
        java.io.File parent = f.getParentFile();
        // Covers names with a folder, like "finale/leiter.json".
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new java.io.IOException("Kein Speicherplatz");
        // The temp file sits beside the target, so a crash mid-write leaves the old file whole.
        java.io.File tmp = new java.io.File(f.getPath() + ".tmp");
        try (java.io.OutputStream out = new java.io.FileOutputStream(tmp))
        {
            out.write(bytes);
            out.flush();
        }
        // renameTo may refuse when the target exists. After the delete, until the second rename,
        // no file stands under the name.
        if (!tmp.renameTo(f))
        {
            // e.g. if the target exists too: weakens the guarantee, but
            // keeps the game running
            f.delete();
            if (!tmp.renameTo(f))
                throw new java.io.IOException("Konnte " + name + " nicht speichern");
        }
    }

    /** A number kept as text, or {@code fallback} if nothing can be read off it. */
    public int number(String name, int fallback)
    {
        String text = read(name);
        if (text != null)
            try
            {
                // Surrounding whitespace is allowed: "42\n" reads as 42.
                return Integer.parseInt(text.trim());
            }
            catch (NumberFormatException e)
            {
                // not a number: fall back to the default
            }
        return fallback;
    }

    /** Like {@link #write}, but losing a file is no drama. */
    public void writeQuietly(String name, String text)
    {
        try
        {
            write(name, text);
        }
        catch (java.io.IOException e)
        {
            // a failed write must not stop the game
        }
    }

    /** The non-empty, trimmed lines kept under {@code name}. */
    public java.util.List<String> lines(String name)
    {
        java.util.List<String> result = new java.util.ArrayList<>();
        String text = read(name);
        if (text == null)
            return result;
        // Trimming after the split on \n also drops the \r of CRLF lines. Blank lines vanish.
        for (String line : text.split("\n"))
        {
            line = line.trim();
            if (!line.isEmpty())
                result.add(line);
        }
        return result;
    }

    /** Write {@code lines} as the file kept under {@code name}. */
    public void writeLines(String name, Iterable<String> lines)
    {
        StringBuilder text = new StringBuilder();
        for (String line : lines)
            text.append(line).append('\n');
        writeQuietly(name, text.toString());
    }

    /** Every byte {@code in} has to offer. */
    public static byte[] readBytes(java.io.InputStream in) throws java.io.IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int read; (read = in.read(chunk)) > 0; )
            out.write(chunk, 0, read);
        return out.toByteArray();
    }

    /** Like {@link #readBytes}, but as text. */
    public static String readAll(java.io.InputStream in) throws java.io.IOException
    {
        // Decoded as UTF-8, matching write.
        return new String(readBytes(in), java.nio.charset.StandardCharsets.UTF_8);
    }
}
