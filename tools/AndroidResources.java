/*
 * Builds an aapt v1 resource package, library R classes and a Robolectric config from the AARs and
 * the app's res, or, in public-xml mode, regenerates the id-pinning XML from the committed R.java.
 * In the main mode, main hashes every input and stops early when the stored stamp matches.
 * Otherwise unpack extracts each AAR's classes, res, package name and R.txt, rewriteLibraryRes
 * adapts the library XML, and frameworkStub builds an extra framework package. One aapt run then
 * writes R.txt, which feeds checkCommittedR and writeLibraryR. The stamp is deleted before this
 * work and written only at the end, so a failure at any step forces a full rerun.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android build steps Maven has no plugin for, run from the project root with the JDK's source launcher
 * (exec-maven-plugin, generate-sources, after maven-dependency-plugin wrote target/android/aars.txt):
 *
 *   java tools/AndroidResources.java ANDROID_ALL_JAR   unpack the AARs' classes into target/classes, package
 *       src/main/res with the AARs' res through Debian's aapt (v1) into target/android/resources.ap_, write one R.java
 *       per library package, check aapt's app ids against the committed R.java, write Robolectric's test_config;
 *   java tools/AndroidResources.java public-xml        write src/main/res/values/public.xml and public_ids.xml,
 *       which pin every resource at the id the committed R.java gives it.
 */
