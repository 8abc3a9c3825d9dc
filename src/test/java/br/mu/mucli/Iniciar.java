/*
 * Launches MucliActivity under Robolectric as the launcher would, passing the args system property
 * as the args extra when it is set. It prints which main shared object and which argument list the
 * activity chose, and asserts nothing.
 */
package br.mu.mucli;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android's part of launching mucli, under Robolectric. Run it with
 * mvn -B test -Dtest=Iniciar -Dargs="...".
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() {
        // Sends Android log output to standard output so it shows in the Maven run.
        ShadowLog.stream = System.out;
        // Points the native library directory at target/native so the activity loads the libraries
        // built there.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("target/native").getAbsolutePath();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MucliActivity.class);
        String args = System.getProperty("args");
        if (args != null)
            intent.putExtra("args", args);
        MucliActivity atividade = Robolectric.buildActivity(MucliActivity.class, intent).setup().get();
        System.out.println("getMainSharedObject: " + atividade.getMainSharedObject());
        System.out.println("getArguments: " + String.join(" | ", atividade.getArguments()));
    }
}
