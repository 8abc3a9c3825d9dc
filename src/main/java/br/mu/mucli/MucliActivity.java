package br.mu.mucli;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.File;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

public class MucliActivity extends SDLActivity {
    private static final String TAG = "mucli";

    /** O caminho da libmain carregada; vazio até loadLibraries escolher. */
    private static String principal = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mantém a tela acesa.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Quanto o recorte da tela toma de cada lado: esquerda, cima, direita, baixo. Sem API 28 ou sem
     * janela, tudo 0.
     */
    public static int[] margensSeguras() {
        int[] margens = new int[4];
        // DisplayCutout needs API 28. The order is left, top, right, bottom, and with no cutout
        // all four stay 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || mSingleton == null)
            return margens;
        WindowInsets insets = mSingleton.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout corte = insets != null ? insets.getDisplayCutout() : null;
        if (corte != null) {
            margens[0] = corte.getSafeInsetLeft();
            margens[1] = corte.getSafeInsetTop();
            margens[2] = corte.getSafeInsetRight();
            margens[3] = corte.getSafeInsetBottom();
        }
        return margens;
    }

    /** Quantos pixels o teclado toma de baixo da tela. 0 enquanto fechado ou sem poder medir. */
    public static int alturaTeclado() {
        // getInsets with Type.ime needs API 30. Below that, the keyboard height is reported as 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || mSingleton == null)
            return 0;
        WindowInsets insets = mSingleton.getWindow().getDecorView().getRootWindowInsets();
        if (insets == null)
            return 0;
        return insets.getInsets(WindowInsets.Type.ime()).bottom;
    }

    @Override
    protected String[] getLibraries() {
        return new String[]{ "SDL2", "main" };
    }

    // Carrega a libmain escolhida pelo lançador; se não houver ou não carregar, a do APK.
    @Override
    public void loadLibraries() {
        SDL.loadLibrary("SDL2", this);
        // principal is static, so it survives activity re-creation within the process. The choice
        // and the libmain load then happen only once, while SDL2 is still loaded on every call.
        if (!principal.isEmpty())
            return;
        Lancador.Escolha escolha = Lancador.escolher(this);
        if (!escolha.main.isEmpty())
            try {
                // When the load fails, principal stays empty and the APK's libmain is loaded
                // below.
                System.load(escolha.main);
                principal = escolha.main;
                return;
            } catch (Throwable t) {
                Log.e(TAG, "a libmain baixada não carregou; a do APK", t);
            }
        SDL.loadLibrary("main", this);
        // getMainSharedObject must name the file actually loaded, so the APK path is recorded too.
        principal = getApplicationInfo().nativeLibraryDir + "/libmain.so";
    }

    @Override
    protected String getMainSharedObject() {
        return principal.isEmpty() ? super.getMainSharedObject() : principal;
    }

    /**
     * Pede à ReinicioActivity que reabra o programa, passando o pid deste processo. false se não deu
     * para pedir.
     */
    public static boolean reiniciar() {
        // mSingleton is read once so the null check and its later use see the same activity.
        SDLActivity atividade = mSingleton;
        if (atividade == null)
            return false;
        try {
            Intent ponte = new Intent(atividade, ReinicioActivity.class);
            // The pid lets ReinicioActivity kill this very process. NEW_TASK is required because
            // the start comes from a static call.
            ponte.putExtra(ReinicioActivity.PID, android.os.Process.myPid());
            ponte.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            atividade.startActivity(ponte);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "não reiniciou", t);
            return false;
        }
    }

    /**
     * Abre o instalador do Android com o arquivo baixado, servido pelo ArquivoProvider. false se não abriu.
     */
    public static boolean instalar(String arquivo) {
        SDLActivity atividade = mSingleton;
        if (atividade == null)
            return false;
        try {
            Uri uri = ArquivoProvider.uri(atividade, new File(arquivo));
            if (uri == null)
                return false;
            Intent instalador = new Intent(Intent.ACTION_VIEW);
            instalador.setDataAndType(uri, "application/vnd.android.package-archive");
            // O instalador recebe o direito de ler o uri.
            instalador.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            atividade.startActivity(instalador);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "o instalador não abriu", t);
            return false;
        }
    }

    @Override
    protected String[] getArguments() {
        String args = getIntent() != null ? getIntent().getStringExtra("args") : null;
        if (args == null || args.trim().isEmpty())
            return new String[0];
        // Arguments split on any whitespace run, so " -a  b " gives ["-a", "b"]. Quoted spaces are
        // not kept.
        return args.trim().split("\\s+");
    }
}
