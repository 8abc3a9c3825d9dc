/*
 * Tests Lancador.escolher, which chooses between the APK's native code and downloaded code and
 * keeps the cache file codigo-apk.txt in the app's files directory. The cache holds a key line
 * (last update time, Lancador.VERSAO and APK path, separated by spaces) followed by a line of
 * SHA-256 hashes of the APK's libmain.so and libmutsnet.so. The tests check that content, that
 * downloaded files survive while the key matches and are deleted when it changes, that chosen
 * downloaded files carry no write bits, and that a failure falls back to the APK.
 */
package br.mu.mucli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LancadorTest {

    private Application app;
    private File cache;

    @Before
    public void antes() {
        app = RuntimeEnvironment.getApplication();
        cache = new File(app.getFilesDir(), "codigo-apk.txt");
    }

    private String sha(String lib) throws Exception {
        // The APK's library folder follows the host JVM's architecture: aarch64 maps to arm64-v8a,
        // and any other architecture to x86_64.
        String abi = System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64";
        try (ZipFile apk = new ZipFile(app.getApplicationInfo().sourceDir);
             InputStream in = apk.getInputStream(apk.getEntry("lib/" + abi + "/" + lib))) {
            // Hashes the whole library entry and hex-encodes it with Lancador.hex, the same form
            // the cache and Escolha.libs are expected to hold.
            return Lancador.hex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        }
    }

    @Test
    public void guardaOsShaDoApkSobUmaChave() throws Exception {
        Lancador.Escolha escolha = Lancador.escolher(app);
        // Entries are name=hash pairs joined by semicolons, libmain.so first.
        String libs = "libmain.so=" + sha("libmain.so") + ";libmutsnet.so=" + sha("libmutsnet.so");
        String chave = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime
                + " " + Lancador.VERSAO + " " + app.getApplicationInfo().sourceDir;
        assertEquals(chave + "\n" + libs + "\n", Lancador.lerTexto(cache));
        assertEquals(libs, escolha.libs);
        assertEquals("apk", escolha.fonte);
        // With nothing downloaded, the choice is the APK and main stays empty.
        assertEquals("", escolha.main);
    }

    @Test
    public void apagaOBaixadoSoQuandoAChaveMuda() throws Exception {
        Lancador.escolher(app);
        File codigo = new File(Lancador.pastaCodigo(app), "dado");
        File aplicativo = Lancador.pastaAplicativo(app);
        // A file in the code folder plus the app folder represent downloads that must survive a
        // second escolher while the key is unchanged.
        Files.write(codigo.toPath(), new byte[1]);
        aplicativo.mkdirs();
        Lancador.escolher(app);
        assertTrue(codigo.exists() && aplicativo.exists());

        String guardado = Lancador.lerTexto(cache);
        // Replaces only the key line with an obsolete one and keeps the hash line, so the key is
        // the only difference; escolher must then delete both and write back the current cache.
        Files.write(cache.toPath(), ("1 1 /velho.apk\n" + guardado.split("\n", 2)[1]).getBytes());
        Lancador.escolher(app);
        assertFalse(codigo.exists() || aplicativo.exists());
        assertEquals(guardado, Lancador.lerTexto(cache));
    }

    @Test
    public void oCodigoEscolhidoFicaSoParaLeitura() throws Exception {
        Lancador.escolher(app);
        File nativo = new File("target/native");
        // Copying the built libraries into the code folder makes the next escolher choose them, so
        // fonte becomes baixado.
        for (String lib : new String[]{ "libmain.so", "libmutsnet.so" })
            Files.copy(new File(nativo, lib).toPath(), new File(Lancador.pastaCodigo(app), lib).toPath());
        Lancador.Escolha escolha = Lancador.escolher(app);
        assertEquals("baixado", escolha.fonte);
        for (String arquivo : new String[]{ escolha.main, escolha.rede }) {
            Set<PosixFilePermission> bits = Files.getPosixFilePermissions(new File(arquivo).toPath());
            // Neither the chosen main nor the chosen network library may be writable by owner,
            // group or others.
            assertFalse(bits.contains(PosixFilePermission.OWNER_WRITE)
                    || bits.contains(PosixFilePermission.GROUP_WRITE)
                    || bits.contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void voltaAoApkQuandoFalha() throws Exception {
        // A cache that cannot be written makes the choice fail after the native launcher is loaded.
        cache.mkdirs();
        Lancador.Escolha escolha = Lancador.escolher(app);
        assertEquals("apk", escolha.fonte);
        assertEquals("", escolha.plataforma);
    }
}
