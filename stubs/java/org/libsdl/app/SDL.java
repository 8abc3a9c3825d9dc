package org.libsdl.app;

import android.content.Context;

/**
 * Stand-in for SDL2's Android Java class SDL: only the library loading that mucli calls.
 */
public class SDL {
    public static void loadLibrary(String nome, Context contexto) {
        System.loadLibrary(nome);
    }
}
