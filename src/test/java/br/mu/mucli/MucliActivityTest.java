/*
 * Tests MucliActivity under Robolectric with the native libraries in target/native: argument
 * splitting and the keep-screen-on flag, using a downloaded libmain only when it loads, safe
 * margins and keyboard height taken from window insets, restarting through ReinicioActivity, and
 * installing downloaded APKs through ArquivoProvider. Static state that outlives an activity,
 * principal and SDLActivity.mSingleton, is cleared by reflection before each test so every start
 * behaves like a new process.
 */
package br.mu.mucli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MucliActivityTest {

    /**
     * MIME type that both the install intent and the provider must report.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * Sixty-four hex characters plus .apk: the name shape instalar accepts, unlike mu.apk in the
     * rejection test.
     */
    private static final String NOME = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef.apk";

    private Application app;

    @Before
    public void antes() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // The process keeps its loaded libmain and its activity between tests; a new start has none.
        estatico(MucliActivity.class, "principal", "");
        estatico(SDLActivity.class, "mSingleton", null);
    }

    /**
     * Writes a static field regardless of its access modifier; used to reset state kept across
     * activity starts.
     */
    private static void estatico(Class<?> classe, String nome, Object valor) throws Exception {
        Field campo = classe.getDeclaredField(nome);
        campo.setAccessible(true);
        campo.set(null, valor);
    }

    /**
     * Runs the activity through its full setup lifecycle; with null args the extra is absent,
     * which must give an empty argument array.
     */
    private MucliActivity iniciar(String args) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, MucliActivity.class);
        if (args != null)
            intent.putExtra("args", args);
        return Robolectric.buildActivity(MucliActivity.class, intent).setup().get();
    }

    private String libmainDoApk() {
        // Path expected when the activity uses libmain from the APK's library directory.
        return app.getApplicationInfo().nativeLibraryDir + "/libmain.so";
    }

    @Test
    public void iniciaComOsArgumentosETelaAcesa() {
        // Leading, trailing and doubled spaces must yield no empty arguments: " -a  b " becomes
        // exactly "-a" and "b".
        MucliActivity atividade = iniciar(" -a  b ");
        assertArrayEquals(new String[]{ "-a", "b" }, atividade.getArguments());
        assertEquals(libmainDoApk(), atividade.getMainSharedObject());
        assertTrue((atividade.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertArrayEquals(new String[0], iniciar(null).getArguments());
    }

    @Test
    public void carregaALibmainBaixadaSoQuandoEssaCarrega() throws Exception {
        Lancador.escolher(app);
        File baixada = new File(Lancador.pastaCodigo(app), "libmain.so");
        // Three bytes are not a loadable library, so the activity must keep the APK's libmain.
        Files.write(baixada.toPath(), new byte[]{ 1, 2, 3 });
        assertEquals(libmainDoApk(), iniciar(null).getMainSharedObject());

        // Clears principal again so the second start makes a fresh choice instead of reusing the
        // first.
        estatico(MucliActivity.class, "principal", "");
        baixada.delete();
        // A real copy of libmain in the code folder does load, so its absolute path becomes the
        // main shared object.
        Files.copy(new File(libmainDoApk()).toPath(), baixada.toPath());
        assertEquals(baixada.getAbsolutePath(), iniciar(null).getMainSharedObject());
    }

    @Test
    public void margensETecladoVemDaJanela() {
        // Before any window has reported insets, margins are four zeros and the keyboard height is
        // zero.
        assertArrayEquals(new int[4], MucliActivity.margensSeguras());
        assertEquals(0, MucliActivity.alturaTeclado());

        View decor = iniciar(null).getWindow().getDecorView();
        Rect tela = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        InsetsController controle = decor.getViewRootImpl().getInsetsController();
        // Copies the controller's state, adds a cutout with safe insets left 10, top 80, right 20,
        // bottom 30 and a visible IME frame 300 pixels tall at the bottom, then pushes the state
        // back.
        InsetsState estado = new InsetsState(controle.getState());
        estado.setDisplayFrame(tela);
        estado.setDisplayCutout(new DisplayCutout(Insets.of(10, 80, 20, 30), null,
                new Rect(100, 0, 200, 80), null, null));
        estado.getOrCreateSource(InsetsSource.ID_IME, android.view.WindowInsets.Type.ime())
                .setFrame(0, tela.bottom - 300, tela.right, tela.bottom).setVisible(true);
        controle.onStateChanged(estado);
        // Runs queued main-thread work so the inset change reaches the activity before the static
        // getters are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Margins come in left, top, right, bottom order, matching the cutout's insets.
        assertArrayEquals(new int[]{ 10, 80, 20, 30 }, MucliActivity.margensSeguras());
        assertEquals(300, MucliActivity.alturaTeclado());
    }

    @Test
    public void reiniciaPelaReinicioActivity() throws Exception {
        MucliActivity atividade = iniciar(null);
        // reiniciar must start ReinicioActivity in a new task, carrying the current process id in
        // the PID extra.
        assertTrue(MucliActivity.reiniciar());
        Intent ponte = shadowOf(atividade).getNextStartedActivity();
        assertEquals(ReinicioActivity.class.getName(), ponte.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), ponte.getIntExtra(ReinicioActivity.PID, -1));
        assertTrue((ponte.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A pid that /proc does not have: it is killed and not waited for.
        reinicia(Integer.MAX_VALUE);
        assertTrue(ShadowProcess.wasKilled(Integer.MAX_VALUE));
        ShadowProcess.clearKilledProcesses();
        // Without a PID extra, no kill is recorded for pid -1.
        reinicia(null);
        assertFalse(ShadowProcess.wasKilled(-1));
    }

    /**
     * Starts ReinicioActivity with an optional pid, then polls up to 500 times with 10 ms real
     * sleeps, about five seconds, running the main looper until it starts MucliActivity. It then
     * requires that relaunch to clear and start a task, ReinicioActivity to be finishing, and its
     * own process to be killed only after 800 ms of looper time, not right away.
     */
    private void reinicia(Integer pid) throws Exception {
        Intent intent = new Intent(app, ReinicioActivity.class);
        if (pid != null)
            intent.putExtra(ReinicioActivity.PID, pid);
        ReinicioActivity reinicio = Robolectric.buildActivity(ReinicioActivity.class, intent).setup().get();
        Intent volta = null;
        for (int i = 0; i < 500 && volta == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            volta = shadowOf(reinicio).getNextStartedActivity();
        }
        assertNotNull(volta);
        assertEquals(MucliActivity.class.getName(), volta.getComponent().getClassName());
        int tarefa = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(tarefa, volta.getFlags() & tarefa);
        assertTrue(reinicio.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void instalaPeloProvedor() throws Exception {
        MucliActivity atividade = iniciar(null);
        File pasta = Lancador.pastaAplicativo(app);
        pasta.mkdirs();
        File apk = new File(pasta, NOME);
        // The content is only the four-byte ZIP signature; the same bytes must come back through
        // the provider.
        Files.write(apk.toPath(), new byte[]{ 'P', 'K', 3, 4 });

        // instalar must open the installer with ACTION_VIEW, the APK type and read permission on a
        // content URI.
        assertTrue(MucliActivity.instalar(apk.getAbsolutePath()));
        Intent instalador = shadowOf(atividade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals(APK, instalador.getType());
        assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = instalador.getData();
        // The URI is the provider authority, the aplicativo segment and the file name.
        assertEquals("content://" + ArquivoProvider.AUTORIDADE + "/aplicativo/" + apk.getName(), uri.toString());

        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{ 'P', 'K', 3, 4 }, in.readAllBytes());
        }
        // Opening for writing must fail with FileNotFoundException; reaching the throw means write
        // access was granted.
        try {
            app.getContentResolver().openFileDescriptor(uri, "w");
            throw new AssertionError("escrita aceita");
        } catch (FileNotFoundException esperada) {
        }
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The provider reports a fixed display name instead of the hash-named file, together
            // with the real size of 4 bytes.
            assertEquals("mu-atualizacao.apk", c.getString(c.getColumnIndex("_display_name")));
            assertEquals(4, c.getLong(c.getColumnIndex("_size")));
        }
        assertEquals(APK, app.getContentResolver().getType(uri));
    }

    @Test
    public void naoInstalaOQueNaoEUmApkBaixado() throws Exception {
        iniciar(null);
        File pasta = Lancador.pastaAplicativo(app);
        pasta.mkdirs();
        // Three rejected cases follow: a file in the app folder whose name is not the hash form, a
        // hash-named file outside that folder, and a hash-named path in the folder that does not
        // exist.
        File semHash = new File(pasta, "mu.apk");
        File fora = new File(app.getFilesDir(), NOME);
        Files.write(semHash.toPath(), new byte[1]);
        Files.write(fora.toPath(), new byte[1]);
        assertFalse(MucliActivity.instalar(semHash.getAbsolutePath()));
        assertFalse(MucliActivity.instalar(fora.getAbsolutePath()));
        assertFalse(MucliActivity.instalar(new File(pasta, NOME).getAbsolutePath()));
    }
}
