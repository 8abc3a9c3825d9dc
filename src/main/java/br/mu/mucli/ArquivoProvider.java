package br.mu.mucli;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serve o APK novo ao instalador, só para leitura. Aceita só arquivos da pasta do aplicativo cujo nome é
 * um SHA-256 em hexadecimal seguido de ".apk".
 */
public class ArquivoProvider extends ContentProvider {

    static final String AUTORIDADE = "br.mu.mucli.arquivos";

    static Uri uri(Context contexto, File arquivo) {
        File pasta = Lancador.pastaAplicativo(contexto);
        // File.equals compares path strings, so a file given through another spelling of the same
        // folder, such as a relative path, gets null rather than a URI.
        if (!pasta.equals(arquivo.getParentFile()) || !valido(arquivo.getName()) || !arquivo.isFile())
            return null;
        return new Uri.Builder().scheme("content").authority(AUTORIDADE)
                .appendPath("aplicativo").appendPath(arquivo.getName()).build();
    }

    private static boolean valido(String nome) {
        // The pattern must match the whole name, so uppercase hex, a slash or ".." never pass, and
        // a resolved file cannot leave the folder.
        return nome != null && nome.matches("[0-9a-f]{64}\\.apk");
    }

    private File arquivo(Uri uri) throws FileNotFoundException {
        List<String> partes = uri.getPathSegments();
        // It accepts exactly two segments, "aplicativo" and a valid name, so a deeper path such as
        // /aplicativo/x/y.apk is rejected.
        if (partes.size() != 2 || !"aplicativo".equals(partes.get(0)) || !valido(partes.get(1)))
            throw new FileNotFoundException(uri.toString());
        File arquivo = new File(Lancador.pastaAplicativo(getContext()), partes.get(1));
        if (!arquivo.isFile())
            throw new FileNotFoundException(uri.toString());
        return arquivo;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw" and "w", is refused.
        if (!"r".equals(modo))
            throw new FileNotFoundException("só leitura");
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] colunas, String selecao, String[] args,
                        String ordem) {
        try {
            MatrixCursor cursor = new MatrixCursor(new String[]{ "_display_name", "_size" });
            // The display name is fixed whatever the stored hash name is; the size is read at
            // query time.
            cursor.addRow(new Object[]{ "mu-atualizacao.apk", arquivo(uri).length() });
            return cursor;
        } catch (FileNotFoundException e) {
            // An unknown URI yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues valores) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selecao, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues valores, String selecao, String[] args) { throw new UnsupportedOperationException(); }
}
