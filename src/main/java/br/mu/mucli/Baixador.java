package br.mu.mucli;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads pelo HttpURLConnection do Android, para o código nativo. Cada conexão aberta recebe um número
 * que identifica a conexão nas outras chamadas.
 */
public final class Baixador {

    private Baixador() {
    }

    private static final class Conexao {
        HttpURLConnection http;
        InputStream entrada;
        int status;
        long tamanho;
        String erro = "";
    }

    private static final ConcurrentHashMap<Integer, Conexao> abertas = new ConcurrentHashMap<>();
    private static final AtomicInteger proximo = new AtomicInteger(1);
    private static volatile String ultimoErro = "";

    /** Abre o pedido (com o começo em retomada, Range). Devolve o número da conexão, ou -1 se falhou. */
    public static int abrir(String url, long inicio) {
        Conexao c = new Conexao();
        try {
            c.http = (HttpURLConnection) new URL(url).openConnection();
            c.http.setConnectTimeout(15000);
            c.http.setReadTimeout(30000);
            c.http.setInstanceFollowRedirects(true);
            c.http.setUseCaches(false);
            // For example, inicio 1000 sends "bytes=1000-". A server may still answer 200 with the
            // whole body, so the caller must check status().
            if (inicio > 0) c.http.setRequestProperty("Range", "bytes=" + inicio + "-");
            c.status = c.http.getResponseCode();
            c.tamanho = c.http.getContentLengthLong();
            // An unknown length (-1) becomes 0, so 0 means either an empty body or an unknown
            // length.
            if (c.tamanho < 0) c.tamanho = 0;
            // Any other status still gets an id but no stream. status() gives the code, ler()
            // returns -1 at once, and fechar is still needed.
            if (c.status == HttpURLConnection.HTTP_OK || c.status == HttpURLConnection.HTTP_PARTIAL)
                c.entrada = c.http.getInputStream();
        } catch (Throwable t) {
            // Failures get no id. Their message goes to ultimoErro, which is shared by all threads
            // and overwritten by the latest failure.
            ultimoErro = t.getClass().getSimpleName() + ": " + t.getMessage();
            if (c.http != null) c.http.disconnect();
            return -1;
        }
        int id = proximo.getAndIncrement();
        abertas.put(id, c);
        return id;
    }

    public static int status(int id) {
        Conexao c = abertas.get(id);
        return c == null ? 0 : c.status;
    }

    public static long tamanho(int id) {
        Conexao c = abertas.get(id);
        return c == null ? 0 : c.tamanho;
    }

    /** Lê até o buffer encher. Devolve os bytes lidos, -1 se acabou ou não acha a conexão, -2 erro. */
    public static int ler(int id, byte[] buf) {
        Conexao c = abertas.get(id);
        if (c == null || c.entrada == null) return -1;
        try {
            int n = c.entrada.read(buf);
            // read returns 0 only when buf has length 0.
            return n < 0 ? -1 : n;
        } catch (Throwable t) {
            c.erro = t.getClass().getSimpleName() + ": " + t.getMessage();
            return -2;
        }
    }

    public static String erro(int id) {
        Conexao c = abertas.get(id);
        // An unknown or already closed id gets the last opening failure, not an error of its own.
        return c == null ? ultimoErro : c.erro;
    }

    public static void fechar(int id) {
        Conexao c = abertas.remove(id);
        if (c == null) return;
        try { if (c.entrada != null) c.entrada.close(); } catch (Throwable ignorada) {}
        c.http.disconnect();
    }
}
