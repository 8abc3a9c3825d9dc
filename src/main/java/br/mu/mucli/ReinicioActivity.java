package br.mu.mucli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Reabre o programa: mata o processo indicado pelo extra "pid", espera ele sumir (até uns 3 s), abre a
 * MucliActivity numa tarefa nova e encerra o próprio processo.
 */
public class ReinicioActivity extends Activity {

    static final String PID = "pid";

    @Override
    protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        int antigo = getIntent().getIntExtra(PID, -1);
        // Nothing is killed when the extra is missing (-1) or names this process.
        if (antigo > 0 && antigo != android.os.Process.myPid()) {
            // Mata o processo antigo, nunca o próprio.
            android.os.Process.killProcess(antigo);
        }

        // The wait runs off the UI thread, and the restart is posted back to it.
        new Thread(() -> {
            // Espera o processo antigo sumir de /proc.
            for (int i = 0; i < 60 && antigo > 0 && new File("/proc/" + antigo).exists(); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            runOnUiThread(() -> {
                Intent volta = new Intent(this, MucliActivity.class);
                volta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(volta);
                finish();
                overridePendingTransition(0, 0);

                // Encerra este processo pouco depois de abrir a atividade.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> android.os.Process.killProcess(android.os.Process.myPid()), 800);
            });
        }).start();
    }
}
