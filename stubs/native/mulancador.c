/* Stand-in for libmulancador, the native code launcher: Lancador's two native methods. escolher takes
   files/codigo's libmain.so and libmutsnet.so when they can be read, else the APK's code. */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <unistd.h>

#if defined(__aarch64__)
#define PLATAFORMA "android-arm64-v8a"
#else
#define PLATAFORMA "android-x86_64"
#endif

JNIEXPORT jstring JNICALL Java_br_mu_mucli_Lancador_plataforma(JNIEnv *env, jclass classe) {
    return (*env)->NewStringUTF(env, PLATAFORMA);
}

/* dir + "/" + nome when that file can be read, else "". */
static void legivel(char *saida, size_t tamanho, const char *dir, const char *nome) {
    snprintf(saida, tamanho, "%s/%s", dir, nome);
    if (access(saida, R_OK) != 0)
        saida[0] = '\0';
}

/* The hash after "libmain.so=" in "libmain.so=<sha>;libmutsnet.so=<sha>", or "". */
static void shaMain(char *saida, size_t tamanho, const char *libs) {
    const char *p = strstr(libs, "libmain.so=");
    size_t n = p ? strcspn(p + 11, ";") : 0;
    if (n >= tamanho)
        n = tamanho - 1;
    memcpy(saida, p ? p + 11 : "", n);
    saida[n] = '\0';
}

JNIEXPORT jobjectArray JNICALL Java_br_mu_mucli_Lancador_escolher(JNIEnv *env, jclass classe,
        jstring codigoDir, jint versao, jstring libs) {
    const char *dir = (*env)->GetStringUTFChars(env, codigoDir, NULL);
    const char *texto = (*env)->GetStringUTFChars(env, libs, NULL);
    char main[4096], rede[4096], sha[256] = "";
    legivel(main, sizeof main, dir, "libmain.so");
    legivel(rede, sizeof rede, dir, "libmutsnet.so");
    if (main[0] == '\0')
        shaMain(sha, sizeof sha, texto);
    const char *res[8] = { main, rede, sha, main[0] ? "baixado" : "apk", "", PLATAFORMA, texto, "" };
    jobjectArray arr = (*env)->NewObjectArray(env, 8, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < 8; i++)
        (*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, res[i]));
    (*env)->ReleaseStringUTFChars(env, codigoDir, dir);
    (*env)->ReleaseStringUTFChars(env, libs, texto);
    return arr;
}
