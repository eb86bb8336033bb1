// Stand-in for NeoForge's mod loader: it finds the mod files on the class path (those holding
// META-INF/neoforge.mods.toml), the annotated classes in them, and constructs each @Mod class.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private ModLoader() {
    }

    public static void loadMods() throws ReflectiveOperationException {
        for (Class<?> type : annotatedClasses(Mod.class)) {
            String modId = type.getAnnotation(Mod.class).value();
            // Only a public constructor taking exactly a bus and a container is used here; the
            // game also accepts other parameter sets, such as none, or the dist, in any order.
            type.getConstructor(IEventBus.class, ModContainer.class).newInstance(new IEventBus(), new ModContainer(modId));
            System.out.println("[Server] Loaded mod " + modId);
        }
    }

    /** The classes of the mod files that carry {@code annotation}. */
    public static List<Class<?>> annotatedClasses(Class<? extends Annotation> annotation) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> result = new ArrayList<>();
        try {
            for (URL modsToml : Collections.list(loader.getResources(MODS_TOML))) {
                for (String name : classNames(modsToml)) {
                    Class<?> type = Class.forName(name, false, loader);
                    if (type.isAnnotationPresent(annotation)) {
                        result.add(type);
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException error) {
            throw new IllegalStateException("Could not scan the mod files", error);
        }
        return result;
    }

    private static List<String> classNames(URL modsToml) throws IOException, URISyntaxException {
        List<String> files = new ArrayList<>();
        if (modsToml.openConnection() instanceof JarURLConnection connection) {
            try (JarFile jar = new JarFile(Path.of(connection.getJarFileURL().toURI()).toFile())) {
                jar.stream().forEach(entry -> files.add(entry.getName()));
            }
        } else {
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            try (Stream<Path> paths = Files.walk(root)) {
                paths.forEach(path -> files.add(root.relativize(path).toString().replace('\\', '/')));
            }
        }
        List<String> names = new ArrayList<>();
        for (String file : files) {
            if (file.endsWith(".class") && !file.contains("-")) {
                names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
            }
        }
        return names;
    }
}
