/*
 * At startup escolher loads the native mulancador library, hashes the APK's own libs, and asks
 * native code which libmain and network lib to run. It then makes those files read-only and
 * publishes MUCLI_* environment variables for the native code. The lib hashes are cached in
 * codigo-apk.txt under a key made of the APK's last update time, VERSAO and the APK path. A new
 * key wipes the downloaded code and app folders before hashing again. Any failure falls back to a
 * fresh Escolha, which means the APK's own libmain.
 */
package br.mu.mucli;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * O lançador. Escolhe, pela lib nativa mulancador, o código a rodar e deixa pronto o ambiente dele.
 */
public final class Lancador {

    private static final String TAG = "mucli-lancador";

    /** A versão do lançador passada ao código nativo. */
    public static final int VERSAO = 2;

    /**
     * The default field values are the fallback: empty paths and fonte "apk" mean the code
     * packaged in the APK.
     */
    public static final class Escolha {
        /** a libmain a carregar; vazio quando não tem nenhuma */
        public String main = "";
        /** a lib de rede; vazio quando não tem nenhuma */
        public String rede = "";
        public String shaMain = "";
        public String fonte = "apk";
        public String versao = "";
        public String plataforma = "";
        public String libs = "";
    }

    private Lancador() {
    }

    public static File pastaCodigo(Context c) {
        return new File(c.getFilesDir(), "codigo");
    }

    public static File pastaAplicativo(Context c) {
        return new File(c.getFilesDir(), "aplicativo");
    }

    /** Escolhe o código; se algo falhar, devolve a escolha padrão (o código do APK). */
    public static Escolha escolher(Context c) {
        // On failure e is replaced at the catch, so fields copied from a partial native result are
        // never returned.
        Escolha e = new Escolha();
        File codigo = pastaCodigo(c);
        try {
            System.loadLibrary("mulancador");
            codigo.mkdirs();
            // This must run before the native escolher, since a new APK wipes the codigo folder
            // that escolher scans.
            String libs = libsDoApk(c, codigo);
            // The result must have at least 8 entries; index 7 is a newline-separated list that is
            // only logged.
            String[] res = escolher(codigo.getAbsolutePath(), VERSAO, libs);
            e.main = res[0];
            e.rede = res[1];
            e.shaMain = res[2];
            e.fonte = res[3];
            e.versao = res[4];
            e.plataforma = res[5];
            e.libs = res[6];
            if (!res[7].isEmpty())
                Log.i(TAG, "fora: " + res[7].replace('\n', ';'));

            // Os arquivos escolhidos ficam só para leitura.
            for (String arq : new String[] { e.main, e.rede })
                if (!arq.isEmpty()) {
                    File f = new File(arq);
                    // This clears write permission for every user, not only the owner, before
                    // setReadOnly.
                    f.setWritable(false, false);
                    f.setReadOnly();
                }

            // O ambiente que o código nativo lê.
            Os.setenv("MUCLI_CODIGO_DIR", codigo.getAbsolutePath(), true);
            Os.setenv("MUCLI_APLICATIVO_DIR", pastaAplicativo(c).getAbsolutePath(), true);
            Os.setenv("MUCLI_LANCADOR", Integer.toString(VERSAO), true);
            Os.setenv("MUCLI_CODIGO_RODANDO", e.shaMain, true);
            Os.setenv("MUCLI_CODIGO_APK", libs, true);
            // With an empty versao this is just fonte, for example "apk"; otherwise fonte, a
            // space, then versao.
            Os.setenv("MUCLI_CODIGO_FONTE", e.fonte + (e.versao.isEmpty() ? "" : " " + e.versao),
                    true);
            if (!e.rede.isEmpty())
                Os.setenv("MUCLI_REDE_DLL", e.rede, true);

            Log.i(TAG, "lançador " + VERSAO + ": código " + e.fonte + " " + e.versao + " "
                   + (e.main.isEmpty() ? "(libmain do APK)" : e.main));
        } catch (Throwable t) {
            // Qualquer falha volta ao código do APK.
            Log.e(TAG, "o lançador falhou; o código do APK", t);
            // The fallback holds no path, so MucliActivity loads the APK's libmain.
            e = new Escolha();
        }
        return e;
    }

    /**
     * Devolve os SHA-256 das libs do APK ("nome=sha;..."). Na primeira vez com um APK novo, apaga o código e o
     * aplicativo baixados e guarda o resultado em codigo-apk.txt.
     */
    private static String libsDoApk(Context c, File codigo) throws Exception {
        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        String versao = pi.lastUpdateTime + " " + VERSAO + " " + c.getApplicationInfo().sourceDir;
        File cache = new File(c.getFilesDir(), "codigo-apk.txt");
        if (cache.isFile()) {
            // The limit of 2 keeps every line after the first key line as the libs text, and trim
            // drops the trailing newline.
            String[] guardado = lerTexto(cache).split("\n", 2);
            if (guardado.length == 2 && guardado[0].equals(versao))
                return guardado[1].trim();
        }

        // The wipe happens only when the key changed or the cache is missing or malformed.
        apagar(codigo);
        codigo.mkdirs();
        apagar(pastaAplicativo(c));

        // A prefix "android-" is removed, so "android-x86_64" becomes "x86_64", to match the
        // lib/<abi>/ folder inside the APK.
        String plataforma = plataformaAbi();
        StringBuilder libs = new StringBuilder();
        try (ZipFile apk = new ZipFile(c.getApplicationInfo().sourceDir)) {
            for (String lib : new String[] { "libmain.so", "libmutsnet.so" }) {
                ZipEntry entrada = apk.getEntry("lib/" + plataforma + "/" + lib);
                // A lib absent for this ABI is skipped, so the result can be an empty string.
                if (entrada == null)
                    continue;
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] b = new byte[65536];
                try (InputStream in = apk.getInputStream(entrada)) {
                    for (int n; (n = in.read(b)) > 0; )
                        md.update(b, 0, n);
                }
                if (libs.length() > 0)
                    libs.append(';');
                // The result has the form "libmain.so=<hex>;libmutsnet.so=<hex>", with ';' only
                // between entries.
                libs.append(lib).append('=').append(hex(md.digest()));
            }
        }

        // The cache is written only after every hash succeeds; if writing throws, escolher falls
        // back and the next start hashes again.
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write((versao + "\n" + libs + "\n").getBytes(StandardCharsets.UTF_8));
        }
        Log.i(TAG, "APK novo: o código baixado foi apagado; libs do APK " + libs);
        return libs.toString();
    }

    private static String plataformaAbi() {
        String abi = plataforma();
        return abi.startsWith("android-") ? abi.substring("android-".length()) : abi;
    }

    static String lerTexto(File arquivo) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(arquivo)) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; )
                out.write(b, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * listFiles returns null for a plain or missing file, so recursion stops there; a failed
     * delete is ignored.
     */
    static void apagar(File pasta) {
        File[] filhos = pasta.listFiles();
        if (filhos != null)
            for (File f : filhos)
                apagar(f);
        pasta.delete();
    }

    static String hex(byte[] resumo) {
        StringBuilder sb = new StringBuilder();
        for (byte b : resumo)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static native String[] escolher(String codigoDir, int lancadorVersao, String libs);

    private static native String plataforma();
}