public class AndroidResources {
    /**
     * The paths are relative, so each run must start in the project root; OUT holds aars.txt, the
     * stamp, aapt's R.txt and every intermediate file.
     */
    static final Path OUT = Path.of("target/android"), CLASSES = Path.of("target/classes"),
            GEN = Path.of("target/generated-sources/aapt"), RES = Path.of("src/main/res"),
            MANIFEST = Path.of("src/main/AndroidManifest.xml"), ASSETS = Path.of("src/main/assets"),
            COMMITTED_R = Path.of("src/main/java/andrey/martynov/R.java"),
            TEST_CONFIG = Path.of("target/test-classes/com/android/tools/test_config.properties");
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // This mode reads only the committed R.java and never touches aars.txt, the stamp or aapt.
        if (args[0].equals("public-xml")) {
            writePublicXml();
            return;
        }
        // aars.txt is a single line joined with the platform path separator; trim drops its
        // trailing newline before the split, so on Unix "a.aar:b.aar" gives two paths.
        List<Path> aars = Stream.of(Files.readString(OUT.resolve("aars.txt")).trim().split(File.pathSeparator))
                .map(Path::of).collect(Collectors.toList());
        Path stamp = OUT.resolve("stamp");
        String digest = digest(args[0], aars);
        // A matching digest is not enough if the test config is gone, so a removed test_config
        // alone forces a full rerun.
        if (Files.exists(stamp) && Files.readString(stamp).equals(digest) && Files.exists(TEST_CONFIG)) {
            System.out.println("android resources up to date");
            return;
        }
        // Deleting the stamp first means an exception in any later step leaves no stamp behind.
        Files.deleteIfExists(stamp);
        Path libRes = OUT.resolve("res");
        // Library res and generated sources are rebuilt from scratch, so files from a removed AAR
        // or package cannot linger.
        deleteTree(libRes);
        deleteTree(GEN);
        Map<Path, String> packages = new LinkedHashMap<>(); // library res dir -> its package
        Map<Path, List<String>> symbols = new LinkedHashMap<>(); // library res dir -> its R.txt lines
        unpack(aars, libRes, packages, symbols);
        rewriteLibraryRes(libRes);
        // The app's res is the first -S, ahead of the library dirs; --auto-add-overlay lets the
        // later library dirs add resources the app lacks instead of failing.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", MANIFEST.toString(), "-S", RES.toString()));
        for (Path dir : packages.keySet()) {
            // Only an AAR with res/ entries has a directory, so an AAR without res adds no -S.
            if (Files.isDirectory(dir)) command.addAll(List.of("-S", dir.toString()));
        }
        if (Files.isDirectory(ASSETS)) command.addAll(List.of("-A", ASSETS.toString()));
        // frameworkStub runs its own aapt before this command starts, so the stub apk exists by
        // the time it is passed as the second -I.
        command.addAll(List.of("-I", FRAMEWORK, "-I", frameworkStub(args[0], libRes).toString(),
                "-J", OUT.resolve("r").toString(), "-F", OUT.resolve("resources.ap_").toString(),
                "--output-text-symbols", OUT.toString()));
        Files.createDirectories(OUT.resolve("r"));
        // The command is written before the run, so it is on disk even when aapt fails.
        Files.writeString(OUT.resolve("aapt-command.txt"), String.join(" ", command) + "\n");
        run(command);
        Map<String, String> ids = new HashMap<>(); // "type name" -> value, from aapt's R.txt
        // R.txt lines read "int type name value" or "int[] styleable name { ... }"; splitting on
        // at most four fields keeps the brace list whole, so "int[] styleable Foo { 0x7f010000,
        // 0x7f010001 }" gives key "styleable Foo" and value "{ 0x7f010000, 0x7f010001 }".
        for (String line : Files.readAllLines(OUT.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        // The check runs before any library R.java is written, so a mismatch stops the build with
        // no stamp.
        checkCommittedR(ids);
        writeLibraryR(packages, symbols, ids);
        Files.createDirectories(TEST_CONFIG.getParent());
        // Absolute paths keep the config valid whatever directory the tests run from.
        Files.writeString(TEST_CONFIG, "android_merged_manifest=" + MANIFEST.toAbsolutePath()
                + "\nandroid_resource_apk=" + OUT.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=andrey.martynov\n");
        // Written last: only a run that got this far counts as up to date.
        Files.writeString(stamp, digest);
    }

    /** Everything the outputs depend on; an unchanged digest means nothing to do. */
    static String digest(String androidAll, List<Path> aars) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The android-all path and the AAR list enter only as their string forms; the contents of
        // those files are not read.
        md.update((androidAll + aars).getBytes(StandardCharsets.UTF_8));
        List<Path> inputs = new ArrayList<>(List.of(Path.of("tools/AndroidResources.java"), MANIFEST, COMMITTED_R));
        for (Path dir : List.of(RES, ASSETS)) {
            if (Files.isDirectory(dir)) try (Stream<Path> s = Files.walk(dir)) {
                // Sorting fixes the walk order, so an unchanged tree always gives the same digest.
                s.filter(Files::isRegularFile).sorted().forEach(inputs::add);
            }
        }
        for (Path p : inputs) {
            // Each path is hashed even when the file is absent, so creating or deleting an input
            // changes the digest.
            md.update(p.toString().getBytes(StandardCharsets.UTF_8));
            if (Files.exists(p)) md.update(Files.readAllBytes(p));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Unpacks every AAR's classes.jar and libs/*.jar into target/classes (the files of the previous run deleted first,
     * so a removed AAR leaves nothing behind) and its res/ into target/android/res/NAME.
     */
    static void unpack(List<Path> aars, Path libRes, Map<Path, String> packages, Map<Path, List<String>> symbols)
            throws IOException {
        // aar-classes.txt lists each entry path extracted last run; deleting those first clears
        // stale library classes while leaving the project's own compiled classes.
        Path record = OUT.resolve("aar-classes.txt");
        if (Files.exists(record)) {
            for (String f : Files.readAllLines(record)) Files.deleteIfExists(CLASSES.resolve(f));
        }
        Set<String> unpacked = new TreeSet<>();
        for (Path aar : aars) {
            // Each AAR's res goes under its file name less .aar, so core-1.2.aar maps to
            // target/android/res/core-1.2.
            Path dir = libRes.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // Only jars directly under libs/ match, since [^/]+ rules out nested folders.
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unpackJar(zip.getInputStream(e), unpacked);
                    } else if (name.startsWith("res/")) {
                        // substring(4) strips "res/", so res/values/v.xml lands at
                        // NAME/values/v.xml.
                        copy(zip.getInputStream(e), dir.resolve(name.substring(4)));
                    } else if (name.equals("AndroidManifest.xml")) {
                        // The first package attribute in the raw manifest text is taken; with no
                        // match the dir gets no entry in packages.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.put(dir, m.group(1));
                    } else if (name.equals("R.txt")) {
                        // Blank lines are dropped so writeLibraryR can split every kept line into
                        // its fields.
                        symbols.put(dir, new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8)
                                .lines().filter(l -> !l.isBlank()).collect(Collectors.toList()));
                    }
                }
            }
        }
        // The list is rewritten in full, so it always describes only this run's extraction.
        Files.write(record, unpacked);
    }

    static void unpackJar(InputStream in, Set<String> unpacked) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // The jar manifest is skipped so no library's MANIFEST.MF lands in target/classes.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            // copy reads only the current entry, since ZipInputStream ends the stream at each
            // entry boundary; a later jar overwrites an earlier one for the same path.
            copy(jar, CLASSES.resolve(e.getName()));
            unpacked.add(e.getName());
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // REPLACE_EXISTING lets a rerun and overlapping jars overwrite files instead of failing.
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The library res, rewritten into what aapt v1 accepts. */
    static void rewriteLibraryRes(Path libRes) throws IOException {
        // Macro definitions are gathered from every library first, so a library can use a macro
        // another one defines; a later duplicate name overwrites an earlier one.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files(libRes, "values")) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern useOfMacro = Pattern.compile("@macro/([\\w.]+)"), newId = Pattern.compile("@\\+id/([\\w.]+)");
        try (Stream<Path> libs = Files.list(libRes)) {
            for (Path lib : libs.collect(Collectors.toList())) {
                Set<String> ids = new TreeSet<>();
                for (Path f : files(lib, "")) {
                    String s = Files.readString(f), t = s;
                    // Only values folders are reshaped: macro definitions are removed, id tags
                    // become id items, attrs that restate an android: name shrink to a bare
                    // reference, and percent dimens become fractions, so <dimen
                    // name="w">50%</dimen> turns into a fraction item holding 50%.
                    if (f.getParent().getFileName().toString().startsWith("values")) {
                        t = macro.matcher(t).replaceAll("")
                                .replaceAll("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("(?s)<attr [^>]*?name=\"(android:\\w+)\"[^>]*?(/>|>.*?</attr>)", "<attr name=\"$1\"/>")
                                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    }
                    // Expansion repeats until the text stops changing, so a macro whose value
                    // itself holds @macro/ is expanded as well; a reference to an undefined macro
                    // throws.
                    for (String before = null; !t.equals(before); ) {
                        before = t;
                        t = useOfMacro.matcher(t).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
                    }
                    Matcher m = newId.matcher(t);
                    while (m.find()) ids.add(m.group(1));
                    // Only files that actually changed are rewritten.
                    if (!t.equals(s)) Files.writeString(f, t);
                }
                // An @id/x above the @+id/x that creates it fails in aapt v1: declare every created id up front.
                if (!ids.isEmpty()) {
                    // A library with ids but no values folder gets one for aapt1-ids.xml.
                    Files.createDirectories(lib.resolve("values"));
                    Files.writeString(lib.resolve("values/aapt1-ids.xml"), "<resources>\n"
                            + ids.stream().map(id -> "<item type=\"id\" name=\"" + id + "\"/>\n").collect(Collectors.joining())
                            + "</resources>\n");
                }
            }
        }
    }

    /**
     * framework-res.apk is API 29: the android: names the res uses that it lacks go into a small stub package
     * (package id 0x01, with their real ids read off android.R of the android-all jar), passed as a second -I.
     */
    static Path frameworkStub(String androidAll, Path libRes) throws Exception {
        Path names = OUT.resolve("framework-res.names");
        // The framework's names are dumped once and cached as type/name lines, such as
        // attr/textSize; deleting framework-res.names forces a fresh dump.
        if (!Files.exists(names)) {
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:(\\w+/[\\w.]+):")
                    .matcher(String.join("\n", run(List.of("aapt", "dump", "resources", FRAMEWORK))));
            Set<String> found = new TreeSet<>();
            while (m.find()) found.add(m.group(1));
            Files.write(names, found);
        }
        Set<String> known = new HashSet<>(Files.readAllLines(names)), missing = new TreeSet<>();
        // Group 1 and 2 catch @android:type/name; the other three alternatives, ?android:
        // references, name="android:x" and android:x= attributes, are all treated as attrs.
        Pattern ref = Pattern.compile("@android:(\\w+)/([\\w.]+)|\\?android:(?:attr/)?(\\w+)|name=\"android:(\\w+)\"|android:(\\w+)\\s*=");
        for (Path dir : List.of(RES, libRes)) {
            for (Path f : files(dir, "")) {
                Matcher m = ref.matcher(Files.readString(f));
                while (m.find()) {
                    // "@android:drawable/foo" gives "drawable/foo", while "?android:colorAccent"
                    // gives "attr/colorAccent".
                    String name = m.group(1) != null ? m.group(1) + "/" + m.group(2)
                            : "attr/" + Stream.of(m.group(3), m.group(4), m.group(5)).filter(Objects::nonNull).findFirst().get();
                    if (!known.contains(name)) missing.add(name);
                }
            }
        }
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // With a null parent loader, android.R is looked up only in the android-all jar and not on
        // this tool's own classpath.
        try (URLClassLoader android = new URLClassLoader(new URL[]{Path.of(androidAll).toUri().toURL()}, null)) {
            for (String name : missing) {
                String type = name.substring(0, name.indexOf('/')), entry = name.substring(type.length() + 1);
                int id;
                try {
                    // Nested classes load as android.R$type, and dots in a name become underscores
                    // in the field, so style Theme.Material is read from field Theme_Material.
                    id = android.loadClass("android.R$" + type).getField(entry.replace('.', '_')).getInt(null);
                } catch (ReflectiveOperationException e) {
                    continue; // not an android.R name: aapt reports it
                }
                // Only each name and its id matter to aapt, so every type gets the smallest value
                // it accepts.
                values.append(switch (type) {
                    case "attr" -> "<attr name=\"" + entry + "\"/>";
                    case "style" -> "<style name=\"" + entry + "\" parent=\"\"/>";
                    case "color", "drawable" -> "<" + type + " name=\"" + entry + "\">#00000000</" + type + ">";
                    case "dimen" -> "<dimen name=\"" + entry + "\">0dp</dimen>";
                    default -> "<item type=\"" + type + "\" name=\"" + entry + "\"/>";
                }).append('\n');
                // The public entry pins each stub resource at the id android.R declares for it.
                pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, entry, id));
            }
        }
        Path stub = OUT.resolve("framework-stub");
        deleteTree(stub);
        Files.createDirectories(stub.resolve("res/values"));
        // The stub's package is android and it is packaged with -x, which gives it package id
        // 0x01.
        Files.writeString(stub.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        Files.writeString(stub.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(stub.resolve("res/values/public.xml"), pub + "</resources>\n");
        Path apk = OUT.resolve("framework-stub.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", stub.resolve("AndroidManifest.xml").toString(),
                "-S", stub.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Fails the build unless aapt gave every resource of the committed R.java the id written there. */
    static void checkCommittedR(Map<String, String> ids) throws IOException {
        List<String> wrong = new ArrayList<>();
        committedR().forEach((key, value) -> {
            String got = ids.get(key);
            // A resource aapt did not output counts as wrong with aapt null; values compare as
            // numbers, so aapt's 0x7f010000 matches a committed 2130771968.
            if (got == null || !Integer.decode(got).equals(value)) {
                wrong.add("R." + key.replace(' ', '.') + ": committed " + String.format("0x%08x", value) + ", aapt " + got);
            }
        });
        if (!wrong.isEmpty()) {
            throw new IllegalStateException("aapt ids differ from " + COMMITTED_R + " (see src/main/res/values/public.xml):\n"
                    + String.join("\n", wrong));
        }
    }

    /** "type name" -> id for every field of the committed R.java, in file order. */
    static Map<String, Integer> committedR() throws IOException {
        Map<String, Integer> fields = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(COMMITTED_R)) {
            // The parse is line-based: a class line sets the current type, and only non-final
            // decimal int fields match, so int[] arrays and hex literals are skipped.
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line),
                    f = Pattern.compile("public static int (\\w+) = (\\d+);").matcher(line);
            if (c.find()) type = c.group(1);
            if (f.find()) fields.put(type + " " + f.group(1), Integer.parseInt(f.group(2)));
        }
        return fields;
    }

    /** One R.java per library package, holding the symbols of that library's R.txt with the ids aapt assigned. */
    static void writeLibraryR(Map<Path, String> packages, Map<Path, List<String>> symbols, Map<String, String> ids)
            throws IOException {
        // Sorted keys begin with the type, so all entries of one type sit together, which the
        // single open class below relies on.
        Map<String, Set<String>> byPackage = new TreeMap<>(); // package -> "type name"
        for (Map.Entry<Path, List<String>> lib : symbols.entrySet()) {
            // Libraries sharing one package merge into one set and thus one R.java.
            Set<String> s = byPackage.computeIfAbsent(packages.get(lib.getKey()), p -> new TreeSet<>());
            for (String line : lib.getValue()) {
                // Only the type and name are kept; the value comes from aapt's app-wide R.txt, not
                // the library's own.
                String[] f = line.split(" ");
                s.add(f[1] + " " + f[2]);
            }
        }
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Set<String>> p : byPackage.entrySet()) {
            if (p.getValue().isEmpty()) continue;
            StringBuilder java = new StringBuilder("package " + p.getKey() + ";\n\npublic final class R {\n");
            String open = null;
            for (String key : p.getValue()) {
                String type = key.substring(0, key.indexOf(' ')), name = key.substring(type.length() + 1);
                // A symbol aapt did not output goes to missing-symbols.txt rather than failing the
                // build.
                if (!ids.containsKey(key)) {
                    missing.add(p.getKey() + ".R." + type + "." + name);
                    continue;
                }
                // A new type closes the previous inner class, if any, and opens its own.
                if (!type.equals(open)) {
                    java.append(open == null ? "" : "    }\n").append("    public static final class ").append(type).append(" {\n");
                    open = type;
                }
                String value = ids.get(key);
                // Styleable arrays keep aapt's brace list as the array initializer.
                java.append("        public static final ").append(value.startsWith("{") ? "int[] " : "int ")
                        .append(name).append(" = ").append(value).append(";\n");
            }
            // A package whose symbols are all missing still gets a file with an empty class.
            java.append(open == null ? "" : "    }\n").append("}\n");
            Path file = GEN.resolve(p.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java);
        }
        // Rewritten every run, so it is empty when nothing was missing.
        Files.write(OUT.resolve("missing-symbols.txt"), missing);
    }

    /** Pins every committed R entry: values/public.xml, and values/public_ids.xml declaring the ids themselves. */
    static void writePublicXml() throws IOException {
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/AndroidResources.java public-xml from src/main/java/andrey/martynov/R.java: every resource keeps the id R.java gives it. -->\n<resources>\n");
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Map<String, Integer> fields = committedR();
        // Entries are sorted by id, so the output order does not follow R.java's field order.
        fields.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEach(e -> {
            String type = e.getKey().substring(0, e.getKey().indexOf(' ')), name = e.getKey().substring(type.length() + 1);
            // R.java fields use underscores where style names have dots, so Theme_App is written
            // back as Theme.App.
            if (type.equals("style")) name = name.replace('_', '.');
            // Each id needs a declaration of its own besides its public entry.
            if (type.equals("id")) idXml.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
            pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
        });
        Files.createDirectories(RES.resolve("values"));
        Files.writeString(RES.resolve("values/public.xml"), pub + "</resources>\n");
        Files.writeString(RES.resolve("values/public_ids.xml"), idXml + "</resources>\n");
    }

    /** Runs a command, failing on a non-zero exit; returns its output less the known noise of the framework stub. */
    static List<String> run(List<String> command) throws Exception {
        // Merging stderr into stdout leaves one stream to drain, so the process cannot stall on an
        // unread pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).lines()
                .filter(l -> !l.matches(".*(entry count inconsistent|is larger than entry count|is beyond type entryCount|Package not found for resource).*"))
                .collect(Collectors.toList());
        // The output is read to the end before waitFor, and a failure reports it with the command.
        if (p.waitFor() != 0) throw new IllegalStateException(String.join("\n", out) + "\nfailed: " + String.join(" ", command));
        // Only package runs echo their output; dump output is returned silently for frameworkStub
        // to parse.
        if (command.get(1).equals("package")) out.forEach(System.out::println);
        return out;
    }

    /** The .xml files under dir whose own folder's name starts with prefix. */
    static List<Path> files(Path dir, String prefix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            // Prefix "" accepts every folder, while "values" also takes qualified folders such as
            // values-v21.
            return s.filter(f -> Files.isRegularFile(f) && f.getParent().getFileName().toString().startsWith(prefix)
                    && f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
