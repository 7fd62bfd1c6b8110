/*
 * Keeps an app-private text log of timestamped lines in a logs folder under the files directory,
 * rotated between a current file and one archive. init must run first: until it sets the two
 * files, every write, tail and clear returns without effect. All file access and the shared date
 * formatter go through one lock, so lines from different threads never interleave. tail and
 * recentProblems read the archive before the current file, giving oldest-first text, and the crash
 * handler installed by init records failures through the same write path.
 */
package com.jalsalia.radio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Собственный файловый журнал приложения.
 * Размер ограничен двумя файлами по 200 КБ (текущий и один архивный), всего не
 * более ~400 КБ.
 */
final class DiagLog {

    /**
     * Rotation threshold, checked before each append, so a file can exceed it by one entry;
     * together the two files stay near twice this, about 400 KB.
     */
    private static final int MAX_BYTES = 200 * 1024;
    private static final Object LOCK = new Object();
    /**
     * SimpleDateFormat keeps mutable state; it is only used inside write while LOCK is held.
     */
    private static final SimpleDateFormat TIME =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // Файлы задаются в init по контексту приложения.
    private static File current;
    private static File old;

    private DiagLog() {}

    /**
     * Подключает журнал к приложению: создаёт каталог и перехватчик необработанных
     * исключений.
     */
    static void init(Context context) {
        synchronized (LOCK) {
            // A repeat call returns here, so the crash handler is chained only once.
            if (current != null) return;
            File dir = new File(context.getApplicationContext().getFilesDir(), "logs");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            current = new File(dir, "diag.log");
            old = new File(dir, "diag.old.log");
        }
        // The existing default handler is captured and called after the log line is written, so
        // normal crash handling still runs; logging comes first because the previous handler may
        // end the process.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            e("КРАШ", "Приложение аварийно остановилось в потоке " + thread.getName(), error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    static void i(String tag, String text) {
        write("I", tag, text, null);
    }

    static void w(String tag, String text) {
        write("W", tag, text, null);
    }

    static void e(String tag, String text, Throwable error) {
        write("E", tag, text, error);
    }

    private static void write(String level, String tag, String text, Throwable error) {
        synchronized (LOCK) {
            // Before init, logging calls are dropped silently.
            if (current == null) return;
            try {
                // The old archive is dropped and the full file becomes the archive; the append
                // below then creates a fresh current file. Rename and delete results are ignored,
                // so if the rename fails, writing simply continues into the oversized file.
                if (current.length() > MAX_BYTES) {
                    //noinspection ResultOfMethodCallIgnored
                    old.delete();
                    //noinspection ResultOfMethodCallIgnored
                    current.renameTo(old);
                }
                StringBuilder line = new StringBuilder()
                        .append(TIME.format(new Date()))
                        .append(' ').append(level).append(' ').append(tag)
                        .append(": ").append(text).append('\n');
                // A stack trace follows the header as its own lines, which recentProblems later
                // skips.
                if (error != null) {
                    StringWriter trace = new StringWriter();
                    error.printStackTrace(new PrintWriter(trace));
                    line.append(trace);
                }
                // Opened in append mode and closed for each line, so no stream stays open between
                // calls.
                try (FileOutputStream stream = new FileOutputStream(current, true)) {
                    stream.write(line.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // Теряется только строка журнала.
            }
        }
    }

    /**
     * Последние {@code maxChars} символов журнала (старый + текущий файл).
     */
    static String tail(int maxChars) {
        synchronized (LOCK) {
            if (current == null) return "";
            // Archive first, so text runs oldest to newest; the cut keeps the end, e.g. 500 chars
            // with maxChars 100 keeps indexes 400 to 499, and may start mid-line.
            String all = read(old) + read(current);
            return all.length() > maxChars
                    ? all.substring(all.length() - maxChars)
                    : all;
        }
    }

    /**
     * Последние {@code maxLines} строк предупреждений и ошибок из журнала (формат:
     * «дата время L метка: текст, возможно стек»).
     */
    static List<String> recentProblems(int maxLines) {
        List<String> problems = new ArrayList<>();
        // Scans only the last 120,000 characters of both files, so older problems fall out of
        // view.
        for (String line : tail(120_000).split("\n")) {
            // Строки стека и строки без уровня W/E после даты не считаются.
            if (line.length() > 21 && (line.startsWith(" W ", 19)
                    || line.startsWith(" E ", 19))) {
                problems.add(line);
            }
        }
        // Returns a view of the last maxLines matches, newest last.
        return problems.size() <= maxLines
                ? problems : problems.subList(problems.size() - maxLines, problems.size());
    }

    static void clear() {
        synchronized (LOCK) {
            // The next write recreates the current file, since it appends to a missing path.
            if (current == null) return;
            //noinspection ResultOfMethodCallIgnored
            current.delete();
            //noinspection ResultOfMethodCallIgnored
            old.delete();
        }
    }

    /** Читает файл целиком в UTF-8; при отсутствии/ошибке --- пустая строка. */
    private static String read(File file) {
        // isFile is false for a missing path, so an archive that does not exist yet reads as
        // empty.
        if (file == null || !file.isFile()) return "";
        try (FileInputStream stream = new FileInputStream(file);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return "";
        }
    }
}
