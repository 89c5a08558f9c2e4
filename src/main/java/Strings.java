/*
 * readLines turns a resource into lines with '\r' dropped. load passes each line to add, which
 * splits it at the first '=' and unescapes "\n" into the static table that get reads. The table is
 * shared by all loads, so a key loaded again takes its newest value.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

// The game's texts: UTF-8 resources of "key=value" lines; "\n" in a value is a line break.
public class Strings {

    private static Hashtable table = new Hashtable();

    public static void load(String path) {
        Vector lines = readLines(path);
        for (int i = 0; i < lines.size(); i++) {
            add((String) lines.elementAt(i));
        }
    }

    // The lines of a UTF-8 resource (a last line break ends the last line)
    public static Vector readLines(String path) {
        Vector lines = new Vector();
        try {
            InputStream stream = Strings.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            do {
                ch = reader.read();
                // && binds tighter than ||, so at the end of input a pending line is added only if
                // non-empty. A closing '\n' thus adds no empty line, while "\n\n" in the middle
                // still yields an empty one.
                if (ch == '\n' || ch == -1 && line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (ch != '\r') {
                    line.append((char) ch);
                }
            } while (ch != -1);
            reader.close();
        } catch (Exception e) {
            // A missing resource also ends here. The lines read so far are returned, possibly
            // none.
            System.out.println("cannot read " + path);
            e.printStackTrace();
        }
        return lines;
    }

    private static void add(String line) {
        // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c". Lines without '='
        // are skipped.
        int split = line.indexOf('=');
        if (split < 0) {
            return;
        }
        StringBuffer value = new StringBuffer();
        for (int i = split + 1; i < line.length(); i++) {
            // Only a backslash followed by 'n' is converted. Any other backslash is kept as it is.
            if (line.charAt(i) == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                value.append('\n');
                i++;
            } else {
                value.append(line.charAt(i));
            }
        }
        table.put(line.substring(0, split), value.toString());
    }

    public static String get(String key) {
        // An unknown key gives null.
        return (String) table.get(key);
    }
}
