/*
 * premain reads each fabric.mod.json's mixins array and steps Mixin through INIT to DEFAULT. Only
 * then does it build the transformer from the factory that AgentMixinService captured, and classes
 * loaded before addTransformer stay untransformed. The transformer skips the bootstrap loader and
 * names outside net/minecraft/ and com/example/.
 */
package loader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the mod loader: a java agent that boots Mixin once, adds the mixin configs named by
 * every fabric.mod.json on the class path, and transforms the game's and the mods' classes as they
 * load. A failed transformation stops the JVM with its cause, since the JVM ignores a transformer
 * that throws.
 */
public final class MixinAgent {
    private static final String[] TRANSFORMED = {"net/minecraft/", "com/example/"};

    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        Enumeration<URL> mods = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (InputStream stream = mods.nextElement().openStream()) {
                JsonObject mod = new JsonParser().parse(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
                System.err.println("[loader] Loading mod " + mod.get("id").getAsString());
            }
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Mixin keeps the phase change to its launch services; the stand-in calls it as they do.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = AgentMixinService.transformerFactory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || className == null || !isTransformed(className)) {
                    return null;
                }
                try {
                    String name = className.replace('/', '.');
                    byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                    if (transformed != bytes) {
                        System.err.println("[loader] Applied mixins to " + name);
                    }
                    return transformed;
                } catch (Throwable failure) {
                    System.err.println("[loader] Failed to transform " + className + ", stopping");
                    failure.printStackTrace();
                    System.err.flush();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    private static boolean isTransformed(String className) {
        for (String prefix : TRANSFORMED) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
