// Stand-in for ModLauncher's TransformingClassLoader (written for this project): the game, Forge and the mod are loaded
// child-first and the mod's mixins (named by MixinConfigs in the jar manifests) are woven into their targets.
// Used as the system class loader: -Djava.system.class.loader=cpw.mods.modlauncher.TransformingClassLoader
package cpw.mods.modlauncher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class TransformingClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "net.minecraftforge.", "com.mojang.", "org.spongepowered.", "dev.sollevan."};
    private static final String CALLBACK = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    /** Injections by target class (internal name). */
    private final Map<String, List<Injection>> injections = new HashMap<>();
    /** Mixin handlers woven so far, as "target -> handler"; read by the start to show what was applied. */
    public static final List<String> APPLIED = Collections.synchronizedList(new ArrayList<>());

    static {
        registerAsParallelCapable();
    }

    private record Injection(ClassNode mixin, MethodNode handler, String method, String desc) {}

    public TransformingClassLoader(ClassLoader parent) {
        super(parent);
        try {
            for (URL url : Collections.list(parent.getResources("META-INF/MANIFEST.MF"))) {
                try (InputStream in = url.openStream()) {
                    String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (configs != null) for (String config : configs.split(",")) readConfig(config.trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read mixin configs", e);
        }
    }

    private void readConfig(String name) throws IOException {
        JsonObject config = json(name);
        if (config == null) throw new IOException("Missing mixin config " + name);
        JsonObject refmap = config.has("refmap") ? json(config.get("refmap").getAsString()) : null;
        String pkg = config.get("package").getAsString();
        for (JsonElement entry : config.getAsJsonArray("mixins")) {
            String mixinName = (pkg + "." + entry.getAsString()).replace('.', '/');
            ClassNode mixin = node(mixinName);
            AnnotationNode info = annotation(mixin.invisibleAnnotations, mixin.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
            boolean pseudo = annotation(mixin.invisibleAnnotations, mixin.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Pseudo;") != null;
            List<String> targets = new ArrayList<>();
            Object value = value(info, "value");
            if (value != null) for (Object type : (List<?>) value) targets.add(((Type) type).getInternalName());
            Object named = value(info, "targets");
            if (named != null) for (Object target : (List<?>) named) targets.add(((String) target).replace('.', '/'));
            JsonObject mappings = refmap == null ? null : refmap.getAsJsonObject("mappings").getAsJsonObject(mixinName);
            for (String target : targets) {
                if (getParent().getResource(target + ".class") == null) {
                    if (pseudo) continue;
                    throw new IOException("Mixin target " + target + " of " + mixinName + " is missing");
                }
                // Only methods annotated @Inject are registered from a mixin; its fields, @Shadow
                // and @Overwrite members and other injector kinds, which Mixin itself applies, are
                // left out in this stub.
                for (MethodNode handler : mixin.methods) {
                    AnnotationNode inject = annotation(handler.invisibleAnnotations, handler.visibleAnnotations,
                            "Lorg/spongepowered/asm/mixin/injection/Inject;");
                    if (inject == null) continue;
                    // The @At of each @Inject is never read, so every handler is called at the
                    // head of its target method, whereas Mixin injects at the point that @At
                    // names.
                    for (Object method : (List<?>) value(inject, "method")) {
                        String reference = mappings != null && mappings.has((String) method)
                                ? mappings.get((String) method).getAsString() : (String) method;
                        String member = reference.contains(";") ? reference.substring(reference.indexOf(';') + 1) : reference;
                        int paren = member.indexOf('(');
                        injections.computeIfAbsent(target, key -> new ArrayList<>()).add(new Injection(mixin, handler,
                                paren < 0 ? member : member.substring(0, paren), paren < 0 ? null : member.substring(paren)));
                    }
                }
            }
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && owned(name)) {
                byte[] bytes = bytes(name.replace('.', '/'));
                if (bytes != null) {
                    List<Injection> woven = injections.get(name.replace('.', '/'));
                    if (woven != null) bytes = weave(bytes, woven);
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (loaded == null) return super.loadClass(name, resolve);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private static boolean owned(String name) {
        for (String prefix : OWN) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** Copies each handler into the target and calls it at the head of the method it names, returning when cancelled. */
    private byte[] weave(byte[] bytes, List<Injection> woven) {
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        for (Injection injection : woven) {
            for (MethodNode method : new ArrayList<>(target.methods)) {
                if (!method.name.equals(injection.method) || injection.desc != null && !method.desc.equals(injection.desc)) continue;
                MethodNode handler = injection.handler;
                MethodNode copy = new MethodNode(handler.access, "handler$" + handler.name, handler.desc, null, null);
                handler.accept(copy);
                copy.localVariables = null;
                copy.invisibleAnnotations = null;
                copy.visibleAnnotations = null;
                target.methods.add(copy);
                boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
                boolean handlerStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
                InsnList head = new InsnList();
                int slot = method.maxLocals;
                head.add(new TypeInsnNode(Opcodes.NEW, CALLBACK));
                head.add(new InsnNode(Opcodes.DUP));
                head.add(new LdcInsnNode(method.name));
                // The CallbackInfo is always made cancellable in this stub, whereas Mixin passes
                // the cancellable attribute of @Inject, which is false by default.
                head.add(new InsnNode(Opcodes.ICONST_1));
                head.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CALLBACK, "<init>", "(Ljava/lang/String;Z)V", false));
                head.add(new VarInsnNode(Opcodes.ASTORE, slot));
                if (!handlerStatic) head.add(new VarInsnNode(Opcodes.ALOAD, 0));
                int local = isStatic ? 0 : 1;
                for (Type argument : Type.getArgumentTypes(method.desc)) {
                    head.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
                    local += argument.getSize();
                }
                head.add(new VarInsnNode(Opcodes.ALOAD, slot));
                head.add(new MethodInsnNode(handlerStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                        target.name, copy.name, copy.desc, false));
                head.add(new VarInsnNode(Opcodes.ALOAD, slot));
                head.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CALLBACK, "isCancelled", "()Z", false));
                LabelNode proceed = new LabelNode();
                head.add(new JumpInsnNode(Opcodes.IFEQ, proceed));
                head.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
                head.add(proceed);
                method.instructions.insert(head);
                method.maxLocals = slot + 1;
                String applied = target.name.replace('/', '.') + "." + method.name + " <- " + injection.mixin.name.replace('/', '.') + "." + handler.name;
                APPLIED.add(applied);
                System.out.println("[mixin] applied " + applied);
            }
        }
        // ASM's default getCommonSuperClass loads both classes through Class.forName; here
        // superclass names are read from class bytes through the parent, falling back to the
        // parent's loaded classes, so the compared classes are not loaded by this loader during
        // weaving. Interfaces are not looked at, and java/lang/Object is returned when the two
        // superclass chains share no type.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
            @Override
            protected String getCommonSuperClass(String first, String second) {
                List<String> chain = new ArrayList<>();
                for (String type = first; type != null; type = superName(type)) chain.add(type);
                for (String type = second; type != null; type = superName(type)) if (chain.contains(type)) return type;
                return "java/lang/Object";
            }
        };
        target.accept(writer);
        return writer.toByteArray();
    }

    private String superName(String type) {
        byte[] bytes = bytes(type);
        if (bytes == null) {
            try {
                Class<?> parent = Class.forName(type.replace('/', '.'), false, getParent()).getSuperclass();
                return parent == null ? null : parent.getName().replace('.', '/');
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return new ClassReader(bytes).getSuperName();
    }

    private byte[] bytes(String internalName) {
        try (InputStream in = getParent().getResourceAsStream(internalName + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private ClassNode node(String internalName) throws IOException {
        byte[] bytes = bytes(internalName);
        if (bytes == null) throw new IOException("Missing mixin class " + internalName);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    private JsonObject json(String resource) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(resource)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String desc) {
        for (List<AnnotationNode> list : List.of(invisible == null ? List.<AnnotationNode>of() : invisible,
                visible == null ? List.<AnnotationNode>of() : visible))
            for (AnnotationNode node : list) if (node.desc.equals(desc)) return node;
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        if (annotation == null || annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        return null;
    }
}
