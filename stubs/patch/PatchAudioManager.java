/*
 * Build step, not app code: copies the android-all jar, adding the vendor's FM audio routing to
 * android.media.AudioManager, which the host's platform lacks. setFmRadioSpeakerOn(boolean) hands
 * on to setSpeakerphoneOn, setFmRadioHeadsetOn(boolean) to setWiredHeadsetOn, and
 * setFmRadioSpeakerHeadsetOff() turns both off. Usage: PatchAudioManager <android-all.jar> <copy>
 * (the copy is written once).
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class PatchAudioManager {
    private static final String AUDIO_MANAGER = "android/media/AudioManager";

    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        if (out.exists()) {
            return;
        }
        out.getParentFile().mkdirs();
        File tmp = new File(args[1] + ".tmp");
        try (JarFile in = new JarFile(args[0]);
                JarOutputStream jar = new JarOutputStream(new FileOutputStream(tmp))) {
            for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                jar.putNextEntry(new JarEntry(entry.getName()));
                try (InputStream data = in.getInputStream(entry)) {
                    if (entry.getName().equals(AUDIO_MANAGER + ".class")) {
                        jar.write(patch(data.readAllBytes()));
                    } else {
                        data.transferTo(jar);
                    }
                }
                jar.closeEntry();
            }
        }
        if (!tmp.renameTo(out)) {
            throw new IllegalStateException("cannot write " + out);
        }
    }

    private static byte[] patch(byte[] audioManager) {
        ClassReader reader = new ClassReader(audioManager);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                handOn("setFmRadioSpeakerOn", "setSpeakerphoneOn");
                handOn("setFmRadioHeadsetOn", "setWiredHeadsetOn");
                MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "setFmRadioSpeakerHeadsetOff", "()V", null, null);
                mv.visitCode();
                for (String target : new String[] {"setSpeakerphoneOn", "setWiredHeadsetOn"}) {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                    mv.visitInsn(Opcodes.ICONST_0);
                    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, AUDIO_MANAGER, target, "(Z)V", false);
                }
                mv.visitInsn(Opcodes.RETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                super.visitEnd();
            }

            private void handOn(String name, String target) {
                MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, name, "(Z)V", null, null);
                mv.visitCode();
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, AUDIO_MANAGER, target, "(Z)V", false);
                mv.visitInsn(Opcodes.RETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
