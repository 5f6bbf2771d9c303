import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Build step: writes a library's R class from its AAR's R.txt, as Android's build does for
 * libraries. Arguments: R.txt, the library's package, the generated-sources folder.
 * A library's R.txt numbers its resources 0; each resource other than an attr gets a distinct
 * id here, so that code which keys view tags by them works. Attrs keep their numbers, so the
 * styleable arrays stay in order.
 */
public class LibraryR {
    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        int next = 0x7f400000;
        for (String line : lines) {
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            String value = p[3];
            if (p[0].equals("int") && !p[1].equals("attr") && !p[1].equals("styleable") && value.equals("0x0"))
                value = "0x" + Integer.toHexString(next++);
            types.computeIfAbsent(p[1], t -> new StringBuilder())
                    .append("        public static ").append(p[0]).append(' ').append(p[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + args[1] + ";\n\npublic final class R {\n");
        types.forEach((type, fields) ->
                src.append("    public static final class ").append(type).append(" {\n").append(fields).append("    }\n"));
        src.append("}\n");
        Path out = Path.of(args[2], args[1].replace('.', '/'), "R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src, StandardCharsets.UTF_8);
    }
}
