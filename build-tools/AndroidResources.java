// Build step run by exec-maven-plugin (java build-tools/AndroidResources.java key=value ...):
// unpacks the AAR dependencies, puts their classes on the class path (target/classes for main AARs,
// target/test-classes for test-only ones), runs Debian's aapt over the app's and the libraries'
// resources, writes the R classes (the app's R for each package the code imports, the libraries' R from
// their R.txt) and the test_config.properties that hands Robolectric the manifest and the resources apk.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Every argument must hold an '=': it is split at the first one, so "extraPackages=a.b.R2" gives
 * key "extraPackages" and value "a.b.R2", and a value may itself contain '='.
 */
public class AndroidResources {
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        Path target = Paths.get(opt.get("target")).toAbsolutePath();
        // A missing or blank list file gives an empty list, and an AAR that is only in the all
        // list counts as test-only.
        List<String> mainAars = readClasspath(target.resolve("aar-main.classpath"));
        List<String> allAars = readClasspath(target.resolve("aar-all.classpath"));
        List<Path> resDirs = new ArrayList<>();
        List<Path> assetDirs = new ArrayList<>();
        // Insertion order follows the all classpath, so when two AARs declare the same package,
        // the first one listed gets the R class written below.
        Map<Path, String> libPackages = new LinkedHashMap<>();
        for (String aar : allAars) {
            boolean main = mainAars.contains(aar);
            // A path such as "/repo/foo-1.2.aar" unpacks to target/aar/foo-1.2.
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            Path stamp = dir.resolve(".stamp");
            // The AAR is unpacked again only when the stamp is missing or older than the AAR.
            // Deleting first drops entries an older AAR left behind, normalize edits only the
            // fresh copy, and the stamp is written last so an interrupted unpack is redone on the
            // next run.
            if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).toMillis() < new File(aar).lastModified()) {
                deleteTree(dir);
                unzip(Paths.get(aar), dir);
                if (Boolean.parseBoolean(opt.getOrDefault("normalize", "true"))) normalize(dir.resolve("res"));
                Files.write(stamp, new byte[0]);
            }
            // Classes are extracted on every run, outside the stamp check, and overwrite what is
            // there; classes.jar and each jar under libs all go to the same output folder.
            Path classesOut = target.resolve(main ? "classes" : "test-classes");
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) extractJar(jar, classesOut);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path p : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) extractJar(p, classesOut);
                }
            }
            // Test-only AARs stop here, so their resources, assets and packages take no part in
            // aapt or in the R classes.
            if (!main) continue;
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // The first package attribute in the library manifest names its R package; a
                // manifest without one leaves the library out of the map.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
                if (m.find()) libPackages.put(dir, m.group(1));
            }
        }
        Path genR = target.resolve("generated-sources/r");
        // The folder is wiped each run so that R sources for packages no longer listed do not
        // linger.
        deleteTree(genR);
        Files.createDirectories(genR);
        Path symbols = target.resolve("aapt-symbols");
        Files.createDirectories(symbols);
        Path apk = target.resolve("resources.ap_");
        Path manifest = Paths.get(opt.get("manifest")).toAbsolutePath();
        // With -J, -m writes R.java under the manifest package's path. -I links against the
        // framework jar, -F writes the resources apk that Robolectric is pointed at later, and
        // --output-text-symbols writes the R.txt read below into the symbols folder.
        List<String> cmd = new ArrayList<>(Arrays.asList(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", opt.get("framework"), "-J", genR.toString(), "-F", apk.toString(),
                "--output-text-symbols", symbols.toString()));
        // The app's own res folder is passed before every library folder, and aapt takes the
        // leftmost match when several folders define a resource.
        cmd.add("-S");
        cmd.add(Paths.get(opt.get("res")).toAbsolutePath().toString());
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        Path assets = Paths.get(opt.get("assets")).toAbsolutePath();
        // The app's assets folder is passed only if it exists; the library asset folders follow
        // it.
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        for (Path a : assetDirs) {
            cmd.add("-A");
            cmd.add(a.toString());
        }
        // inheritIO sends aapt's messages to the build log. A nonzero exit stops the step before
        // the extra R copies, the library R classes and the test config are written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        String appPackage = opt.get("package");
        // Reads the R.java that aapt wrote under the package path; the package option must name
        // the manifest package, or the file is not found.
        Path appR = genR.resolve(appPackage.replace('.', '/')).resolve("R.java");
        String rText = new String(Files.readAllBytes(appR), StandardCharsets.UTF_8);
        // Each extraPackages entry is a fully qualified class name, so "com.x.ui.Res" gives
        // package com.x.ui and class Res. That class is a copy of the app's R with only the
        // package line and the class header renamed (replaceFirst), so it holds the same ids.
        // Empty entries, as from a blank option, are skipped.
        for (String extra : opt.getOrDefault("extraPackages", "").split(",")) {
            if (extra.isEmpty()) continue;
            String cls = extra.substring(extra.lastIndexOf('.') + 1);
            String pkg = extra.substring(0, extra.lastIndexOf('.'));
            String text = rText.replaceFirst("package " + Pattern.quote(appPackage) + ";", "package " + pkg + ";")
                    .replaceFirst("public final class R \\{", "public final class " + cls + " {");
            Path out = genR.resolve(pkg.replace('.', '/')).resolve(cls + ".java");
            Files.createDirectories(out.getParent());
            Files.write(out, text.getBytes(StandardCharsets.UTF_8));
        }

        Map<String, String> finalValues = new HashMap<>();
        // R.txt lines read like "int id title 0x7f080012" or "int[] styleable Chip { 0x0101,
        // 0x7f03 }". Splitting into at most four fields keeps a styleable's spaced array together
        // as one value, and the key here is type plus name, such as "id title".
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) finalValues.put(f[1] + " " + f[2], f[3]);
        }
        Set<String> written = new HashSet<>();
        // Seeding the set with the app package stops a library that shares it from overwriting the
        // app's R. Because add returns false for a package already written, each package gets
        // exactly one R.
        written.add(appPackage);
        int missing = 0;
        for (Map.Entry<Path, String> e : libPackages.entrySet()) {
            Path rtxt = e.getKey().resolve("R.txt");
            String pkg = e.getValue();
            // A library with no R.txt, or an empty one, gets no R class.
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !written.add(pkg)) continue;
            // A TreeMap keeps the nested type classes in name order, so the generated source comes
            // out the same on every run.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length < 3) continue;
                // Each library symbol takes its value from the final table of this aapt run, not
                // from the library's own R.txt, so its ids match the resources apk. Symbols
                // missing from the final table are counted and left out.
                String value = finalValues.get(f[1] + " " + f[2]);
                if (value == null) {
                    missing++;
                    continue;
                }
                StringBuilder sb = types.computeIfAbsent(f[1], k -> new StringBuilder());
                // Each field keeps the R.txt type, so "int id title 0x7f080012" becomes "public
                // static final int title = 0x7f080012;" inside class id, and styleables become
                // int[] fields.
                sb.append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ")
                        .append(f[0].equals("int[]") ? value.replace("{", "{").replace("}", "}") : value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            java.append("}\n");
            Path out = genR.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.write(out, java.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The missing count is only reported; the step still succeeds.
        if (missing > 0) System.out.println("[AndroidResources] library symbols not in the final table: " + missing);

        // The Kotlin files that are built are copied to one source root (kotlin-maven-plugin has no excludes).
        Path kotlinOut = target.resolve("kotlin-sources");
        // The folder is wiped each run so that Kotlin files no longer listed leave no copy behind.
        deleteTree(kotlinOut);
        Files.createDirectories(kotlinOut);
        // The kotlin option lists paths relative to src/main/java, resolved against the working
        // folder, and "none" or blank entries are skipped. The folder is fresh and Files.copy does
        // not replace, so listing a path twice makes the copy throw.
        for (String kt : opt.getOrDefault("kotlin", "none").split(",")) {
            kt = kt.trim();
            if (kt.isEmpty() || kt.equals("none")) continue;
            Path out = kotlinOut.resolve(kt);
            Files.createDirectories(out.getParent());
            Files.copy(Paths.get("src/main/java", kt), out);
        }

        // Robolectric looks up com/android/tools/test_config.properties on the test class path;
        // the file gives it the app manifest, the resources apk built above and the package whose
        // R it reads.
        Path props = target.resolve("generated-test-resources/robolectric/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Files.write(props, ("android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + appPackage + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static List<String> readClasspath(Path file) throws IOException {
        // A missing or blank file gives no AARs. Otherwise the entries are split on the platform
        // path separator and only .aar ones are kept, so "a.jar:b.aar" gives [b.aar] on Unix.
        if (!Files.exists(file)) return Collections.emptyList();
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return Collections.emptyList();
        return Arrays.stream(text.split(File.pathSeparator)).filter(s -> s.endsWith(".aar")).collect(Collectors.toList());
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry is resolved and normalized against dir, and one whose path leaves
                // dir, such as "../x", is skipped; existing files are replaced.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void extractJar(Path jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Directory entries are skipped because parent folders are created for each file.
                // From META-INF only service registrations and .kotlin_module files are copied;
                // other jar metadata stays off the class path.
                if (e.isDirectory()) continue;
                if (n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.endsWith(".kotlin_module")) continue;
                Path out = dir.resolve(n).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // Class files pass through jetifyClass, which returns them unchanged unless they
                // name support classes; other resources are copied as they are.
                if (n.endsWith(".class")) {
                    Files.write(out, jetifyClass(readAll(in)));
                } else {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // Libraries built on the pre-AndroidX support library (material-dialogs 0.9.6.0 and its progress
    // bar, picasso's EXIF reader) name support classes; as Android's Jetifier does, those names are
    // rewritten to their AndroidX classes, in class files and in layouts.
    static final String[][] JETIFY = {
            {"android/support/annotation/", "androidx/annotation/"},
            {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
            {"android/support/v4/content/res/ResourcesCompat", "androidx/core/content/res/ResourcesCompat"},
            {"android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"},
            {"android/support/v4/graphics/ColorUtils", "androidx/core/graphics/ColorUtils"},
            {"android/support/v4/util/SimpleArrayMap", "androidx/collection/SimpleArrayMap"},
            {"android/support/v4/view/animation/PathInterpolatorCompat", "androidx/core/view/animation/PathInterpolatorCompat"},
            {"android/support/v7/widget/AppCompatEditText", "androidx/appcompat/widget/AppCompatEditText"},
            {"android/support/v7/widget/AppCompatCheckBox", "androidx/appcompat/widget/AppCompatCheckBox"},
            {"android/support/v7/widget/AppCompatRadioButton", "androidx/appcompat/widget/AppCompatRadioButton"},
            {"android/support/v7/widget/TintTypedArray", "androidx/appcompat/widget/TintTypedArray"},
            {"android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"},
            {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
            {"android/support/media/ExifInterface", "androidx/exifinterface/media/ExifInterface"},
    };

    static String jetify(String s, char sep) {
        // sep is '/' for class file names and '.' for class names in layout XML, and text without
        // the android support prefix in that form is returned untouched. Each table pair is
        // applied in order, so "android.support.v7.widget.RecyclerView" becomes
        // "androidx.recyclerview.widget.RecyclerView"; support names missing from the table stay
        // as they are.
        if (s.indexOf("android" + sep + "support" + sep) < 0) return s;
        for (String[] m : JETIFY) s = s.replace(m[0].replace('/', sep), m[1].replace('/', sep));
        return s;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads to the end of the stream; for a ZipInputStream, that is the end of the current
        // entry.
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }

    // Rewrites the class file's UTF-8 constants (class names, descriptors, signatures); the rest is kept.
    static byte[] jetifyClass(byte[] b) throws IOException {
        // ISO-8859-1 maps each byte to one char, so this searches the raw bytes, and a class
        // without that text is returned as is.
        if (!new String(b, StandardCharsets.ISO_8859_1).contains("android/support/")) return b;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(b.length + 256);
        DataOutputStream out = new DataOutputStream(bytes);
        // Copies the magic number and the minor and major version, then the constant pool count.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Constant pool indexes run from 1 to count - 1.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            int size;
            switch (tag) {
                // Tag 1 is a modified UTF-8 string with a two-byte length, the form readUTF and
                // writeUTF use, so it is rewritten with its new length. Class, String, MethodType,
                // Module and Package entries hold one two-byte index, and MethodHandle holds a
                // kind byte plus an index. Long and Double hold eight bytes and take two pool
                // slots, hence i++; the other tags hold four bytes.
                case 1: out.writeUTF(jetify(in.readUTF(), '/')); continue;
                case 7: case 8: case 16: case 19: case 20: size = 2; break;
                case 15: size = 3; break;
                case 5: case 6: size = 8; i++; break;
                default: size = 4;
            }
            byte[] data = new byte[size];
            in.readFully(data);
            out.write(data);
        }
        // Everything after the pool refers to constants by index, and the pool keeps its count and
        // order, so the rest is copied unchanged.
        byte[] rest = readAll(in);
        out.write(rest);
        return bytes.toByteArray();
    }

    // aapt v1 (API 29) can't read some newer library resource forms: rewrite them in the unpacked copy.
    static void normalize(Path res) throws IOException {
        // A library without a res folder is left alone.
        if (!Files.isDirectory(res)) return;
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) {
            dirs = s.collect(Collectors.toList());
        }
        // Matches an API level qualifier as a whole segment: "values-v31" and "values-night-v30"
        // are above 29 and deleted, while "drawable-v21" is kept.
        Pattern version = Pattern.compile("-v(\\d+)(-|$)");
        for (Path d : dirs) {
            String name = d.getFileName().toString();
            Matcher m = version.matcher(name);
            if (m.find() && Integer.parseInt(m.group(1)) > 29) {
                deleteTree(d);
                continue;
            }
            List<Path> files;
            try (Stream<Path> s = Files.list(d)) {
                files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
            }
            for (Path f : files) {
                String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                String out;
                if (name.startsWith("values")) {
                    // In values folders, both <id name="x"/> and <id name="x"></id> become <item
                    // type="id" name="x"/>.
                    out = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                            ;
                    // In each attr tag that names an android: attribute, any format attribute is
                    // stripped, so <attr name="android:textColor" format="color"/> becomes <attr
                    // name="android:textColor"/>. quoteReplacement keeps a '$' or '\' in the tag
                    // literal.
                    Matcher a = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(out);
                    StringBuffer sb = new StringBuffer();
                    while (a.find()) a.appendReplacement(sb, Matcher.quoteReplacement(a.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                    a.appendTail(sb);
                    out = sb.toString();
                } else {
                    // In other folders, "@id/ references become "@+id/, so an id used before its
                    // declaration is created. Support class names in tags are also jetified, with
                    // '.' as the separator.
                    out = jetify(text.replaceAll("\"@id/", "\"@+id/"), '.');
                }
                // A file is rewritten only when something changed.
                if (!out.equals(text)) Files.write(f, out.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing folder is a no-op.
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so every folder is empty by
            // the time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
