/*
 * Tests the download handle API of Baixador against a local HTTP server that serves a fixed
 * 20-byte body at /codigo and honours a Range header that gives a start offset. Each test opens a
 * handle with abrir, checks status and tamanho, drains it through ler in small chunks and releases
 * it with fechar. The server starts before each test and stops after it, so every test gets a
 * fresh port.
 */
package br.mu.mucli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaixadorTest {

    /**
     * Twenty ASCII bytes; every offset and length checked below is counted against this length.
     */
    private static final byte[] CORPO = "0123456789abcdefghij".getBytes();

    private HttpServer servidor;
    private String url;

    @Before
    public void antes() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url below.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/codigo", troca -> {
            String faixa = troca.getRequestHeaders().getFirst("Range");
            // Removes every non-digit from the header, so "bytes=5-" becomes 5 and the reply
            // carries the last 15 bytes with status 206.
            int inicio = faixa == null ? 0 : Integer.parseInt(faixa.replaceAll("\\D", ""));
            byte[] resto = Arrays.copyOfRange(CORPO, inicio, CORPO.length);
            // The declared length equals the bytes actually written, which is what tamanho is
            // compared with.
            troca.sendResponseHeaders(faixa == null ? 200 : 206, resto.length);
            try (OutputStream out = troca.getResponseBody()) {
                out.write(resto);
            }
        });
        servidor.start();
        url = "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    @After
    public void depois() {
        servidor.stop(0);
    }

    private static byte[] lerTudo(int id) {
        ByteArrayOutputStream tudo = new ByteArrayOutputStream();
        // A 7-byte buffer is smaller than the body, so 20 bytes take three reads (7, 7, 6), and
        // the loop ends when ler returns 0 or less.
        byte[] buf = new byte[7];
        for (int n; (n = Baixador.ler(id, buf)) > 0; )
            tudo.write(buf, 0, n);
        return tudo.toByteArray();
    }

    @Test
    public void baixaTudoEFecha() {
        int id = Baixador.abrir(url + "/codigo", 0);
        assertEquals(200, Baixador.status(id));
        assertEquals(CORPO.length, Baixador.tamanho(id));
        assertArrayEquals(CORPO, lerTudo(id));
        Baixador.fechar(id);
        // Once closed, the id reports status 0 and ler gives -1 instead of data.
        assertEquals(0, Baixador.status(id));
        assertEquals(-1, Baixador.ler(id, new byte[1]));
    }

    @Test
    public void retomaDoMeio() {
        // A start offset of 5 makes the request partial, so the expected status is 206 and the
        // expected size is 20 - 5 = 15.
        int id = Baixador.abrir(url + "/codigo", 5);
        assertEquals(206, Baixador.status(id));
        assertEquals(CORPO.length - 5, Baixador.tamanho(id));
        assertArrayEquals(Arrays.copyOfRange(CORPO, 5, CORPO.length), lerTudo(id));
        Baixador.fechar(id);
    }

    @Test
    public void falhasDeStatusEDeConexao() throws Exception {
        // An unregistered path gets the server's 404, and ler on that handle returns -1.
        int id = Baixador.abrir(url + "/outro", 0);
        assertEquals(404, Baixador.status(id));
        assertEquals(-1, Baixador.ler(id, new byte[1]));
        Baixador.fechar(id);

        int porta;
        // Binding and closing a socket on port 0 yields a port with no listener; abrir on it
        // returns -1, and erro(-1) must begin with the exception's class name.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        assertEquals(-1, Baixador.abrir("http://127.0.0.1:" + porta + "/codigo", 0));
        assertTrue(Baixador.erro(-1), Baixador.erro(-1).startsWith("ConnectException"));
    }
}
