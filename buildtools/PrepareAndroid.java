// Build step run by Maven (exec-maven-plugin) before compiling: puts the classes of every AAR on the class path
// (target/classes), makes R for the app and the libraries with Debian's aapt, and writes the resource apk and the
// test_config.properties that Robolectric reads. Usage: java buildtools/PrepareAndroid.java <project dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Given to aapt as -I, so the app's and the libraries' resources can refer to the platform's
     * android: attributes and styles.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * The steps run in a fixed order: AARs are unpacked and fixed before aapt reads their res
     * folders, and restoreLStar runs only after aapt has written the R files.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path genR = target.resolve("generated-sources/r");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // target/aars must exist: listFiles gives null when it is missing, and the sort below then
        // fails.
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // listFiles gives no set order, so sorting by name keeps resDirs, and with it the order of
        // aapt's -S flags, the same on every run.
        Arrays.sort(aars);
        for (File aar : aars) {
            // For example, foo-1.0.aar unpacks to target/aar/foo-1.0.
            Path dir = target.resolve("aar").resolve(aar.getName().replaceAll("\\.aar$", ""));
            // An existing folder counts as already unpacked and fixed, so fixResources runs only
            // once per AAR; deleting target/aar forces a fresh unpack.
            if (!Files.isDirectory(dir)) {
                unzip(aar.toPath(), dir);
                fixResources(dir.resolve("res"));
            }
            // Jars are unpacked into target/classes on every run, replacing the files of earlier
            // runs.
            for (Path jar : jarsOf(dir)) unzip(jar, classes);
            Path res = dir.resolve("res");
            // Only a res folder with at least one entry goes to aapt; list gives null on an I/O
            // error, which requireNonNull turns into an exception.
            if (Files.isDirectory(res) && Objects.requireNonNull(res.toFile().list()).length > 0) {
                resDirs.add(res.toString());
                // Takes the first package="…" in the manifest text; a manifest without one adds no
                // R package, though its resources are still compiled.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // Cleared first, so R files of a library no longer present do not linger.
        deleteTree(genR);
        Files.createDirectories(genR);
        // -m makes package folders under -J and -f overwrites. --auto-add-overlay lets the later
        // -S folders add resources the app's own res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", genR.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        for (String r : resDirs) cmd.addAll(List.of("-S", r));
        // The TreeSet gives sorted, duplicate-free names, for example "a.b:c.d"; aapt writes an R
        // class under each of them.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build before
        // the properties file is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Every generated R.java, the app's and each library's, gets the index that fixResources
        // took away.
        try (var files = Files.walk(genR)) {
            for (Path f : files.filter(f -> f.toString().endsWith("R.java")).toList()) restoreLStar(f);
        }
        // Placed under target/classes, so the file is on the class path at
        // com/android/tools/test_config.properties.
        Path config = Files.createDirectories(classes.resolve("com/android/tools")).resolve("test_config.properties");
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.lanmelia.client\n");
    }

    /**
     * Returns classes.jar when present, plus each .jar directly inside libs; a folder with neither
     * gives an empty list.
     */
    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (var s = Files.list(dir.resolve("libs"))) { s.filter(j -> j.toString().endsWith(".jar")).forEach(jars::add); }
        }
        return jars;
    }

    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each jar may carry its own module-info.class; skipping them keeps the merged
                // folder free of one.
                if (e.isDirectory() || e.getName().equals("module-info.class")) continue;
                // normalize followed by startsWith drops any entry, such as one named ../x, that
                // would land outside into.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry's bytes from the zip stream; a later
                // entry with the same path replaces the earlier one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt 1 reads neither {@code <id name=…/>} nor the API 31 attribute android:lStar. */
    static void fixResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (var files = Files.walk(res)) {
            for (Path f : files.filter(f -> f.toString().endsWith(".xml")).toList()) {
                String s = Files.readString(f);
                // For example, <id name="x"/> becomes <item type="id" name="x"/>; the lStar attr
                // declaration and every android:lStar="…" attribute are removed together with
                // their leading whitespace.
                String t = s.replace("<id name=", "<item type=\"id\" name=")
                        .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                        .replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
                // Only changed files are rewritten.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }

    /** Library code reads R.styleable.ColorStateListItem_android_lStar: give it the index of the app's lStar attr. */
    static void restoreLStar(Path r) throws IOException {
        String s = Files.readString(r);
        // Finds the index aapt gave ColorStateListItem_lStar, for example 2, and inserts
        // ColorStateListItem_android_lStar=2 right after that line.
        Matcher m = Pattern.compile("public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(s);
        // With no lStar index, or with the field already there, the file is left as is, so a
        // second run adds no duplicate.
        if (!m.find() || s.contains("ColorStateListItem_android_lStar")) return;
        Files.writeString(r, s.substring(0, m.end()) + "\n        public static final int ColorStateListItem_android_lStar="
                + m.group(1) + ";" + s.substring(m.end()));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before the folder that holds them, as Files.delete needs empty folders.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
