// Build step: puts the classes of the AARs that Maven copied on the class path. Maven can't read
// an AAR, so each one's classes.jar (and libs/*.jar) is unpacked into target/classes, or, for an
// AAR that only the tests use, into target/test-classes.
// Usage: java AarClasses.java MAIN_AARS CLASSES TEST_AARS TEST_CLASSES
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AarClasses {
    public static void main(String[] args) throws IOException {
        File mainAars = new File(args[0]);
        unpackAll(mainAars, Path.of(args[1]), null);
        // A test AAR whose file name also appears in the main directory is skipped, so its classes
        // go only to CLASSES.
        unpackAll(new File(args[2]), Path.of(args[3]), mainAars);
    }

    static void unpackAll(File dir, Path out, File skipIn) throws IOException {
        File[] aars = dir.listFiles((d, name) -> name.endsWith(".aar"));
        // A missing directory, or one that can't be listed, gives null: nothing is unpacked and no
        // error is raised.
        if (aars == null) return;
        for (File aar : aars) {
            if (skipIn != null && new File(skipIn, aar.getName()).exists()) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // Only the AAR's top-level classes.jar and the jars under libs/ are read; all
                    // other entries are ignored.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unpackJar(in, out);
                        }
                    }
                }
            }
        }
    }

    static void unpackJar(InputStream jar, Path out) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String name = entry.getName();
            // Kotlin's module files stay: the compiler finds top-level functions through them.
            if (entry.isDirectory() || name.startsWith("META-INF/") && !name.endsWith(".kotlin_module")) continue;
            Path target = out.resolve(name).normalize();
            // An entry such as ../x.class normalizes to a path outside out and is skipped without
            // error.
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            // This copies only the current entry. A same-named class from a later jar replaces an
            // earlier one, in listFiles order, which is unspecified.
            Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
